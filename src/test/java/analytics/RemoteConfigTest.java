/*
 * Starts the app and waits until the fetched strategy is stored under "__enable_config". It checks
 * that the strategy set the encode gap and mount, the stored gap, the disabled events, and the
 * remove and pass rules. A fresh AppConfig built afterwards must read all of them back from the
 * store.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CounterHolder;

/** A8: the strategy for the app id is fetched, applied, and kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void strategyIsAppliedAndKept() throws Exception {
        TestSupport.startApp();
        TestSupport.waitFor("config", () -> CounterHolder.getCounterStore().getString("__enable_config") != null);
        AppConfig config = AppConfig.getInstance("vfruitlink01");
        assertEquals(30, AppInfo.encodeGap);
        assertEquals(40, AppInfo.encodeMount);
        assertEquals(30, CounterHolder.getCounterStore().getInt("__gap_v"));
        assertEquals(Arrays.asList("banned"), config.disabledEvents);
        assertEquals(Arrays.asList("spam"), config.removeRules.get("__event_name"));
        assertEquals(Arrays.asList("easy", "hard"), config.passRules.get("mode"));

        // the next start reads the kept strategy
        AppInfo.encodeGap = 1;
        AppConfig next = new AppConfig("vfruitlink01");
        assertEquals(30, AppInfo.encodeGap);
        assertEquals(1, next.enabled);
        assertTrue(next.disabledEvents.contains("banned"));
        // The stored strategy also holds a remove rule for "world", which is checked only on the
        // config read back.
        assertEquals(Arrays.asList("9"), next.removeRules.get("world"));
    }
}
