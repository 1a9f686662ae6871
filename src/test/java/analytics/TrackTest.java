/*
 * Checks through Robolectric that tracked events are stored as local records carrying the SDK's
 * common fields, that an event tracked before startup is replayed after it, and that names listed
 * under disableEvents in the stored config are never stored. The test seeds the config in
 * preferences before TestSupport.startApp, then looks records up with TestSupport.record and find
 * by a field name and value, where find gives null for no match.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A2: tracked events are stored with the SDK's fields; EventPayloads' field mapping. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void eventsAreStoredWithTheSdkFieldsAndDisabledOnesAreNot() throws Exception {
        // Written with commit, which writes synchronously, before startApp runs; the disableEvents
        // string lists banned and other, separated by a comma.
        RuntimeEnvironment.getApplication().getSharedPreferences("eas_counter_store", 0).edit()
                .putString("__enable_config", "{\"strategy\":{\"disableEvents\":\"banned,other\"}}").commit();
        // Tracked before TestSupport.startApp; the assertion near the end expects it to be stored
        // once the SDK has started.
        DataAgent.track("early", "{\"k\":1}");
        TestSupport.startApp();
        // Super properties set here are merged into the props of later events, which is why
        // level_up carries vip.
        DataAgent.setSuperProperties(new JSONObject("{\"vip\":true}"));
        DataAgent.track("banned", "{}");
        DataAgent.track("level_up", "{\"Level\":3}");

        JSONObject e = TestSupport.record("__event_name", "level_up");
        assertEquals("vfruitlink01", e.getString("__appid"));
        JSONObject props = e.getJSONObject("props");
        // The property was tracked as Level and is read back as level, so keys are lower-cased on
        // the way in.
        assertEquals(3, props.getInt("level"));
        assertEquals(true, props.getBoolean("vip"));
        // the device id is sent as __did, the OS version as __os_version
        assertEquals(AppInfo.getInstance().deviceId, e.getString("__did"));
        // The device id is expected to be exactly 32 characters long.
        assertEquals(32, e.getString("__did").length());
        assertEquals(Build.VERSION.RELEASE, e.getString("__os_version"));
        assertEquals("googleplay", e.getString("__store"));
        assertEquals("com.vellano.fruitlink", e.getString("__pkg_name"));
        assertEquals("11.1.15", e.getString("__current_version"));

        // tracked before init, replayed after it
        assertEquals(1, TestSupport.record("__event_name", "early").getJSONObject("props").getInt("k"));
        assertNull(TestSupport.find("__event_name", "banned"));
    }
}
