/*
 * Keeps listener lists under the keys "ucc" and "uabtest" and passes each listener to
 * ConfigNotifier once the AppConfig for an app key has a fid and AppInfo has a geo country.
 * checkAndNotify is the entry point. It uses the volatile ready flag to allow one round at a time,
 * notifies at once when both values exist, and otherwise polls on a per-call Timer.
 * notifyListeners walks both lists and reopens the gate afterwards.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import analytics.AppConfig;
import analytics.AppInfo;

import app.core.StringUtils;

import app.log.Logger;

public abstract class ConfigRegistry {
    /**
     * Holds ArrayLists of listeners under "ucc" and "uabtest"; the getters cast the stored value,
     * so a value of another type under these keys throws ClassCastException.
     */
    private static Map listenerMap;
    private static Object lock;
    /**
     * Counts timer ticks across all rounds and is not reset in this class. If a first round ends
     * with the count at 4, a later round's first tick raises it to 5, passes the "> 3" test and
     * notifies without waiting.
     */
    private static volatile int retryCount;
    /**
     * Gate for checkAndNotify: false while a round is in progress, true when idle.
     */
    private static volatile boolean ready;

    static {
        listenerMap = new HashMap();
        retryCount = 0;
        ready = true;
        lock = new Object();
    }

    public static ArrayList getAbTestListeners() {
        return (ArrayList) listenerMap.get("uabtest");
    }

    public static ArrayList getUccListeners() {
        return (ArrayList) listenerMap.get("ucc");
    }

    public static void checkAndNotify(final String appKey) {
        // Only one request at a time. ready is set back to true at the end of notifyListeners, or
        // at once when no listener list is registered.
        if (!ConfigRegistry.ready) {
            Logger.debug("TEST--单次启动只允许一次请求");
            return;
        }

        ConfigRegistry.ready = false;
        if (getUccListeners() == null) {
            if (getAbTestListeners() == null) {
                Logger.debug("TEST-- ucc&&abtest not registConfingChanedListener");
                ConfigRegistry.ready = true;
                return;
            }
        }

        // Fast path: with both fid and geo already present, listeners are notified synchronously
        // on the caller's thread.
        if (AppConfig.getInstance(appKey).fid != null && hasGeo()) {
            notifyListeners(appKey);
            return;
        }

        // Poll every second until fid and geo are present, giving up after a few tries
        Logger.debug("TEST--当前fid或者geo不存在，循环判断");
        // The task first runs after 1000 ms and then every 1000 ms. Starting from a count of 0,
        // ticks 1 to 3 only check, and tick 4 (about 4 s in) notifies even without fid or geo.
        // Both notifying branches cancel the timer so the round ends.
        final Timer timer = new Timer();
        TimerTask retryTask = new TimerTask() {
            public void run() {
                ConfigRegistry.retryCount++;
                Logger.debug("TEST--TEG-try agin fid number:" + ConfigRegistry.retryCount);
                if(AppConfig.getInstance(appKey).fid != null && hasGeo()) {
                    notifyListeners(appKey);
                    timer.cancel();
                } else if(ConfigRegistry.retryCount > 3) {
                    notifyListeners(appKey);
                    timer.cancel();
                }
            }
        };

        timer.schedule(retryTask, 1000, 1000);
    }

    /**
     * Treats a blank geoCountry, as judged by StringUtils.isBlank, as no geo; logs the result
     * either way.
     */
    public static boolean hasGeo() {
        if(StringUtils.isBlank(AppInfo.getInstance().geoCountry)) {
            Logger.debug("TEST--当前不存在GEO");
            return false;
        }

        Logger.debug("TEST--当前存" + "在GEO" + AppInfo.getInstance().geoCountry);
        return true;
    }

    /**
     * Notifies ucc listeners before abtest ones, and a missing list is logged and skipped. ready
     * turns true only after both loops finish, so an exception thrown while notifying a listener
     * leaves the gate closed.
     */
    private static void notifyListeners(String appKey) {
        Logger.debug("TEST--fid和geo都存在，开始通知回调");
        if(getUccListeners() != null) {
            Iterator uccIterator = getUccListeners().iterator();
            while (uccIterator.hasNext()) {
                ConfigNotifier.notifyListener(uccIterator.next());
            }
        }
        else {
            Logger.debug("TEST-- ucc not regist ConfingChanedListener");
        }

        if(getAbTestListeners() != null) {
            Iterator abTestIterator = getAbTestListeners().iterator();
            while (abTestIterator.hasNext()) {
                ConfigNotifier.notifyListener(abTestIterator.next());
            }
        }
        else {
            Logger.debug("TEST-- abtest not regist ConfingChanedListener");
        }
        ConfigRegistry.ready = true;
    }
}
