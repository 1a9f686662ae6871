/*
 * Keeps one analytics agent per app id in a static map and reports events and user-profile updates
 * for each through EventReporter. The first initWithContext call sets up shared services,
 * registers an activity lifecycle tracker and replays events cached before setup. Each agent's
 * constructor restores or creates the device id, requests a fid when none is stored and then runs
 * startup reporting: first start time, daily active days and first-open profile. That reporting
 * only acts once server time is synced, and the ServerTime listener re-runs it for every agent.
 * The static facade methods act on the agent that initSdk stores in `instance`. Until then they do
 * nothing, except track, which caches the event.
 */
package analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.AppExitCallback;
import app.config.ConfigRegistry;
import app.core.AppConfigLoader;
import app.core.CounterHolder;
import app.core.CrashHandlerInstaller;
import app.core.DbCache;
import app.core.DeviceInfo;
import app.core.FidFetcher;
import app.core.IdentityUtils;
import app.core.JsonDateUtils;
import app.core.JsonValidator;
import app.core.NetworkHelper;
import app.core.RegionFetcher;
import app.core.ServerTime;
import app.core.StringUtils;
import app.log.Logger;
import analytics2.EventReporter;

public class DataAgent {
    /**
     * Set to true once the global setup in initWithContext has finished; until then getInstance
     * returns null and isEnabled returns false.
     */
    private static volatile boolean initialized = false;
    /**
     * Receives "appId is NULL" and "not init" messages and the onFinish notice from initSdk; it is
     * replaced on every initSdk call.
     */
    private static app.callback.LogCallback callback;
    private static boolean sdkEnabled = false;
    private final String appId;
    private final AppConfig config;
    /**
     * Maps app id to its DataAgent; get-or-create and the ServerTime listener synchronize on this
     * map itself.
     */
    private static final Map instances = new HashMap();
    /**
     * The first context given to initWithContext, replaced on each initSdk call; the constructor
     * checks whether it is an Activity.
     */
    private static Context appContext;
    /**
     * Shared by the constructor and LifecycleTracker.onActivityStarted so the "launch" event is
     * tracked once per process from whichever path reaches it first.
     */
    private static volatile boolean launchReported = false;
    /**
     * Shared by the constructor and onActivityStarted so the first of them to see false does the
     * config fetch and the other skips it.
     */
    private static volatile boolean activityConfigRequested = false;
    /**
     * The agent for the manifest app id, created by initSdk; the static facade methods forward to
     * it.
     */
    private static DataAgent instance;
    /**
     * Serializes the read-merge-write of the stored super properties against reads in
     * getSuperProperties.
     */
    private Object superPropsLock = new Object();
    private static LifecycleTracker lifecycleCallbacks;
    /**
     * Starts as the current elapsedRealtime, but the first value ever persisted under
     * "__elapsedRealtime" replaces it; reportFirstStart subtracts the time elapsed since it to
     * back-date the first start.
     */
    private long startTime;
    /**
     * Wall-clock millis of the last flush flushThrottled allowed; starting at 0 lets the first
     * call through.
     */
    private long lastFlushTime = 0;

    private DataAgent(String appId) {
        this.appId = appId;
        this.config = AppConfig.getInstance(appId);
        this.startTime = SystemClock.elapsedRealtime();
        // A stored positive value wins, so every later agent shares the baseline recorded by the
        // first one.
        long l = CounterHolder.getCounterStore().getLong("__elapsedRealtime", 0);
        if (l > 0) {
            startTime = l;
        } else {
            CounterHolder.getCounterStore().putLong("__elapsedRealtime", startTime);
            Logger.log("首次启动记录一下开机时间:" + startTime);
        }
        // The per-app session counter is reset to 0 each time an agent is built.
        CounterHolder.getCounterStore().putInt("__session_id_" + appId, 0);
        // Device id lookup order: file-backed counter store (skipped when cacheDisabled), then
        // DbCache, then a new random id written to both stores.
        if (!AppInfo.getInstance().cacheDisabled) {
            AppInfo.getInstance().deviceId = CounterHolder.getCounterStore().getString("__did");
        }
        if (StringUtils.isBlank(AppInfo.getInstance().deviceId)) {
            AppInfo.getInstance().deviceId = DbCache.getValue("__did");
            if (StringUtils.isBlank(AppInfo.getInstance().deviceId)) {
                AppInfo.getInstance().deviceId = IdentityUtils.randomId();
                DbCache.putStatic("__did", AppInfo.getInstance().deviceId);
                CounterHolder.getCounterStore().putString("__did", AppInfo.getInstance().deviceId);
                Logger.log("[YFDataAgent] did is null,create did： " + AppInfo.getInstance().deviceId);
            }
        } else {
            Logger.log("[YFDataAgent] 文件缓存did不为空" + AppInfo.getInstance().deviceId);
            // Copies the file-cached id into DbCache when the database copy is blank, so both
            // stores hold the same id.
            if (StringUtils.isBlank(DbCache.getValue("__did"))) {
                Logger.log("[YFDataAgent] 数据库缓存did为空,复制文件缓存did到数据库缓存");
                DbCache.putStatic("__did", AppInfo.getInstance().deviceId);
            }
        }

        // onStartup runs in both fid callbacks, so a failed fid request does not block startup
        // reporting.
        if (StringUtils.isBlank(CounterHolder.getCounterStore().getString("__fid_" + appId))) {
            FidFetcher.requestFid(appId, "FID IS NULL", new FidFetcher.FidCallback() {
                @Override
                public void onFid(String fid) {
                    Logger.log("FidUtil.requestFid checkTime onSucess: " + fid);
                    onStartup();
                }

                @Override
                public void onFidError(String error) {
                    Logger.log("FidUtil.requestFid checkTime onError:" + error);
                    onStartup();
                }
            });
        } else {
            Logger.log("[YFDataAgent] fid not null ");
            onStartup();
        }
        // Repeats the config fetch and launch event of onActivityStarted; each is guarded by its
        // shared flag so the two paths together do it once. Only the agent whose app id equals
        // appKey sends launch.
        if (appContext instanceof Activity) {
            Logger.log(" context instanceof Activity");
            if (!activityConfigRequested) {
                activityConfigRequested = true;
                AppConfigLoader.fetchConfig(appId);
                Logger.log("[requestConfig] context instanceof Activity");
            }
            if (!launchReported && appId.equals(AppInfo.getInstance().appKey)) {
                launchReported = true;
                Map extras = new HashMap();
                trackEventMap("launch", extras);
                Logger.log("[YFDataAgent] activity launch");
            }
        }
    }

    private boolean updateActiveDays() {
        // Formats server time as yyyyMMdd and parses it as an int; fixed-width fields keep day
        // order, so a later day always gives a larger number.
        int today = Integer.parseInt(ServerTime.getInstance().formatServerTime("yyyyMMdd"));
        // True only on the first call of a new day for this app: the day is stored and the
        // active-days counter goes up by 1, its new total copied into config.
        if (today > CounterHolder.getCounterStore().getInt("first_every_day_" + appId)) {
            CounterHolder.getCounterStore().putInt("first_every_day_" + appId, today);
            int totalDays = CounterHolder.increment("activite_days_" + appId, 1);
            config.activeDays = totalDays;
            return true;
        } else {
            return false;
        }
    }

    private boolean checkFirstStartApp() {
        // Presence of the key, not its value, marks that the app has started before, so this
        // returns true once per app id.
        if (!CounterHolder.getCounterStore().contains("first_start_app_" + appId)) {
            CounterHolder.getCounterStore().putBoolean("first_start_app_" + appId, true);
            return true;
        } else {
            return false;
        }
    }

    private JSONObject buildBaseProperties() {
        // Starts each event from a fresh copy of the stored super properties; if the merge throws,
        // the partly filled object is returned anyway.
        JSONObject extras = new JSONObject();
        try {
            JsonDateUtils.convertDatesInto(this.getSuperProperties(), extras, TimeZone.getDefault());
        } catch (Exception e) {
        }
        return extras;
    }

    /**
     * Fetches the region again before onStartup on every path, whether or not a fid had to be
     * fetched.
     */
    private void requestFidIfNeeded() {
        // Called for every registered agent by the ServerTime listener set in initWithContext, so
        // startup reporting is retried after server time is synced.
        if (StringUtils.isBlank(CounterHolder.getCounterStore().getString("__fid_" + appId))) {
            FidFetcher.requestFid(appId, "FID IS NULL AND HTTP", new FidFetcher.FidCallback() {
                @Override
                public void onFid(String fid) {
                    Logger.log("FidUtil.requestFid setFid checkTime setReg onSucess: " + fid);
                    fetchRegion();
                    onStartup();
                }

                @Override
                public void onFidError(String error) {
                    Logger.log("FidUtil.requestFid setFid checkTime setReg onError: " + error);
                    fetchRegion();
                    onStartup();
                }
            });
        } else {
            Logger.log("FidUtil.fid not null ");
            fetchRegion();
            onStartup();
        }
    }

    public static void setLogEnabled(boolean enable) {
        Logger.setEnabled(enable);
    }

    /**
     * Does nothing until initSdk has created `instance`.
     */
    public static void login(String bid, String did) {
        if (instance == null) return;
        instance.doLogin(bid, did);
    }

    private void fetchRegion() {
        RegionFetcher.fetchRegion();
    }

    public static void setSuperProperties(JSONObject props) {
        if (instance == null) return;
        instance.applySuperProperties(props);
    }

    /**
     * Returns the agent for appId, running the one-time global setup on the first call; returns
     * null when appId is blank.
     */
    public static DataAgent initWithContext(Context context, String appId, InitConfig initConfig) {
        if (appContext == null) {
            appContext = context;
        }
        if (StringUtils.isBlank(appId)) {
            if (callback != null) {
                callback.onMessage("appId is NULL");
            }
            return null;
        }

        // One-time global setup. CounterHolder is initialized first because the appKey fallback
        // and later steps read the counter store. initialized is set after every other step has
        // run, before the replay of cached events, which needs getInstance.
        if (!initialized) {
            CounterHolder.init(context);
            // appKey comes from the manifest "EAS_APP_ID" meta-data and falls back to the appId
            // passed here when that is blank.
            if (StringUtils.isBlank(AppInfo.getInstance().appKey)) {
                String appKey = DeviceInfo.getMetaString(context, "EAS_APP_ID");
                AppInfo.getInstance().appKey = appKey;
                if (StringUtils.isBlank(AppInfo.getInstance().appKey)) {
                    AppInfo.getInstance().appKey = appId;
                }
            }
            AppInfo.getInstance().init(context);
            EventReporter.getInstance().initialize(context);
            DbCache.getInstance(context);
            NetworkHelper.getInstance().init(context);
            RegionFetcher.fetchRegion();
            EventReporter.getInstance().schedulePeriodicSend();
            // When ServerTime reports, each registered agent re-checks its fid and re-runs
            // onStartup, which depends on synced server time.
            ServerTime.getInstance().setListener(() -> {
                synchronized (instances) {
                    for (DataAgent inst : (Collection<DataAgent>) instances.values()) {
                        inst.requestFidIfNeeded();
                    }
                }
            });
            EventReporter.getInstance().cleanOldData();
            CrashHandlerInstaller ch = CrashHandlerInstaller.getInstance(context);
            if (ch != null) {
                ch.install();
            }
            // Registers the lifecycle tracker on the Application context once; its constructor
            // also sets the first sessionStartTime.
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new LifecycleTracker();
                Application app = (Application) context.getApplicationContext();
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
            initialized = true;
            // Replays events that trackEventNow cached before setup, for this appId.
            EventReporter.getInstance().flushEventCaches(appId);
        }

        if (!initialized && callback != null) {
            callback.onMessage("not init");
            return null;
        }

        // Get-or-create under the map lock, so concurrent callers with the same appId receive one
        // shared agent.
        synchronized (instances) {
            DataAgent dataAgent = (DataAgent) instances.get(appId);
            if (dataAgent == null) {
                dataAgent = new DataAgent(appId);
                instances.put(appId, dataAgent);
            }
            return dataAgent;
        }
    }

    /**
     * Same get-or-create as initWithContext but never runs global setup; returns null for a blank
     * appId or before setup.
     */
    public static DataAgent getInstance(String appId) {
        if (StringUtils.isBlank(appId)) return null;
        if (!initialized) return null;
        
        synchronized (instances) {
            DataAgent dataAgent = (DataAgent) instances.get(appId);
            if (dataAgent == null) {
                dataAgent = new DataAgent(appId);
                instances.put(appId, dataAgent);
            }
            return dataAgent;
        }
    }

    private void dispatchEvent(EventRecord event) {
        EventReporter.getInstance().addEvent(event);
    }

    /**
     * Before initSdk creates `instance`, the event is parsed and cached through trackEventNow;
     * invalid JSON is printed and the event is cached with null properties.
     */
    public static void track(String eventName, String eventParams) {
        if (instance == null) {
            JSONObject jsonObj = null;
            if (StringUtils.isNotBlank(eventParams)) {
                try {
                    jsonObj = new JSONObject(eventParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            trackEventNow(eventName, jsonObj);
            return;
        }
        instance.trackEventJson(eventName, eventParams);
    }

    private void dispatchProfile(EventRecord profile) {
        EventReporter.getInstance().addUserEvent(profile);
    }

    public static void userSet(String profileData) {
        if (instance == null) return;
        instance.setUserSet(profileData);
    }

    public static void userSetOnce(String profileData) {
        if (instance == null) return;
        instance.setUserSetOnce(profileData);
    }

    /**
     * Caches the event in EventReporter with no checks on agent state or on whether events are
     * enabled.
     */
    public static void trackEventNow(String eventName, JSONObject eventProps) {
        Payload item = new Payload();
        item.setTag(eventName);
        item.setJson(eventProps);
        EventReporter.cacheEvent(item);
    }

    private void onStartup() {
        // Does nothing until server time is synced; the three reports then run in order, and a
        // failure in config notification is only logged.
        if (ServerTime.getInstance().synced) {
            reportFirstStart();
            reportDailyActivity();
            reportFirstOpen();
            try {
                ConfigRegistry.checkAndNotify(appId);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    private void reportDailyActivity() {
        // Once per new day, the main app's agent sends a user_add of 1 to "__activite_days".
        if (updateActiveDays()) {
            if (appId.equals(AppInfo.getInstance().appKey)) {
                Map profileMap = new HashMap();
                profileMap.put("__activite_days", 1);
                setUserMap("user_add", profileMap);
            }
        }
    }

    public static void onAppExit(AppExitCallback callback) {
        if (instance == null) return;
        instance.reportAppEnd(callback);
    }

    private void reportFirstStart() {
        // Runs only while this app's first start time is unset (0).
        if (CounterHolder.getCounterStore().getLong("__first_start_time_" + appId, 0) == 0) {
            // A positive shared "__first_start_time" without an app suffix is reused as this app's
            // first start time.
            long storedTime = CounterHolder.getCounterStore().getLong("__first_start_time", 0);
            if (storedTime > 0) {
                Logger.log("firstStartTime put:" + storedTime);
                CounterHolder.getCounterStore().putLong("__first_start_time_" + appId, storedTime);
                config.firstStartTime = storedTime;
                DbCache.putStatic("__first_start_time_" + appId, String.valueOf(storedTime));
                if (appId.equals(AppInfo.getInstance().appKey)) {
                    Map profileMap = new HashMap();
                    profileMap.put("__first_start_time", storedTime);
                    setUserMap("user_setonce", profileMap);
                }
            } else {
                // Back-dates to when startTime was recorded, using the NTP-corrected clock: with a
                // 2,000 ms offset and 60,000 ms elapsed since startTime, the result is wall clock
                // minus 58,000 ms, then divided by 1000 into seconds.
                long currentTime = System.currentTimeMillis() + ServerTime.getInstance().getNtpOffset() - (SystemClock.elapsedRealtime() - startTime);
                long firstStartTime = currentTime / 1000;
                CounterHolder.getCounterStore().putLong("__first_start_time_" + appId, firstStartTime);
                config.firstStartTime = firstStartTime;
                DbCache.putStatic("__first_start_time_" + appId, String.valueOf(firstStartTime));
                if (appId.equals(AppInfo.getInstance().appKey)) {
                    Map profileMap = new HashMap();
                    profileMap.put("__first_start_time", firstStartTime);
                    setUserMap("user_setonce", profileMap);
                }
            }
        }
    }

    private void reportFirstOpen() {
        // The first-start flag is set for every app id, but only the main app's agent sends the
        // first version, region and store, followed by a flush.
        if (checkFirstStartApp()) {
            if (appId.equals(AppInfo.getInstance().appKey)) {
                Map profileMap = new HashMap();
                profileMap.put("__first_version", AppInfo.getInstance().appVersion);
                profileMap.put("__reg", AppInfo.getInstance().geoCountry);
                profileMap.put("__store", AppInfo.getInstance().storeChannel);
                setUserMap("user_setonce", profileMap);
                flush();
            }
        }
    }

    /**
     * Does nothing before initSdk; otherwise subject to the 2-second throttle.
     */
    public static void flush() {
        if (instance == null) return;
        instance.flushThrottled();
    }

    public static boolean isReady() {
        return sdkEnabled;
    }

    public static void init(Context context, app.callback.LogCallback cb) {
        initSdk(context, cb, null);
    }

    /**
     * Context and callback are replaced on every call, but `instance` is created only on the first
     * call that finds a non-blank "EAS_APP_ID" in the manifest.
     */
    public static void initSdk(Context context, app.callback.LogCallback cb, InitConfig initConfig) {
        DataAgent.appContext = context;
        DataAgent.callback = cb;
        if (instance == null) {
            String appId = DeviceInfo.getMetaString(context.getApplicationContext(), "EAS_APP_ID");
            if (StringUtils.isBlank(appId)) {
                if (callback != null) {
                    callback.onMessage("appId is NULL");
                    return;
                }
                return;
            }
            // Sets appKey from the manifest here, before initWithContext, so its own fallback to
            // the passed appId never applies on this path.
            AppInfo.getInstance().appKey = appId;
            Logger.log("[init] sharedInstance getMetaData appId:" + appId);

            instance = initWithContext(context, appId, initConfig);
            // onFinish is called whatever initWithContext returned, including null.
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    public void doLogin(String bid, String did) {
        if (StringUtils.isBlank(bid)) return;
        // A bid shorter than 6 characters is ignored, as is a blank one.
        if (bid.length() < 6) {
            Logger.log("bid length has six");
            return;
        }
        // The stored bid is read before config.setBid is called.
        boolean sameBid = bid.equals(CounterHolder.getCounterStore().getString("__bid_" + appId));
        config.setBid(bid);
        // A changed bid forces a new fid request; an unchanged bid requests one only when no fid
        // is stored; onLoginComplete runs after success or error alike.
        if (!sameBid) {
            Logger.log("[login] bid isChange request fid agin " + appId);
            FidFetcher.requestFid(appId, "HAVE FID BID IS DIFF", new FidFetcher.FidCallback() {
                @Override
                public void onFid(String fid) {
                    onLoginComplete(bid);
                }

                @Override
                public void onFidError(String error) {
                    Logger.log("[login] request fid onError" + error);
                    onLoginComplete(bid);
                }
            });
        } else if (StringUtils.isBlank(CounterHolder.getCounterStore().getString("__fid_" + appId))) {
            Logger.log("[login] fid is null,request fid " + appId);
            FidFetcher.requestFid(appId, "LOGING FID IS NULL", new FidFetcher.FidCallback() {
                @Override
                public void onFid(String fid) {
                    onLoginComplete(bid);
                }

                @Override
                public void onFidError(String error) {
                    Logger.log(error);
                    onLoginComplete(bid);
                }
            });
        } else {
            Logger.log("[login] fid not null bid not chanage");
            onLoginComplete(bid);
        }
    }

    public void applySuperProperties(JSONObject props) {
        // Properties are dropped unless the agent is enabled and JsonValidator accepts them.
        if (!isEnabled()) {
            Logger.log("setSuperProperties isEnabled error");
            return;
        }
        try {
            if (props == null || !JsonValidator.isValid(props)) {
                Logger.log("setSuperProperties null error");
                return;
            }
            synchronized (superPropsLock) {
                // Parses the stored JSON, merges the new properties into it and writes the result
                // back, all under superPropsLock; if parsing throws, the stored value is left
                // unchanged.
                String storedProps = CounterHolder.getCounterStore().getString("__super_pros" + appId);
                JSONObject currentProps = StringUtils.isBlank(storedProps) ? new JSONObject() : new JSONObject(storedProps);
                JsonDateUtils.convertDatesInto(props, currentProps, TimeZone.getDefault());
                String propsJson = currentProps.toString();
                CounterHolder.getCounterStore().putString("__super_pros" + appId, propsJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLoginComplete(String bid) {
        // Sets "__bid" on the user profile, then tracks a "userlogin" event with no extra
        // properties.
        Map profileMap = new HashMap();
        profileMap.put("__bid", bid);
        setUserMap("user_set", profileMap);
        trackEventMap("userlogin", new HashMap());
    }

    public void trackEvent(String eventName, JSONObject eventProperties) {
        // An event is dropped when the agent is disabled, the name is blank, or the name is in
        // config.disabledEvents.
        if (!isEnabled()) {
            Logger.log("app enable:" + isEnabled());
            return;
        }
        if (StringUtils.isBlank(eventName)) {
            Logger.log("eventName is NULL");
            return;
        }
        if (config.disabledEvents.contains(eventName)) {
            Logger.log("disable event:" + eventName);
            return;
        }
        JSONObject extras = buildBaseProperties();
        if (eventProperties != null) {
            try {
                // Event properties are merged after the super properties; if the merge throws, the
                // event is still sent with whatever was merged.
                JsonDateUtils.convertDatesInto(eventProperties, extras, TimeZone.getDefault());
            } catch (Exception e) {
                Logger.log("mergeJSONObject" + e.getMessage());
            }
        }
        EventRecord event = new EventRecord();
        event.appId = appId;
        event.eventName = eventName;
        event.extras = extras;
        dispatchEvent(event);
    }

    /**
     * Invalid or blank JSON leaves props null, which setUserProperties then rejects.
     */
    public void setUserJson(String actionType, String jsonData) {
        JSONObject props = null;
        if (StringUtils.isNotBlank(jsonData)) {
            try {
                props = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setUserProperties(actionType, props);
    }

    public void setUserMap(String actionType, Map props) {
        JSONObject extras = null;
        if (props != null) extras = new JSONObject(props);
        setUserProperties(actionType, extras);
    }

    public void setUserProperties(String actionType, JSONObject profileData) {
        if (!isEnabled()) {
            Logger.log("app enable:" + isEnabled());
            return;
        }
        // A JSONObject's toString is at least "{}", so an empty object passes this check; only
        // null is rejected here.
        if (profileData == null || StringUtils.isBlank(profileData.toString())) {
            Logger.error("User properties not null");
            return;
        }
        EventRecord profile = new EventRecord();
        profile.appId = appId;
        profile.actionType = actionType;
        profile.extras = profileData;
        dispatchProfile(profile);
    }

    public void setUserSet(String profileJson) {
        setUserJson("user_set", profileJson);
    }

    public void setUserSetOnce(String profileJson) {
        setUserJson("user_setonce", profileJson);
    }

    /**
     * Unlike user properties, an event whose JSON is invalid is still tracked, only without
     * properties.
     */
    public void trackEventJson(String eventName, String eventPropertiesJson) {
        JSONObject props = null;
        if (StringUtils.isNotBlank(eventPropertiesJson)) {
            try {
                props = new JSONObject(eventPropertiesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        trackEvent(eventName, props);
    }

    public void trackEventMap(String eventName, Map eventPropertiesMap) {
        JSONObject props = null;
        if (eventPropertiesMap != null) props = new JSONObject(eventPropertiesMap);
        trackEvent(eventName, props);
    }

    /**
     * Runs on a new thread; a session start of 0 skips the end event, and onExit is called after a
     * one-second sleep either way.
     */
    public void reportAppEnd(AppExitCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (LifecycleTracker.sessionStartTime != 0) {
                    Map props = new HashMap();
                    // Milliseconds since the session start, divided by 1000 and truncated: 125,400
                    // ms gives 125 seconds.
                    long duration = (SystemClock.elapsedRealtime() - LifecycleTracker.sessionStartTime) / 1000;
                    // durations under 3 seconds or over a week are reported as 0
                    if (duration < 3 || duration > 7 * 24 * 3600) duration = 0;

                    props.put("__play_time", duration);
                    trackEventMap("eas_app_end", props);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (callback != null) callback.onExit();
            }
        }).start();
    }

    public void flushThrottled() {
        long now = System.currentTimeMillis();
        // Lets at most one flush through per 2,000 ms per agent; calls at 0, 1,500 and 2,500 ms
        // after the last allowed one are skipped, skipped and allowed. Skipped calls are not
        // retried later.
        if (now - lastFlushTime > 2000) {
            // The timestamp is updated even when EventReporter is not initialized, so that request
            // sends nothing and still starts a new 2-second window.
            lastFlushTime = now;
            if (EventReporter.getInstance().isInitialized()) {
                try {
                    EventReporter.getInstance().sendDataDelayed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a freshly parsed object each call; a missing value gives an empty object, and
     * corrupt JSON is printed and also gives an empty object.
     */
    public JSONObject getSuperProperties() {
        synchronized (superPropsLock) {
            JSONObject props = new JSONObject();
            String storedProps = CounterHolder.getCounterStore().getString("__super_pros" + appId);
            if (storedProps != null) {
                try {
                    props = new JSONObject(storedProps);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return props;
        }
    }

    boolean isEnabled() {
        if (!initialized) return false;
        // Requires global setup to have finished and the app config's enabled flag to equal 1.
        return config.enabled == 1;
    }

    /**
     * Tracks started activities by weak reference to time the foreground session, send "launch" on
     * the first start and send "eas_app_end" when the last tracked activity stops.
     */
    public static class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Static and read by reportAppEnd; set when the tracker is built and again whenever the
         * list grows from empty to one entry.
         */
        public static long sessionStartTime;
        private final List activeActivities = new ArrayList();
        private long lastPauseFlushTime = 0;
        LifecycleTracker() {
            sessionStartTime = SystemClock.elapsedRealtime();
        }

        /**
         * Returns true when the activity is not in the list, so the caller adds it; when it is
         * found, returns false and removes it only if isDestroying is true.
         */
        private boolean updateActivityList(Activity activity, boolean isDestroying) {
            Iterator iterator = activeActivities.iterator();
            while (iterator.hasNext()) {
                WeakReference reference = (WeakReference) iterator.next();
                if (reference.get() == activity) {
                    if (isDestroying) {
                        iterator.remove();
                    }
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        /**
         * Adds the activity if missing, then flushes on its own 15-second throttle, separate from
         * flushThrottled.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            if (updateActivityList(activity, false)) {
                activeActivities.add(new WeakReference(activity));
            }
            long now = System.currentTimeMillis();
            if (now - lastPauseFlushTime > 15000) {
                lastPauseFlushTime = now;
                if (EventReporter.getInstance().isInitialized()) {
                    try {
                        EventReporter.getInstance().sendDataDelayed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (updateActivityList(activity, false)) {
                activeActivities.add(new WeakReference(activity));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            try {
                // A new session starts only when this add makes the list hold exactly one
                // activity; an activity already added by pause or resume does not restart it.
                if (updateActivityList(activity, false)) {
                    activeActivities.add(new WeakReference(activity));
                    if (activeActivities.size() == 1) {
                        sessionStartTime = SystemClock.elapsedRealtime();
                    }
                }
                if (!activityConfigRequested) {
                    activityConfigRequested = true;
                    AppConfigLoader.fetchConfig(AppInfo.getInstance().appKey);
                }
                if (!launchReported) {
                    Map extras = new HashMap();
                    // Sends launch from each agent whose config appKey matches the global appKey
                    // and sets the flag; with no match, the flag stays false and a later start
                    // tries again.
                    for (DataAgent agent : (Collection<DataAgent>) instances.values()) {
                        if (agent.config.appKey.equals(AppInfo.getInstance().appKey)) {
                            launchReported = true;
                            Logger.log("onActivityStarted launch");
                            agent.trackEventMap("launch", extras);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            try {
                // Only an activity that was in the list, and so is removed here, can end the
                // session.
                if (!updateActivityList(activity, true)) {
                    if (activeActivities.size() == 0 && sessionStartTime != 0) {
                        long duration = (SystemClock.elapsedRealtime() - sessionStartTime) / 1000;
                        // Same clamp as reportAppEnd: under 3 seconds or over a week, which is
                        // 604,800 seconds, is reported as 0.
                        if (duration < 3 || duration > 7 * 24 * 3600) duration = 0;
                        Map props = new HashMap();
                        props.put("__play_time", duration);
                        for (DataAgent agent : (Collection<DataAgent>) instances.values()) {
                            // Here the match is on agent appId, while onActivityStarted matches on
                            // config appKey.
                            if (agent.appId.equals(AppInfo.getInstance().appKey)) {
                                agent.trackEventMap("eas_app_end", props);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
