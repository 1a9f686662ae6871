/*
 * Starts online and waits for the first fid, then logs in twice. A bid of "abc" must not be
 * stored. "player-001" must be stored, reported as a userlogin event and as a user_set record
 * carrying __bid, and followed by a fid other than the first.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CounterHolder;

/** A5: login stores the bid, gets the fid for it, then reports the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginWithANewBidGetsANewFidAndIsReported() throws Exception {
        TestSupport.startOnline();
        TestSupport.waitFor("first fid", () -> CounterHolder.getCounterStore().getString("__fid_vfruitlink01") != null);
        String firstFid = CounterHolder.getCounterStore().getString("__fid_vfruitlink01");
        // Waiting for the first fetch to end keeps the login's fetch from being refused as in
        // flight.
        TestSupport.fidIdle();

        DataAgent.login("abc", null);
        // The bid key must still be absent after the "abc" login.
        assertNull(CounterHolder.getCounterStore().getString("__bid_vfruitlink01"));
        DataAgent.login("player-001", null);
        assertEquals("player-001", CounterHolder.getCounterStore().getString("__bid_vfruitlink01"));

        TestSupport.uploaded("__event_name", "userlogin");
        assertEquals("player-001", TestSupport.uploaded("__data_type", "user_set").getJSONObject("props").getString("__bid"));
        // The stored fid must now differ from the one fetched before login.
        assertNotEquals(firstFid, CounterHolder.getCounterStore().getString("__fid_vfruitlink01"));
    }
}
