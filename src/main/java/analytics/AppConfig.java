/*
 * Holds one app key's settings, built once per key by getInstance and then cached for the life of
 * the process. The constructor reads identifiers and counters from the counter store. It
 * reconciles the first start time between the counter store and DbCache. It then parses a stored
 * JSON enable config, which sets the filter fields and writes the encode settings into AppInfo's
 * static fields. Only setBid writes back to the store, so later store changes are not seen by an
 * instance that is already cached.
 */
package analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.core.AppConfigLoader;
import app.core.CounterHolder;
import app.core.DbCache;
import app.core.StringUtils;
import app.log.Logger;

public class AppConfig {
    public String appKey;
    // 激活天数
    public int activeDays;
    // 第一次启动的时间
    public long firstStartTime;
    // 0 关闭，1开启，默认开启
    public int enabled = 1;
    public List disabledEvents = new ArrayList<>(0);
    // removeRules
    public Map removeRules = new HashMap<>(3);
    // passRules
    public Map passRules = new HashMap<>(3);

    public String bid = "";
    public String fid = "";

    public AppConfig(String appKey) {
        this.appKey = appKey;
        this.bid = CounterHolder.getCounterStore().getString("__bid_" + appKey);
        // The per-app fid is used when it is non-blank; otherwise the shared "__fid" value is
        // used.
        if(StringUtils.isBlank(CounterHolder.getCounterStore().getString("__fid_" + appKey))){
            this.fid = CounterHolder.getCounterStore().getString("__fid");
        }else{
            this.fid = CounterHolder.getCounterStore().getString("__fid_" + appKey);
        }
        this.activeDays = CounterHolder.getCounterStore().getInt("activite_days_" + appKey, 0);

        // With caching disabled, firstStartTime stays 0 here, so the DbCache branch below supplies
        // it.
        if (!AppInfo.getInstance().cacheDisabled) {
            this.firstStartTime = CounterHolder.getCounterStore().getLong("__first_start_time_" + appKey, 0);
        }
        // When the counter store already has a time, it is copied to DbCache only if DbCache has
        // none, so an existing DbCache entry is never overwritten.
        if(this.firstStartTime == 0){
            String firstStartTimeStr = DbCache.getValue("__first_start_time_" + appKey);
            if(firstStartTimeStr != null){
                this.firstStartTime = Long.parseLong(firstStartTimeStr);
                Logger.info("当前文件缓存的第一次启动时间为0，数据库缓存的时间不为空 直接使用" + this.firstStartTime);
            }
        }else {

            String firstStartTimeStr = DbCache.getValue("__first_start_time_" + appKey);
            if(firstStartTimeStr == null) {
                Logger.info("当前文件缓存的第一次启动时间不是0，数据库缓存的时间也为空，需要进行备份到数据库缓存");
                DbCache.putStatic("__first_start_time_" + appKey, String.valueOf(this.firstStartTime));
            }
        }


        //这里读取enable的配置

        try{
            String config = CounterHolder.getCounterStore().getString("__enable_config");
            JSONObject root = new JSONObject(config);

            // Without a strategy object, jsonObject is null and the next call throws. The empty
            // catch then leaves the defaults in place (enabled 1, encodeGap 25, encodeMount 50),
            // while fields assigned before a failing step keep their new values.
            JSONObject jsonObject = root.optJSONObject("strategy");
            int encodeGap = jsonObject.optInt("encodeGap", 25);
            int encodeMount = jsonObject.optInt("encodeMount", 50);

            int enable = jsonObject.optInt("enable", 1);
            String disabledEvents = jsonObject.optString("disableEvents");
            String removeRules = jsonObject.optString("removeRules");
            String passRules = jsonObject.optString("passRules");

            AppInfo.encodeGap = encodeGap;
            AppInfo.encodeMount = encodeMount;
            this.enabled = enable;
            this.disabledEvents =  Arrays.asList(disabledEvents.split(","));
            this.removeRules =  AppConfigLoader.parseFilterRules(removeRules);
            this.passRules = AppConfigLoader.parseFilterRules(passRules);
            Logger.info("init AppConfig " + config);
        }catch (Exception e){
        }
    }

    /**
     * 保存缓存
     */
    private static final Map instances = new HashMap<>();
    /**
     * Locking on the map means concurrent first calls for the same key build a single instance.
     */
    public static AppConfig getInstance(String appKey) {
        AppConfig singleton;
        synchronized (instances) {
            singleton = (AppConfig)instances.get(appKey);
            if (singleton == null) {
                singleton = new AppConfig(appKey);
                instances.put(appKey,singleton);
            }
        }
        return singleton;
    }

    /**
     * Updates both the field and the stored copy, so a later constructor for this key reads the
     * new value.
     */
    public void setBid(String bid) {
        this.bid = bid;
        CounterHolder.getCounterStore().putString("__bid_" + appKey , bid);
    }
}
