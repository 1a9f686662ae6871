/*
 * Turns an EventRecord into the JSON object sent for it: buildJson lowercases the prop keys in
 * place, then uses the event builder when type is "event" and the user builder otherwise. Both
 * builders combine record fields with the per-appid AppConfig and the shared AppInfo instance.
 * They put JSONObject.NULL in place of blank ids and draw new values from CounterHolder counters
 * on every call. A JSONException is printed, and the object built up to that point is returned.
 */
package app.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AppConfig;
import analytics.AppInfo;
import analytics.EventRecord;
import app.log.Logger;

public abstract class EventPayloads {

    /**
     * Builds the smaller user-type payload, with no device, locale or network fields. Each call
     * advances the counter keyed "user__lifetime_session_id" plus the appid by one, so building
     * the same record twice yields two different lifetime session ids.
     */
    public static JSONObject buildUserJson(EventRecord info) {
        JSONObject jsObj = new JSONObject();
        try {

            jsObj.put("__appid", info.appId);
            jsObj.put("__data_type", info.actionType);
            // JSONObject.NULL keeps the key present with a JSON null; putting a plain null would
            // remove the key instead.
            jsObj.put("props", null == info.extras ? JSONObject.NULL : info.extras);
            // 事件发生时间 (秒)
            jsObj.put("__event_time", info.timestamp / 1000);
            // Seconds come from integer division and milliseconds are kept whole; for example,
            // timestamp 1234567 gives __event_time 1234 and __event_ms 1234567.
            jsObj.put("__event_ms", info.timestamp);
            jsObj.put("elapsed_real_time", info.elapsedStart);
            jsObj.put("__data_status", info.mode);
            final AppConfig appConfig = AppConfig.getInstance(info.appId);
            final AppInfo appInfo = AppInfo.getInstance();
            jsObj.put("__bid", StringUtils.isNotBlank(appConfig.bid) ? appConfig.bid : JSONObject.NULL);
            jsObj.put("__fid", StringUtils.isNotBlank(appConfig.fid) ? appConfig.fid : JSONObject.NULL);
            // A new random 32-character id is generated for each payload, so no two payloads share
            // it.
            jsObj.put("__none_id", IdentityUtils.randomId());
            jsObj.put("__did", StringUtils.isNotBlank(appInfo.deviceId) ? appInfo.deviceId : JSONObject.NULL);
            jsObj.put("__environment", appInfo.environment);
            // 应用版本
            jsObj.put("__platform", appInfo.platform);
            jsObj.put("__pkg_name", appInfo.packageName);
            jsObj.put("__current_version", appInfo.appVersion);
            jsObj.put("__sdk_version", appInfo.sdkVersion);
            // 生命周期内session_id
            jsObj.put("__lifetime_session_id", CounterHolder.increment("user__lifetime_session_id" + info.appId, 1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsObj;
    }


    /**
     * Builds the event payload, adding device, locale, store, region and network fields to the
     * ids. Two counters advance by one per call: one keyed "__session_id_" plus the appid, and one
     * keyed "event__lifetime_session_id" plus the appid, which is kept apart from the user
     * builder's counter.
     */
    public static JSONObject buildEventJson(EventRecord info) {
        JSONObject jsObj = new JSONObject();
        try {
            // 自定义属性
            jsObj.put("props", null == info.extras ? JSONObject.NULL : info.extras);
            jsObj.put("__appid", info.appId);
            jsObj.put("__event_name", info.eventName);
            // 事件发生时间 (秒)
            jsObj.put("__event_time", info.timestamp / 1000);
            jsObj.put("__event_ms", info.timestamp);
            jsObj.put("elapsed_real_time", info.elapsedStart);
            jsObj.put("__data_status", info.mode);
            jsObj.put("__none_id", IdentityUtils.randomId());
            final AppConfig appConfig = AppConfig.getInstance(info.appId);
            final AppInfo appInfo = AppInfo.getInstance();
            // 用户唯一ID
            jsObj.put("__bid", StringUtils.isNotBlank(appConfig.bid) ? appConfig.bid : JSONObject.NULL);
            jsObj.put("__fid", StringUtils.isNotBlank(appConfig.fid) ? appConfig.fid : JSONObject.NULL);
            long firstStart =  appConfig.firstStartTime;
            // A first start time of zero or less counts as unset, and the current server time in
            // seconds is sent instead.
            jsObj.put("__first_start_time", firstStart > 0 ? firstStart : ServerTime.getInstance().getTimestampSeconds());
            int activeDays =  appConfig.activeDays;
            // Zero or negative active days are sent as 1.
            jsObj.put("__activite_days", activeDays > 0 ? activeDays : 1);
            // 设备id
            jsObj.put("__did", StringUtils.isNotBlank(appInfo.deviceId) ? appInfo.deviceId : JSONObject.NULL);
            jsObj.put("__environment", appInfo.environment);
            jsObj.put("__os_version", appInfo.osVersion);
            jsObj.put("__device_vender", appInfo.brand);
            jsObj.put("__device_model", appInfo.deviceModel);
            jsObj.put("__device_type", appInfo.deviceType);
            jsObj.put("__dpi_h", appInfo.screenHeight);
            jsObj.put("__dpi_w", appInfo.screenWidth);
            jsObj.put("__language", appInfo.language);
            jsObj.put("__zone", appInfo.timeZone);
            jsObj.put("__store", StringUtils.isNotBlank(appInfo.storeChannel) ? appInfo.storeChannel : JSONObject.NULL);
            jsObj.put("__reg", StringUtils.isNotBlank(appInfo.geoCountry) ? appInfo.geoCountry : JSONObject.NULL);
            // The network type is read when the payload is built, not at the event's timestamp.
            String networkType = NetworkHelper.getInstance().getNetworkType();
            jsObj.put("__network_type", StringUtils.isNotBlank(networkType) ? networkType : JSONObject.NULL);
            // 应用版本
            jsObj.put("__platform", appInfo.platform);
            jsObj.put("__pkg_name", appInfo.packageName);
            jsObj.put("__current_version", appInfo.appVersion);
            jsObj.put("__sdk_version", appInfo.sdkVersion);
            // session_id
            jsObj.put("__session_id", CounterHolder.increment("__session_id_" + info.appId, 1));
            // 本地时间
            jsObj.put("__local_time", ServerTime.getInstance().formatLocalTime("yyyy-MM-dd HH:mm:ss"));
            // 生命周期内session_id
            jsObj.put("__lifetime_session_id", CounterHolder.increment("event__lifetime_session_id" + info.appId, 1));


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsObj;
    }


    /**
     * Mutates the record by replacing its extras before building. "event".equals is null-safe, so
     * a null type or any other type falls through to the user payload.
     */
    public static JSONObject buildJson(EventRecord eventInfo) {
        //将props里面的key转为小写
        lowercaseProps(eventInfo);
        JSONObject json;
        if ("event".equals(eventInfo.type)) {
            json = buildEventJson(eventInfo);
        } else {
            json = buildUserJson(eventInfo);
        }
        return json;
    }


    /**
     * Rebuilds extras with lowercased keys; a null record or null extras is left unchanged. Keys
     * that differ only by case collapse into one, and which value survives depends on the
     * iteration order of extras; for example, "Level" and "level" leave a single "level". A key
     * whose value cannot be read is logged and dropped.
     */
    public static void lowercaseProps(EventRecord eventInfo) {
        if (null != eventInfo && null != eventInfo.extras) {
            Iterator<String> keys = eventInfo.extras.keys();
            Map<String, Object> keyValues = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object valObj = eventInfo.extras.get(key);
                    keyValues.put(key.toLowerCase(), valObj);
                } catch (JSONException e) {
                    Logger.error("parse error:" + e.getMessage());
                }
            }
            //重新赋值
            eventInfo.extras = new JSONObject(keyValues);
        }
    }
}
