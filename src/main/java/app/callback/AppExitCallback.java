package app.callback;

/**
 * Told by DataAgent.onAppExit once the app end event has been tracked.
 */
public interface AppExitCallback {
    void onExit();
}
