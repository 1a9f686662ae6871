package stats.ad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import analytics.DataAgent;

/**
 * Reports what became of clicked own ads through the app's analytics.
 */
public abstract class AdClickStats {
    /**
     * An install of a clicked package: the ad's type and creative, the time since the click in
     * milliseconds, and n.
     */
    public static void reportInstall(int adType, String adpic, long interval, int n) {
        Map<String, Object> props = new HashMap<>();
        props.put("adtype", adType);
        props.put("adpic", adpic);
        props.put("interval", interval);
        props.put("n", n);
        DataAgent.track("ad_install", new JSONObject(props).toString());
    }
}
