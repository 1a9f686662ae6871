/*
 * Checks end to end that tracked events reach the tracker's V5 endpoint after
 * TestSupport.startOnline, and that the batch bookkeeping in CounterStore settles once the server
 * acknowledges the upload.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CounterHolder;
import common.CounterStore;

/** A6: stored events reach the tracker's V5 endpoint in acknowledged batches. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void trackedEventsReachTheTracker() throws Exception {
        TestSupport.startOnline();
        DataAgent.track("upload_me", "{\"score\":42}");
        assertEquals(42, TestSupport.uploaded("__event_name", "upload_me").getJSONObject("props").getInt("score"));
        // The launch event is expected among the uploads even though the test never tracks it.
        assertNotNull(TestSupport.uploaded("__event_name", "launch"));
        CounterStore store = CounterHolder.getCounterStore();
        // Acknowledged state is no cached batch, a zero request count and equal __cacheMd_yf and
        // __sucessMd_yf values, polled because the upload runs in the background.
        TestSupport.waitFor("acknowledgement", () -> store.getString("data_cache_yf") == null
                && store.getInt("__requestsum_yf") == 0
                && store.getString("__cacheMd_yf").equals(store.getString("__sucessMd_yf")));
        // A name that was never tracked must not appear in what the server received in
        // v5-vfruitlink01.jsonl.
        assertNull(TestSupport.received("v5-vfruitlink01.jsonl", "__event_name", "never_tracked"));
    }
}
