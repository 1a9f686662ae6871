/*
 * Downloads the remote config for an app ID and applies it. The send-strategy numbers go into
 * AppInfo and the counter store; the enable flag, disabled events and filter rules go into that
 * ID's AppConfig. fetchConfig issues an asynchronous GET through HttpClient. The callback sets
 * configLoaded so later calls return early, schedules periodic sending through EventReporter, and
 * stores the raw body under "__enable_config". parseFilterRules turns each rule string into a map
 * from key to value list.
 */
package app.core;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.AppConfig;
import analytics.AppInfo;

import analytics2.EventReporter;

import app.log.Logger;

public abstract class AppConfigLoader {
    /**
     * Set on a non-200 status, an empty body, a network failure or a fully applied config. It
     * stays false when parsing throws, so a later fetchConfig tries again. Calls made before the
     * first response arrives are not blocked.
     */
    private static boolean configLoaded = false;


    /**
     * Example: {"a":["x","y"],"b":[]} gives a→[x, y], and b is dropped because its array is empty.
     * Null, empty or malformed text, or any non-array value, gives an empty map.
     */
    public static Map parseFilterRules(String jsonText){
        try {
            if(jsonText != null && !jsonText.equals("")) {
                Map<String, List<String>> rules = new HashMap(3);
                JSONObject jsonObject = new JSONObject(jsonText);
                Iterator<String> keyIterator = jsonObject.keys();
                while (keyIterator.hasNext()){
                    String key = keyIterator.next();
                    JSONArray jsonArray = jsonObject.getJSONArray(key);
                    List<String> values = new ArrayList();
                    for (int i = 0 ; i < jsonArray.length() ; i++){
                        values.add(jsonArray.getString(i));
                    }
                    if(values.size()>0){
                        rules.put(key, values);
                    }
                }
                return rules;
            }
            return new HashMap<>(0);
        } catch (Exception e) {
            Logger.debug("getAppFilteringRules exception!" + e.getMessage());
            return new HashMap<>(0);
        }
    }
    public static void fetchConfig(final String appID) {
        if(configLoaded){
            return;
        }
        final String url = HttpClient.getUrlForAppidCom("CONFIG", appID);
        HttpClient.get(url, null, null, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(HttpClient.HttpResponse response) {

                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                    configLoaded = true;
                    return;
                }
                if (StringUtils.isEmpty(response.body)) {
                    configLoaded = true;
                    return;
                }
                try {
                    JSONObject configObj = new JSONObject(response.body);
                    // When "strategy" is absent, strategyObj is null and the optInt call below
                    // throws. The catch at the end logs it, and configLoaded stays false.
                    JSONObject strategyObj = configObj.optJSONObject("strategy");
                    int encodeGap = strategyObj.optInt("encodeGap", 25);
                    int encodeMount = strategyObj.optInt("encodeMount", 50);
                    int enable = strategyObj.optInt("enable", 1);
                    String disabledEvents = strategyObj.optString("disableEvents");
                    String removeRulesStr = strategyObj.optString("removeRules");
                    String passRulesStr = strategyObj.optString("passRules");

                    // Zero or negative values from the server also fall back to the defaults; for
                    // example, an encodeGap of -5 becomes 25.
                    if(encodeMount<=0){
                        encodeMount = 50;
                    }
                    if(encodeGap<=0){
                        encodeGap = 25;
                    }
                    AppInfo.encodeGap = encodeGap;
                    // The gap is also written to the counter store under "__gap_v", so it persists
                    // beyond the in-memory AppInfo field.
                    CounterHolder.getCounterStore().putInt("__gap_v", AppInfo.encodeGap);
                    AppInfo.encodeMount = encodeMount;
                    // 根据AppID初始化 AppConfig
                    AppConfig appConfig = AppConfig.getInstance(appID);
                    appConfig.enabled = enable;
                    // The comma-separated string is split into a list, so "a,b" becomes [a, b].
                    appConfig.disabledEvents =   Arrays.asList(disabledEvents.split(","));
                    appConfig.removeRules = parseFilterRules(removeRulesStr);
                    appConfig.passRules = parseFilterRules(passRulesStr);
                    Logger.debug(appConfig.disabledEvents.toString() + appConfig.passRules + appConfig.removeRules);
                    configLoaded = true;

                    // Periodic sending is scheduled only after the new gap, mount, flag and rules
                    // are in place.
                    EventReporter.getInstance().schedulePeriodicSend();
                    Logger.debug("AppConfig " + response.body);
                    CounterHolder.getCounterStore().putString("__enable_config", response.body);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

            }

            @Override
            public void onFailure(HttpClient.HttpResponse response) {
                // A network failure also marks the config as loaded, so no retry happens in this
                // process.
                Logger.debug(" onResponse: error: " + response.error);
                configLoaded = true;
            }
        });
    }


}
