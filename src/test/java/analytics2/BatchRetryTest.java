/*
 * Drives one upload batch through a failure and then a success by pointing AppInfo.logUrl at a
 * port nothing serves and then back at the tracker. The outcome is read from CounterStore:
 * data_cache_yf holds the kept batch, __requestsum_yf reads 2 after the failure and 0 after
 * acknowledgement, and __sucessMd_yf holds the acknowledged hash. A last step shows that a kept
 * batch whose hash was already acknowledged is dropped instead of sent.
 */
package analytics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.AppInfo;
import analytics.DataAgent;
import analytics.TestSupport;
import app.core.CounterHolder;
import common.CounterStore;

/** A failed batch is kept, counted and resent unchanged; an acknowledged one is not sent again. */
@RunWith(RobolectricTestRunner.class)
public class BatchRetryTest {

    /**
     * Sleeps past the 2 s window in which sendData drops repeat attempts, then asks for a send
     * with type 4.
     */
    static void sendNow() throws InterruptedException {
        Thread.sleep(2100);
        EventReporter.getInstance().sendData(4);
    }

    @Test
    public void failedBatchIsResentUnchangedThenAcknowledged() throws Exception {
        CounterStore store;
        // Saved so the real tracker URL can be restored for the second attempt.
        String tracker = AppInfo.logUrl;
        AppInfo.logUrl = "https://e5log1.tracker.example:9/track/app/";   // nothing listens there
        TestSupport.startOnline();
        store = CounterHolder.getCounterStore();
        // Waits for the fid stored under __fid_vfruitlink01 before tracking anything.
        TestSupport.waitFor("fid", () -> store.getString("__fid_vfruitlink01") != null);
        DataAgent.track("retry_me", "{}");
        TestSupport.waitFor("stored", () -> EventDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).count() > 0);

        sendNow();
        TestSupport.waitFor("failure counted", () -> store.getInt("__requestsum_yf") == 2);
        String batch = store.getString("data_cache_yf");
        assertNotNull(batch);

        AppInfo.logUrl = tracker;
        sendNow();
        TestSupport.waitFor("acknowledged", () -> store.getString("data_cache_yf") == null);
        // The kept batch string starts with its hash, up to the first #, and that hash is what is
        // stored as acknowledged.
        assertEquals(batch.split("#")[0], store.getString("__sucessMd_yf"));
        assertEquals(0, store.getInt("__requestsum_yf"));
        assertNotNull(TestSupport.uploaded("__event_name", "retry_me"));

        // a kept batch whose hash the tracker already acknowledged is dropped, not sent
        store.putString("data_cache_yf", batch);
        store.putInt("__requestsum_yf", 2);
        sendNow();
        TestSupport.waitFor("dropped", () -> store.getString("data_cache_yf") == null);
        // The count stays at the seeded 2 instead of returning to 0 as after a successful send.
        assertEquals(2, store.getInt("__requestsum_yf"));
        assertNull(store.getString("data_cache_yf"));
    }
}
