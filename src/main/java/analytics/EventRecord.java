/*
 * Stamps each event when it is created: a monotonic start time, a server-adjusted wall-clock time,
 * and mode 2 when server time is synced or 1 otherwise. Callers fill in the other fields.
 */
package analytics;

import android.os.SystemClock;

import org.json.JSONObject;

import app.core.ServerTime;

public class EventRecord {
    public long elapsedStart;
    public String appId;
    public String type;
    public String eventName;
    public String actionType;
    public JSONObject extras;
    public long timestamp;
    public int mode;
    public EventRecord() {
        super();
        elapsedStart = SystemClock.elapsedRealtime();
        timestamp = ServerTime.getInstance().getCurrentTimeMillis();
        mode = ServerTime.getInstance().synced ? 2 : 1;
    }
}
