/*
 * Shows that DataAgent.getInstance has no agent for a second app id before start, and after start
 * returns the same agent each time with its own AppConfig. A disabled event in that config drops
 * only that agent's events. Records carry their own agent's __appid, and the second agent numbers
 * its own sessions.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A14: an agent for another app id, with its own config and stores. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppIdsTest {

    @Test
    public void otherAppIdGetsItsOwnAgent() throws Exception {
        assertNull(DataAgent.getInstance("partner0042"));
        TestSupport.startApp();
        DataAgent other = DataAgent.getInstance("partner0042");
        assertSame(other, DataAgent.getInstance("partner0042"));
        assertNotSame(AppConfig.getInstance("vfruitlink01"), AppConfig.getInstance("partner0042"));
        // Disabling "ping" only in the partner's config means the partner's ping is dropped while
        // the main agent's ping is stored.
        AppConfig.getInstance("partner0042").disabledEvents = java.util.Arrays.asList("ping");

        other.trackEventJson("ping", "{}");
        other.trackEventJson("pong", "{\"n\":1}");
        DataAgent.track("ping", "{}");

        JSONObject pong = TestSupport.record("__event_name", "pong");
        assertEquals("partner0042", pong.getString("__appid"));
        assertEquals("vfruitlink01", TestSupport.record("__event_name", "ping").getString("__appid"));
        // The partner agent's first session is numbered 1.
        assertEquals(1, pong.getInt("__session_id"));
    }
}
