package app.config;

import java.lang.reflect.Method;

import app.log.Logger;

/**
 * Tells one registered config-changed listener that the config changed. The listeners come from
 * other modules' class loaders, so their onConfigChanged() is called by reflection.
 */
public abstract class ConfigNotifier {
    public static void notifyListener(Object listener) {
        try {
            Method onConfigChanged = listener.getClass().getMethod("onConfigChanged");
            onConfigChanged.setAccessible(true);
            onConfigChanged.invoke(listener);
        } catch (Exception e) {
            Logger.error("ConfingChanedListener notify failed: " + e);
        }
    }
}
