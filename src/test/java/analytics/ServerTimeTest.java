/*
 * Starts online and waits for the NTP sync, whose offset must be under a second. It then checks
 * the user_setonce first-open record with store and first version, the stored first start time in
 * seconds, one active day reported by user_add, and the first-start marker. Last, it jumps the
 * clock six years and expects the device clock again.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import app.core.CounterHolder;
import app.core.ServerTime;

/** A11: NTP sync, then first start, active days and first open reported once each. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Test
    public void syncReportsFirstStartActiveDaysAndFirstOpen() throws Exception {
        TestSupport.startOnline();
        ServerTime time = ServerTime.getInstance();
        TestSupport.waitFor("NTP sync", () -> time.synced);
        assertTrue(Math.abs(time.getNtpOffset()) < 1000);
        assertTrue(Math.abs(time.getCurrentTimeMillis() - System.currentTimeMillis()) < 1000);

        JSONObject firstOpen = TestSupport.uploaded("props.__store", "googleplay").getJSONObject("props");
        assertEquals("11.1.15", firstOpen.getString("__first_version"));
        assertEquals("user_setonce", TestSupport.uploaded("props.__first_start_time", "" + CounterHolder.getCounterStore()
                .getLong("__first_start_time_vfruitlink01", 0)).getString("__data_type"));
        long firstStart = CounterHolder.getCounterStore().getLong("__first_start_time_vfruitlink01", 0);
        // The stored first start is in seconds, hence the division by 1000.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - firstStart) < 60);
        // The first start must count as exactly one active day, both in the store and in the
        // uploaded user_add.
        assertEquals(1, CounterHolder.getCounterStore().getInt("activite_days_vfruitlink01"));
        assertEquals(1, TestSupport.uploaded("__data_type", "user_add").getJSONObject("props").getInt("__activite_days"));
        assertTrue(CounterHolder.getCounterStore().contains("first_start_app_vfruitlink01"));

        // a reading outside the valid range falls back to the device clock
        ShadowSystemClock.advanceBy(Duration.ofDays(6 * 365));
        assertTrue(Math.abs(time.getCurrentTimeMillis() - System.currentTimeMillis()) < 1000);
    }
}
