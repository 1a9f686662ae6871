package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CounterHolder;

/** A6: stored events reach the tracker's V5 endpoint in acknowledged batches. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void trackedEventsReachTheTracker() throws Exception {
        TestSupport.startOnline();
        DataAgent.track("upload_me", "{\"score\":42}");
        assertEquals(42, TestSupport.uploaded("__event_name", "upload_me").getJSONObject("props").getInt("score"));
        assertNotNull(TestSupport.uploaded("__event_name", "launch"));
        TestSupport.waitFor("acknowledgement", () -> CounterHolder.getCounterStore().getString("data_cache_yf") == null);
        assertEquals(0, CounterHolder.getCounterStore().getInt("__requestsum_yf"));
        assertEquals(CounterHolder.getCounterStore().getString("__cacheMd_yf"),
                CounterHolder.getCounterStore().getString("__sucessMd_yf"));
        assertNull(TestSupport.received("v5-vfruitlink01.jsonl", "__event_name", "never_tracked"));
    }
}
