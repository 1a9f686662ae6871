/*
 * Ad contract: readiness check, load, and show with an event listener, plus lifecycle states.
 */
package garrofen.lib.ad;

import garrofen.xxHelper;

public interface AdBase {
    boolean isReady();

    boolean load();

    boolean show(xxHelper.xxEventListener listener);

    enum AdStatus {
        init,
        loading,
        loaded,
        playing
    }
}
