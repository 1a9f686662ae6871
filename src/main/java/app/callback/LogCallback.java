/*
 * Interface for receiving log messages one at a time through onMessage, plus a completion signal
 * through onFinish.
 */
package app.callback;

public interface LogCallback {

    void onMessage(String message);

    void onFinish();

}
