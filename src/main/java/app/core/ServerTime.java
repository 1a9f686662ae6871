/*
 * Keeps a clock corrected by NTP. startSync runs, on a new thread, one NtpClient request per
 * configured server until one succeeds, then records the offset, a corrected base time and the
 * elapsed-realtime moment of that base, and calls the listener. getCurrentTimeMillis and
 * formatServerTime use those values once set. They fall back to the device clock before then, or
 * when the result is outside a fixed range.
 */
package app.core;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import analytics.ServerUrls;
import app.log.Logger;

public class ServerTime {
    private static ServerTime instance;
    public boolean synced = false;
    public boolean syncing = false;
    private final int timeout = 3000;
    private SyncListener listener = null;
    private long elapsedBase;
    private long localBaseTime;
    private long syncStartElapsed;
    private long offsetMillis;

    private ServerTime() {
    }

    /**
     * Left-pads with zeros to length digits, e.g. 5 with length 2 gives "05"; longer values are
     * not truncated.
     */
    private static void appendPadded(StringBuilder sb, int length, int value) {
        String digits = Integer.toString(value);
        for (int j = 0; j < length - digits.length(); j++) {
            sb.append('0');
        }
        sb.append(digits);
    }

    public static ServerTime getInstance() {
        if (instance == null) {
            instance = new ServerTime();
        }
        return instance;
    }

    /**
     * Uses the raw offset without daylight saving; e.g. 480 minutes gives "+0800" and -330 gives
     * "-0530".
     */
    public static String getTimezoneOffset() {
        int offset = TimeZone.getDefault().getRawOffset() / 60000;
        char offsetSign = '+';
        if (offset < 0) {
            offsetSign = '-';
            offset = -offset;
        }
        StringBuilder builder = new StringBuilder(9);
        builder.append(offsetSign);
        appendPadded(builder, 2, offset / 60);
        appendPadded(builder, 2, offset % 60);
        return builder.toString();
    }

    private boolean isInValidRange(long time) {
        return time >= 1734495149000L && time < 1892261549000L;
    }

    public void startSync() {
        if (synced) {
            return;
        }
        if (syncing) {
            return;
        }
        syncing = true;
        syncStartElapsed = SystemClock.elapsedRealtime();
        // Only the first successful server is used; the loop stops there.
        new Thread(() -> {
            String[] ntpServers = ServerUrls.ntpServers;
            for (String server : ntpServers) {
                NtpClient ntpClient = new NtpClient();
                if (ntpClient.requestTime(server, timeout)) {
                    if (!synced) {
                        elapsedBase = SystemClock.elapsedRealtime();
                        offsetMillis = ntpClient.getOffset();
                        localBaseTime = System.currentTimeMillis() + ntpClient.getOffset();
                        synced = true;
                        if (listener != null) {
                            // The listener runs on this background thread.
                            listener.onSynced();
                        }
                        return;
                    }
                    return;
                }
            }
        }).start();
    }

    /**
     * Subtracts the time elapsed since the stored __elapsedRealtime value from the corrected
     * current time. For example, elapsed now 50000, stored 20000, clock 1000000 and offset 500
     * give (1000500 - 30000) / 1000 = 970. A missing or non-positive stored value makes the
     * subtraction 0.
     */
    public long getTimestampSeconds() {
        long now = SystemClock.elapsedRealtime();
        long applicationOpenTimeInMillis = CounterHolder.getCounterStore().getLong("__elapsedRealtime", 0);
        if (applicationOpenTimeInMillis <= 0) {
            applicationOpenTimeInMillis = now;
        }
        long systemBootTimestamp = System.currentTimeMillis() + ServerTime.getInstance().getNtpOffset() - (SystemClock.elapsedRealtime() - applicationOpenTimeInMillis);
        return systemBootTimestamp / 1000L;
    }

    /**
     * Uses the uncorrected device clock and returns "" when the pattern is invalid.
     */
    public String formatLocalTime(String formatString) {
        try {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat(formatString, new Locale("en"));
            return formatter.format(date);
        } catch (Exception e) {
            Logger.debug("getLocatTimeFormat" + e.getMessage());
            return "";
        }
    }

    public long getNtpOffset() {
        return this.offsetMillis;
    }

    public long getCurrentTimeMillis() {
        long time;

        if (this.elapsedBase == 0) {
            time = System.currentTimeMillis();
        } else {
            // Adds the elapsed realtime since sync to the corrected base, so changing the device
            // clock afterwards has no effect; e.g. a base of 1000500 and 2000 ms elapsed give
            // 1002500.
            time = (SystemClock.elapsedRealtime() - this.elapsedBase) + this.localBaseTime;
        }

        if (!isInValidRange(time)) {
            time = System.currentTimeMillis();
            Logger.debug("不在范围内使用本地时间:" + time);
        }
        return time;
    }

    public String formatServerTime(String format) {
        Date date = new Date(getCurrentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public boolean isSynced() {
        // Also counts as synced once a sync has been running for more than 10 seconds, whether or
        // not a server answered.
        return synced || (syncing && (this.syncStartElapsed < (SystemClock.elapsedRealtime() - 10000)));
    }

    /**
     * Only the first listener is kept; later calls are ignored.
     */
    public void setListener(SyncListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    public interface SyncListener {
        void onSynced();
    }
}
