/*
 * Seeds today as the last region check and a stored country "FR", then starts online and expects a
 * tracked event to carry FR in __reg.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ServerTime;

/** A10: a stored country is kept when no fetched region is stored and none is due. */
@RunWith(RobolectricTestRunner.class)
public class StoredCountryTest {

    @Test
    public void storedCountryIsSentWithoutAFetchedRegion() throws Exception {
        int today = Integer.parseInt(ServerTime.getInstance().formatServerTime("yyyyMMdd"));
        RuntimeEnvironment.getApplication().getSharedPreferences("eas_counter_store", 0).edit()
                .putInt("first_every_day__reg", today).putString("geo_cty", "FR").commit();
        TestSupport.startOnline();
        DataAgent.track("where", "{}");
        assertEquals("FR", TestSupport.uploaded("__event_name", "where").getString("__reg"));
    }
}
