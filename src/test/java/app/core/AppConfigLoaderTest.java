/*
 * Tests AppConfigLoader's parsing of filter rules and how fetchConfig applies a fetched config to
 * AppInfo and AppConfig. The config test sets up CounterHolder and DbCache first and waits until
 * __enable_config is stored before checking the results.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.AppConfig;
import analytics.AppInfo;
import analytics.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppConfigLoaderTest {

    @Test
    public void filterRulesParse() {
        // Only keys mapped to non-empty arrays survive: a keeps its list and b's empty array is
        // dropped; a string value, empty input and null each give an empty map.
        Map rules = AppConfigLoader.parseFilterRules("{\"a\":[\"1\",\"2\"],\"b\":[]}");
        assertEquals(Arrays.asList("1", "2"), rules.get("a"));
        assertEquals(1, rules.size());
        assertTrue(AppConfigLoader.parseFilterRules("{\"a\":\"1\"}").isEmpty());
        assertTrue(AppConfigLoader.parseFilterRules("").isEmpty());
        assertTrue(AppConfigLoader.parseFilterRules(null).isEmpty());
    }

    @Test
    public void nonPositiveGapAndAmountFallBackToDefaults() {
        CounterHolder.init(RuntimeEnvironment.getApplication());
        DbCache.getInstance(RuntimeEnvironment.getApplication());
        // Set to 7 beforehand, so reading 25 and 50 afterwards shows fetchConfig replaced both
        // values.
        AppInfo.encodeGap = 7;
        AppInfo.encodeMount = 7;
        AppConfigLoader.fetchConfig("cfgzero0001");
        TestSupport.waitFor("config", () -> CounterHolder.getCounterStore().getString("__enable_config") != null);
        assertEquals(25, AppInfo.encodeGap);
        assertEquals(50, AppInfo.encodeMount);
        assertEquals(Arrays.asList("a", "b"), AppConfig.getInstance("cfgzero0001").disabledEvents);
    }
}
