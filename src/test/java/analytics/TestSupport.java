package analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;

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
import org.robolectric.android.controller.ActivityController;

/**
 * Waits for work that the SDK does on its own threads, running the main looper meanwhile.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // the device's clock runs on as the real one does
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as Android does: the launcher activity through create, start and resume. */
    public static ActivityController<AppActivity> startApp() {
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Starts the app and waits until the ad plug-in has its campaign and a creative cached. */
    public static ActivityController<AppActivity> startWithAds() {
        ActivityController<AppActivity> controller = startApp();
        waitFor("own ads", () -> com.vellano.ad.AdPlugin.inst.canShowVideo(false));
        return controller;
    }

    /** The host's part for a device online: the manifest's permissions granted, the app started, the network up. */
    public static ActivityController<AppActivity> startOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityController<AppActivity> controller = startApp();
        networkUp();
        return controller;
    }

    /** Tells the network callbacks that the network came up, as Android does. */
    public static void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
    }

    /** Flushes until the tracker stand-in has received this device's event whose key holds the value. */
    public static JSONObject uploaded(String key, String value) {
        JSONObject[] found = new JSONObject[1];
        waitFor("upload of " + key + "=" + value, () -> {
            DataAgent.flush();
            found[0] = received("v5-vfruitlink01.jsonl", key, value);
            return found[0] != null;
        });
        return found[0];
    }

    static JSONObject received(String file, String key, String value) {
        try {
            Path path = Path.of(System.getProperty("stubs.received"), file);
            if (!Files.exists(path)) return null;
            for (String line : Files.readAllLines(path)) {
                JSONObject e = new JSONObject(line);
                if (value.equals(field(e, key)) && AppInfo.getInstance().deviceId.equals(e.optString("__did"))) {
                    return e;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
            if (value.equals(field(r, key))) {
                return r;
            }
        }
        return null;
    }

    /** The record's value under key; "props.name" reads inside its props. */
    static String field(JSONObject record, String key) {
        JSONObject holder = key.startsWith("props.") ? record.optJSONObject("props") : record;
        return holder == null ? null : holder.optString(key.startsWith("props.") ? key.substring(6) : key);
    }

    /** How many records taken so far hold the value under the key. */
    public static int findAll(String key, String value) {
        find(key, value);
        return (int) taken.stream().filter(r -> value.equals(field(r, key))).count();
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /** Waits until no fid fetch is in flight: FidFetcher clears its flag just after the callback returns. */
    public static void fidIdle() {
        waitFor("the fid fetch to end", () -> {
            try {
                java.lang.reflect.Field requesting = app.core.FidFetcher.class.getDeclaredField("requesting");
                requesting.setAccessible(true);
                return !requesting.getBoolean(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}
