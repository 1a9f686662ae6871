package analytics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import analytics2.EventDatabase;
import com.vellano.fruitlink.AppActivity;

/**
 * Waits for work that the SDK does on its own threads, running the main looper meanwhile.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as Android does: the launcher activity through create, start and resume. */
    public static void startApp() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static final List<JSONObject> taken = new ArrayList<>();

    /** Waits for the SDK to store a record whose key holds the value, and returns it. */
    public static JSONObject record(String key, String value) {
        JSONObject[] found = new JSONObject[1];
        waitFor(key + "=" + value, () -> {
            found[0] = find(key, value);
            return found[0] != null;
        });
        return found[0];
    }

    /** The stored record whose key holds the value, or null. Takes what the SDK stored so far. */
    public static JSONObject find(String key, String value) {
        String batch = EventDatabase.getInstance(RuntimeEnvironment.getApplication()).readEvents();
        try {
            JSONArray rows = new JSONArray(batch.isEmpty() ? "[]" : batch);
            for (int i = 0; i < rows.length(); i++) {
                taken.add(rows.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (JSONObject r : taken) {
            if (value.equals(r.optString(key))) {
                return r;
            }
        }
        return null;
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }
}
