/*
 * Installs, at most once per process, a default uncaught-exception handler that calls
 * DataAgent.onAppExit and then passes the crash on to whichever default handler was set before it,
 * or ends the process when there was none.
 */
package app.core;

import android.content.Context;

import analytics.DataAgent;

public class CrashHandlerInstaller {
    private static CrashHandlerInstaller instance;
    private final Context context;
    private boolean installed;
    private CrashHandlerInstaller(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null only when no instance exists yet and context is null; once the instance is
     * created, later context arguments are ignored.
     */
    public static CrashHandlerInstaller getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            synchronized (UncaughtHandler.class) {
                if (instance == null) {
                    instance = new CrashHandlerInstaller(context);
                }
            }
        }
        return instance;
    }

    public synchronized void install() {
        // The flag keeps a second install from chaining the handler to itself.
        if (!installed) {
            new UncaughtHandler();
            installed = true;
        }
    }

    private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Field initializers run before the constructor body, so this captures the previous
         * default handler rather than this one.
         */
        private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        UncaughtHandler() {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        private void killProcess() {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            DataAgent.onAppExit(null);
            if (UncaughtHandler.this.defaultHandler != null) {
                UncaughtHandler.this.defaultHandler.uncaughtException(thread, throwable);
            } else {
                // With no earlier handler, the process ends here, exiting with status 10.
                killProcess();
            }
        }
    }
}
