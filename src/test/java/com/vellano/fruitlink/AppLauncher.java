package com.vellano.fruitlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import analytics.TestSupport;
import analytics2.EventDatabase;

/**
 * Starts the app as Android would, under Robolectric (the host): grants the manifest's normal
 * permissions, brings the network up, drives AppActivity through its lifecycle and keeps the main looper running for
 * -Dlaunch.seconds (default 20), printing the app's log. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AppActivity> controller = TestSupport.startOnline();
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.getLong("launch.seconds", 20));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        System.out.println("[launcher] rows in the app's event store: " + EventDatabase.getInstance(app).count());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
