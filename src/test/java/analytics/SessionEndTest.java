package analytics;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A12: the app end event when the last activity stops, and on onAppExit before its callback. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    @Test
    public void appEndIsTrackedOnStopAndBeforeTheExitCallback() throws Exception {
        // Pausing and stopping the only activity must store an eas_app_end event with __play_time.
        TestSupport.startApp().pause().stop();
        assertTrue(TestSupport.record("__event_name", "eas_app_end").getJSONObject("props").has("__play_time"));

        CompletableFuture<Boolean> endStoredFirst = new CompletableFuture<>();
        long before = System.currentTimeMillis();
        // The callback counts end events at the moment it runs, so a count of 2 proves that
        // onAppExit stored its end event before calling back.
        DataAgent.onAppExit(() -> endStoredFirst.complete(TestSupport.findAll("__event_name", "eas_app_end") == 2));
        assertTrue(endStoredFirst.get(10, TimeUnit.SECONDS));
        // The callback must come no sooner than a second after onAppExit was called.
        assertTrue(System.currentTimeMillis() - before >= 1000);
    }
}
