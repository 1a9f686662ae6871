/*
 * Collects analytics events into a local database and uploads them in batches over HTTP, with a
 * separate timer-driven upload of an older cache format. Events pass through a bounded thread
 * pool, where pass and remove rules drop unwanted ones before insertion; reaching a count
 * threshold, a periodic timer or a delayed handler post then triggers sendData. Each uploader
 * keeps its pending batch in CounterHolder's store until the server accepts it, and prefixes the
 * batch with its MD5 so repeats can be recognised. The static flags canSendV5 and canSendV3 allow
 * one request per uploader at a time, and HTTP callbacks reset them. initialize must run first,
 * because it creates the database and the background handler that the other methods use.
 */
package analytics2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import analytics.AppConfig;
import analytics.AppInfo;
import analytics.DataAgent;
import analytics.EventRecord;
import analytics.Payload;

import app.core.CounterHolder;
import app.core.EventPayloads;
import app.core.HttpClient;
import app.core.IdentityUtils;
import app.core.NetworkHelper;
import app.core.ServerTime;
import app.core.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class EventReporter {
    private static EventReporter instance;
    private static EventDatabase database;
    private static EventCacheFile dataCache;
    /**
     * Volatile because HTTP callbacks and timer threads reset it while other threads read it;
     * false means a V5 request is in flight.
     */
    private static volatile boolean canSendV5 = true;
    /**
     * Same single-request gate for the V3 upload.
     */
    private static volatile boolean canSendV3 = true;
    /**
     * Static, so initialize runs at most once per process even if it returns early.
     */
    private static boolean initialized = false;
    /**
     * Three core and five maximum threads with a queue of 100; once all five threads are busy and
     * the queue is full, execute throws RejectedExecutionException, which the callers catch and
     * log, so that event is lost.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(100));
    Timer timer = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    private EventReporter() {
    }

    /**
     * Needs network and synced server time. The pending batch comes from the "data_cache" store
     * entry if one exists, otherwise from the cache file with its MD5 added in front as
     * "md5#data".
     */
    private void sendV3Data(final Context context) {
        boolean isNetworkAvailable = NetworkHelper.getInstance().isNetworkAvailable();
        boolean isCalibrated = ServerTime.getInstance().isSynced();
        Logger.debug("Test--DBV3--send check v3 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSendv3: " + canSendV3);
        if (!(isNetworkAvailable && isCalibrated)) return;
        if (!canSendV3) return;

        // Claimed before any I/O so a timer tick arriving meanwhile returns at the check above.
        canSendV3 = false;
        String eventData = CounterHolder.getCounterStore().getString("data_cache");
        if (StringUtils.isBlank(eventData)) {
            if (null == dataCache) return;
            String eventData2 = dataCache.readData();
            if (StringUtils.isBlank(eventData2)) {
                // With nothing to upload, the database is opened and the gate released so the next
                // tick can check again.
                database.open(context);
                canSendV3 = true;
                return;
            }
            String cacheMd = IdentityUtils.md5(eventData2);
            eventData = cacheMd + "#" + eventData2;
        }

        if (StringUtils.isBlank(eventData)) {
            database.open(context);
            canSendV3 = true;
            return;
        }

        // Stored before posting so a failed request resends the same batch on the next tick; only
        // onSuccess removes it.
        CounterHolder.getCounterStore().putString("data_cache", eventData);
        // Body becomes "seconds#md5#data", with server time in whole seconds; 1234567 ms gives
        // "1234#".
        final String requestTimeStamp = ServerTime.getInstance().getCurrentTimeMillis() / 1000 + "#";
        final String params = requestTimeStamp + eventData;

        try {
            HttpClient.post(HttpClient.getUrlForAppidCom("V3DATA", AppInfo.getInstance().appKey), null, params, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(HttpClient.HttpResponse response) {
                    CounterHolder.getCounterStore().remove("data_cache");
                    Logger.debug("Test--DBV3--send success:" + params);
                    canSendV3 = true;
                }

                @Override
                public void onFailure(HttpClient.HttpResponse response) {
                    Logger.debug("Test--DBV3--send error:" + response.statusCode + ":" + response.body);
                    canSendV3 = true;
                }
            });
        } catch (Exception e) {
            Logger.error("Test--DBV3--send error:" + e.getMessage());
            canSendV3 = true;
        }
    }


    public static EventReporter getInstance() {
        if (null == instance) {
            instance = new EventReporter();
        }
        return instance;
    }

    /**
     * Runs on the executor: builds the event JSON, applies the app's rules, inserts the row, then
     * may start an upload.
     */
    private class SaveEventTask implements Runnable {
        private EventRecord event;

        public SaveEventTask(EventRecord event) {
            this.event = event;
        }

        @Override
        public void run() {
            try {
                JSONObject jsonObj = EventPayloads.buildJson(event);
                //判断入库条件规则和过滤规则
                if (failsPassRules(AppConfig.getInstance(event.appId).passRules, jsonObj)
                        || isFiltered(AppConfig.getInstance(event.appId).removeRules, jsonObj)) {
                    return;
                }
                database.insertEvent(event.type, jsonObj);
            } catch (Exception e) {
                Logger.error("insertEvent failed exception: " + e.getMessage());
            }

            try {
                // The count check runs even when the insert threw; with encodeMount 50, the 50th
                // stored row starts a type-2 send unless one is already in flight.
                if (database.count() >= AppInfo.encodeMount && canSendV5) {
                    sendData(2);
                }
            } catch (Exception e) {
                Logger.error("getEventCount failed exception: " + e.getMessage());
            }
        }
    }

    /**
     * Flattens top-level keys and the keys inside "props" into one map of non-empty string values;
     * when a name occurs in both, the one read last wins. Returns true as soon as any removeRules
     * key has a value in its list, e.g. rules {"os":["x"]} with props os="x" gives true.
     */
    private boolean isFiltered(Map removeRules, JSONObject eventObj) {
        Map<String, Object> fieldValues = new HashMap<String, Object>();
        Iterator<String> iterator = eventObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals("props")) {
                JSONObject json = new JSONObject();
                try {
                    // If "props" is not an object the empty JSONObject stays, so no props are
                    // considered.
                    json = eventObj.getJSONObject("props");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Iterator<String> iteratorProps = json.keys();
                while (iteratorProps.hasNext()) {
                    String keyProps = iteratorProps.next();
                    String jsonValue = null;
                    try {
                        jsonValue = json.getString(keyProps);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Null or empty values are left out, so a rule can never match an empty field.
                    if (jsonValue == null || jsonValue.equals("")) {
                    } else {
                        fieldValues.put(keyProps, jsonValue);
                    }
                }
            } else {
                String jsonValue = null;
                try {
                    jsonValue = eventObj.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonValue == null || jsonValue.equals("")) {
                } else {
                    fieldValues.put(key, jsonValue);
                }
            }
        }

        for (Object obj : removeRules.entrySet()) {
            Map.Entry<String, List> entry = (Map.Entry<String, List>) obj;
            String removeKey = entry.getKey();
            List removeValues = entry.getValue();
            if (fieldValues.containsKey(removeKey) && removeValues.contains(fieldValues.get(removeKey))) {
                Logger.debug("filteringRules不进行打点 当前含过滤字段 key:" + removeKey + " value:" + fieldValues.get(removeKey));
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only keys present in the event, at top level or in "props", against non-empty lists
     * in passRules; keys absent from the event are never checked. With {"channel":["a","b"]},
     * channel "c" returns true (reject), while an event without channel returns false.
     */
    private boolean failsPassRules(Map passRules, JSONObject eventObj) {
        Logger.debug("进行入库规则判断 PaseFiltering：" + passRules.toString());
        Iterator<String> it = eventObj.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals("props")) {
                JSONObject jsonProps = new JSONObject();
                try {
                    jsonProps = eventObj.getJSONObject("props");
                } catch (JSONException e) {
                }
                Iterator<String> it2 = jsonProps.keys();
                while (it2.hasNext()) {
                    String keyProps = it2.next();
                    String jsonValue = null;
                    try {
                        jsonValue = jsonProps.getString(keyProps);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A missing or empty list puts no limit on that key.
                    List passValues = (List) passRules.get(keyProps);
                    if (passValues != null && passValues.size() != 0) {
                        if (!passValues.contains(jsonValue)) {
                            Logger.debug(" passRules不进行打点 当前不含pass字段 key:" + keyProps + " passRules:" + passValues + " value:" + jsonValue);
                            return true;
                        }
                    }
                }
            } else {
                String jsonValue = null;
                try {
                    jsonValue = eventObj.getString(key);
                } catch (JSONException e) {
                }
                List passValues = (List) passRules.get(key);
                if (passValues != null && passValues.size() != 0) {
                    if (!passValues.contains(jsonValue)) {
                        Logger.debug(" passRules不进行打点 当前不含pass字段 key:" + key + " passRules:" + passValues + " value:" + jsonValue);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hands the event to the pool so callers never block on database or rule work.
     */
    private void saveEvent(final EventRecord event) {
        try {
            executor.execute(new SaveEventTask(event));
        } catch (Exception e) {
            Logger.error("Save data threadPoolExecutor execute failed exception: " + e.getMessage());
        }
    }

    /**
     * Unbounded queue of Payload objects collected by cacheEvent and replayed by flushEventCaches.
     */
    private static final LinkedBlockingQueue eventCaches = new LinkedBlockingQueue();

    /**
     * 缓存 添加数据到缓存
     *
     * @param payload
     */
    public static void cacheEvent(Payload payload) {
        String tag = payload.getTag();
        Logger.debug("Not initialized Even:" + tag + " caches size:" + eventCaches.size());
        eventCaches.offer(payload);
    }

    /**
     * Restarts the upload timer: any earlier timer is cancelled, then sendData(1) runs after 5 s
     * and every encodeGap seconds. A period of zero or less makes schedule throw, and the empty
     * catch absorbs it, leaving no timer.
     */
    public void schedulePeriodicSend() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            TimerTask task = new TimerTask() {
                public void run() {
                    try {
                        sendData(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            timer = new Timer();
            timer.schedule(task, 5000, AppInfo.encodeGap * 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Posts to the background handler, so initHandler must have run; one second later it deletes
     * rows older than a cutoff.
     */
    public void cleanOldData() {
        try {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        long sessionTime;
                        // Cutoff is now minus sessionTimeout when no lastSessionTime is recorded,
                        // otherwise now minus lastSessionTime; with now 10000 and sessionTimeout
                        // 3000 the cutoff is 7000.
                        if (AppInfo.lastSessionTime == 0) {
                            sessionTime = ServerTime.getInstance().getCurrentTimeMillis() - AppInfo.sessionTimeout;
                        } else {
                            sessionTime = ServerTime.getInstance().getCurrentTimeMillis() - AppInfo.lastSessionTime;
                        }
                        Date date = new Date(sessionTime);
                        // The formatted time is only logged; deletion uses the raw millisecond
                        // value.
                        DateFormat format = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss.SSS");
                        String strTime = format.format(date);
                        Logger.debug("clean data befor time:" + strTime);
                        database.deleteOlderThan(sessionTime);
                    } catch (Exception e) {
                        Logger.error("cleanupEvents Exception");
                    }
                }
            }, 1000);
        } catch (Exception e) {
            Logger.error("cleanData threadPoolExecutor");
        }
    }

    /**
     * Last six characters of appKey and the platform, each followed by "#". A null key or one of six
     * characters or fewer gives "". For example, "abcdefgh1234" with "1" gives "gh1234#1#".
     */
    public String buildCachePrefix() {
        String appKey = AppInfo.getInstance().appKey;
        int platform = AppInfo.getInstance().platform;
        return (null == appKey || appKey.length() <= 6) ? "" : appKey.substring(appKey.length() - 6) + "#" + platform + "#";
    }

    /**
     * Replays the cached payloads through the DataAgent for appId on a pool thread.
     */
    public void flushEventCaches(final String appId) {
        try {
            executor.execute(new Runnable() {
                public void run() {
                    DataAgent otherDataAgent = DataAgent.getInstance(appId);
                    // Size is taken once, so payloads added during the loop wait for the next
                    // flush.
                    int size = eventCaches.size();
                    Logger.debug("flushEventCaches queue size:" + size);
                    for (int i = 0; i < size; i++) {
                        // Sleeps 500 ms before items 0, 10, 20 and so on; 25 items cost 1.5 s of
                        // pauses.
                        if (i % 10 == 0) {
                            try {
                                // An interrupt only cuts one pause short; the loop continues.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }

                        Payload eventData = (Payload) eventCaches.poll();
                        if (null != eventData) {
                            otherDataAgent.trackEvent(eventData.getTag(), eventData.getJson());
                        }
                    }
                    Logger.debug("for each end size:" + eventCaches.size());
                }
            });
        } catch (Exception e) {
            Logger.error("flushEventCaches execute failed exception: " + e.getMessage());
        }
    }

    /**
     * Protected factory, so a subclass can supply its own database.
     */
    protected EventDatabase createDatabase(Context context) {
        return EventDatabase.getInstance(context);
    }

    protected EventCacheFile createDataCache(Context context) {
        return EventCacheFile.getInstance(context);
    }

    /**
     * Sets the flag before any work, so a database that is unavailable here is never retried. In
     * that case the method returns with no cache file and no V3 timer.
     */
    public void initialize(final Context context) {
        if (!initialized) {
            initialized = true;
            database = createDatabase(context);
            initHandler();
            if (!database.isAvailable(context)) {
                return;
            }
            dataCache = createDataCache(context);

            try {
                // Final so the task can cancel its own timer once the database file is gone.
                final Timer timerV3 = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        if (database.isAvailable(context)) {
                            try {
                                sendV3Data(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Logger.debug("senddata v3 db file not find timer cancel");
                            if (null != timerV3) {
                                timerV3.cancel();
                            }
                        }
                    }
                };
                // Same 5 s delay and encodeGap-second period as the V5 timer.
                timerV3.schedule(task, 5000, AppInfo.encodeGap * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the background looper once; cleanOldData and sendDataDelayed post to it.
     */
    public void initHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("BackgroundHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void addEvent(EventRecord event) {
        // Mutates the caller's record; the type becomes the first argument of insertEvent.
        event.type = "event";
        saveEvent(event);
    }

    public void addUserEvent(EventRecord event) {
        event.type = "user";
        saveEvent(event);
    }

    /**
     * Persistent retry counter that sendData puts in the request body; a successful response
     * resets it to 0.
     */
    public void countSendFailure() {
        int count = CounterHolder.getCounterStore().getInt("__requestsum_yf", 0) + 1;
        CounterHolder.getCounterStore().putInt("__requestsum_yf", count);
        Logger.debug("sendCountAdd 发送数据失败 重复次数加1：" + count);
    }

    /**
     * Synchronized so the throttle, the gate and the cache reads happen as one step. The type only
     * picks the log line: 1 is the timer, 2 the count limit, 4 the delayed post.
     */
    public synchronized void sendData(int sendType) {
        switch (sendType) {
            case 1:
                Logger.debug("duplicate sendData type is time gap");
                break;
            case 2:
                Logger.debug("duplicate sendData type is limit");
                break;
            case 3:
                Logger.debug("duplicate sendData type is pause");
                break;
            case 4:
                Logger.debug("duplicate sendData type is flush");
                break;
            default:
                break;
        }
        long nowTime = System.currentTimeMillis();
        long sinceLastSend = (nowTime - lastSendTime);
        // Calls within 2000 ms of the previous one that passed this check are ignored, whatever
        // their type.
        if (sinceLastSend < 2000) {
            Logger.debug(" two seconds dones't sendData type:" + sendType);
            return;
        }
        lastSendTime = System.currentTimeMillis();
        boolean isNetworkAvailable = NetworkHelper.getInstance().isNetworkAvailable();
        boolean isCalibrated = ServerTime.getInstance().isSynced();
        Logger.debug("send check v5 isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSend: " + canSendV5);
        if (!(isNetworkAvailable && isCalibrated)) return;
        String fid = AppConfig.getInstance(AppInfo.getInstance().appKey).fid;
        if (StringUtils.isEmpty(fid) || fid.equals("null")) {
            Logger.debug("send check v5 fid is null");
            return;
        }
        // Checked after the network and fid checks, so those failures never claim the gate.
        if (!canSendV5) return;

        canSendV5 = false;
        String eventData = CounterHolder.getCounterStore().getString("data_cache_yf");
        int requestCount = CounterHolder.getCounterStore().getInt("__requestsum_yf", 0);
        if (StringUtils.isBlank(eventData)) {
            // A new batch is read only when none is pending; its MD5 goes into __cacheMd_yf, and
            // "md5#data" is stored so retries send the same bytes.
            String eventData2 = database.readEvents();
            if (StringUtils.isBlank(eventData2)) {
                Logger.debug("eventData and getEventDatas isBlank");
                canSendV5 = true;
                return;
            }
            String cacheMd = IdentityUtils.md5(eventData2);
            eventData = cacheMd + "#" + eventData2;
            CounterHolder.getCounterStore().putString("__cacheMd_yf", cacheMd);
            CounterHolder.getCounterStore().putString("data_cache_yf", eventData);
        } else {
            // A pending batch with count 1 is a retry, so the count is raised to 2 locally; this
            // keeps it from bypassing the duplicate check below.
            if (requestCount == 1) {
                requestCount += 1;
            }
        }


        final String requestTimeStamp = ServerTime.getInstance().getCurrentTimeMillis() / 1000 + "#";
        // A reset or missing counter (0) becomes 1 for a first attempt.
        if (requestCount <= 0) {
            CounterHolder.getCounterStore().putInt("__requestsum_yf", 1);
            requestCount = 1;
        }
        String successMd = CounterHolder.getCounterStore().getString("__sucessMd_yf");
        if (StringUtils.isBlank(successMd)) {
            successMd = "UNKNOWN";
        }
        String[] values = eventData.split("#");
        // The pending batch's hash matches the last acknowledged one and this is not a first
        // attempt, so the batch counts as delivered: the cache is cleared and nothing is sent.
        if (values[0].equals(successMd) && requestCount != 1) {
            Logger.debug("发送成功 但是重复发送");
            CounterHolder.getCounterStore().remove("data_cache_yf");
            canSendV5 = true;
            return;
        }
        // Example body: "gh1234#1#1000#1::UNKNOWN::md5#events", i.e. prefix, seconds, attempt
        // count, last acknowledged hash, then the batch.
        final String params = buildCachePrefix() + requestTimeStamp + requestCount + "::" + successMd + "::" + eventData;

        try {
            HttpClient.post(HttpClient.getUrlForAppidCom("V5DATA", AppInfo.getInstance().appKey), null, params, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(HttpClient.HttpResponse response) {
                    // Codes below 200 or above 300 count as failures here, leaving the batch
                    // cached for retry; 200 to 300 inclusive is success.
                    if (response.statusCode < 200) {
                        countSendFailure();
                        Logger.debug("Test--请求码小于200--send error:" + response.statusCode + ":" + response.body);
                        canSendV5 = true;
                        return;
                    }
                    if (response.statusCode > 300) {//大于300的情况
                        countSendFailure();
                        canSendV5 = true;
                        return;
                    }


                    // Success clears the batch, resets the counter and records the sent hash as
                    // acknowledged, so a later resend of that batch is caught by the duplicate
                    // check.
                    CounterHolder.getCounterStore().remove("data_cache_yf");
                    CounterHolder.getCounterStore().putInt("__requestsum_yf", 0);
                    String cacheMd = CounterHolder.getCounterStore().getString("__cacheMd_yf");
                    CounterHolder.getCounterStore().putString("__sucessMd_yf", cacheMd);
                    Logger.debug("Test--duplicate--onSuccess--sucessMd：" + cacheMd + "\nparams：" + params);
                    canSendV5 = true;
                }

                @Override
                public void onFailure(HttpClient.HttpResponse response) {
                    countSendFailure();
                    Logger.debug("Test--duplicate--send error:" + response.statusCode + ":" + response.body);
                    canSendV5 = true;
                }
            });
        } catch (Exception e) {
            countSendFailure();
            Logger.error("send error:" + e.getMessage());
            canSendV5 = true;
        }
    }

    /**
     * Instance field, read and written only inside synchronized sendData.
     */
    private long lastSendTime = 0;

    /**
     * Creates the handler if needed, then posts a type-4 send after one second.
     */
    public void sendDataDelayed() {
        if (handlerThread == null || handler == null) {
            initHandler();
        }

        // Tested at post time; the send may still be dropped later by the gate or the 2-second
        // throttle.
        if (canSendV5) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        sendData(4);
                    } catch (Exception e) {
                        Logger.error("sendData threadPoolExecutor execute failed exception: " + e.getMessage());
                    }
                }
            }, 1000);
        }
    }
}
