/*
 * Checks fid fetching against the running SDK. Once the app is online, a fid is stored under
 * "__fid_vfruitlink01" and matches the app config. A second request while one is in flight fails
 * at once. With an empty device id, a request fails after one retry.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CounterHolder;
import app.core.FidFetcher;

/** A9: a signed request gets the fid; FidFetcher's in-flight guard, single retry and refused sign. */
@RunWith(RobolectricTestRunner.class)
public class FidTest {

    static CompletableFuture<String> request() {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Each outcome becomes a tagged string, so one future carries either callback's result.
        FidFetcher.requestFid("vfruitlink01", "test", new FidFetcher.FidCallback() {
            public void onFid(String fid) {
                result.complete("fid:" + fid);
            }

            public void onFidError(String errorMsg) {
                result.complete("error:" + errorMsg);
            }
        });
        return result;
    }

    @Test
    public void signedRequestGetsTheFidAndARefusedSignIsRetriedOnce() throws Exception {
        TestSupport.startOnline();
        TestSupport.waitFor("fid", () -> CounterHolder.getCounterStore().getString("__fid_vfruitlink01") != null);
        String fid = CounterHolder.getCounterStore().getString("__fid_vfruitlink01");
        assertEquals(fid, AppConfig.getInstance("vfruitlink01").fid);

        TestSupport.fidIdle();
        CompletableFuture<String> first = request();
        // The first request is still in flight, so this one must fail quickly with the in-flight
        // error while the first still delivers the stored fid.
        assertTrue(request().get(5, TimeUnit.SECONDS).startsWith("error:fid request dumpty"));
        assertEquals("fid:" + fid, first.get(20, TimeUnit.SECONDS));
        // Waiting until the flag is clear keeps the next request from failing merely for being in
        // flight.
        TestSupport.fidIdle();

        // without a device id the tracker refuses the sign: one retry, then the error
        String did = AppInfo.getInstance().deviceId;
        // With an empty device id the sign is refused, and the expected message shows that a
        // second attempt ran before the error.
        AppInfo.getInstance().deviceId = "";
        assertTrue(request().get(20, TimeUnit.SECONDS).startsWith("error:two fid http request onError"));
        // Restoring the id shows that a failed fetch leaves later requests working.
        AppInfo.getInstance().deviceId = did;
        assertEquals("fid:" + fid, request().get(20, TimeUnit.SECONDS));
    }
}
