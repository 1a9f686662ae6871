/*
 * Starts online and waits for the fetched region "SG". It then checks that today is stored as the
 * last check day and that a later event carries the region in __reg.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CounterHolder;
import app.core.ServerTime;

/** A10: the region is fetched at most weekly and sent as __reg. */
@RunWith(RobolectricTestRunner.class)
public class RegionTest {

    @Test
    public void regionIsFetchedWeeklyAndSent() throws Exception {
        TestSupport.startOnline();
        TestSupport.waitFor("region", () -> "SG".equals(AppInfo.getInstance().geoCountry));
        // The check day is the integer form of yyyyMMdd in server time, formatted the same way the
        // stored value is compared.
        int today = Integer.parseInt(ServerTime.getInstance().formatServerTime("yyyyMMdd"));
        assertEquals(today, CounterHolder.getCounterStore().getInt("first_every_day__reg"));
        DataAgent.track("where", "{}");
        assertEquals("SG", TestSupport.uploaded("__event_name", "where").getString("__reg"));

    }
}
