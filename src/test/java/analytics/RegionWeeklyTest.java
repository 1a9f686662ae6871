package analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CounterHolder;
import app.core.RegionFetcher;
import app.core.ServerTime;

/** A region fetched less than seven days ago is kept and not fetched again. */
@RunWith(RobolectricTestRunner.class)
public class RegionWeeklyTest {

    @Test
    public void regionFetchedSixDaysAgoIsKept() throws Exception {
        int today = Integer.parseInt(ServerTime.getInstance().formatServerTime("yyyyMMdd"));
        RuntimeEnvironment.getApplication().getSharedPreferences("eas_counter_store", 0).edit()
                .putInt("first_every_day__reg", today - 6).putString("__reg_reo_count", "XX").commit();
        TestSupport.startOnline();
        DataAgent.track("where", "{}");
        assertEquals("XX", TestSupport.uploaded("__event_name", "where").getString("__reg"));
        assertEquals(today - 6, CounterHolder.getCounterStore().getInt("first_every_day__reg"));

        // a check that was not due leaves the next one free: a week later the region is fetched
        CounterHolder.getCounterStore().putInt("first_every_day__reg", today - 7);
        RegionFetcher.fetchRegion();
        TestSupport.waitFor("region", () -> "SG".equals(AppInfo.getInstance().geoCountry));
    }
}
