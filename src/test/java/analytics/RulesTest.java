/*
 * Seeds a stored strategy before start. Its remove rules drop events with world 9 or named spam,
 * and its pass rules allow mode only as easy or hard. The test then tracks five events and checks
 * which of them were stored.
 */
package analytics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remove and pass rules of the kept strategy decide which events are stored. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void removeRulesDropAndPassRulesKeepOnlyListedValues() throws Exception {
        // The rules are JSON strings nested inside the JSON value, which is why the escaping is
        // doubled.
        RuntimeEnvironment.getApplication().getSharedPreferences("eas_counter_store", 0).edit()
                .putString("__enable_config", "{\"strategy\":{"
                        + "\"removeRules\":\"{\\\"world\\\":[\\\"9\\\"],\\\"__event_name\\\":[\\\"spam\\\"]}\","
                        + "\"passRules\":\"{\\\"mode\\\":[\\\"easy\\\",\\\"hard\\\"]}\"}}").commit();
        TestSupport.startApp();
        DataAgent.track("spam", "{}");
        DataAgent.track("w9", "{\"world\":9}");
        DataAgent.track("cheat", "{\"mode\":\"god\"}");
        // w8 has no mode and is kept, so a pass rule applies only to events that carry its key.
        DataAgent.track("w8", "{\"world\":8}");
        DataAgent.track("hard", "{\"mode\":\"hard\"}");

        // The two kept events are awaited first, and the sleep gives any wrongly stored event time
        // to appear before the absence checks.
        TestSupport.record("__event_name", "w8");
        TestSupport.record("__event_name", "hard");
        Thread.sleep(500);
        assertNull(TestSupport.find("__event_name", "spam"));
        assertNull(TestSupport.find("__event_name", "w9"));
        assertNull(TestSupport.find("__event_name", "cheat"));
        assertNotNull(TestSupport.find("__event_name", "hard"));
    }
}
