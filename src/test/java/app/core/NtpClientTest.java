/*
 * Runs NtpClient against a real time server, so it needs network access; a good request gives an
 * offset under 500 ms, and a failed one returns false and keeps the last offset.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NtpClientTest {

    @Test
    public void offsetFromAServerOnTheSameClockIsNearZero() {
        NtpClient client = new NtpClient();
        assertTrue(client.requestTime("time.google.com", 3000));
        assertTrue(Math.abs(client.getOffset()) < 500);
        long offset = client.getOffset();
        // The .invalid top-level domain is reserved and never resolves, so this request fails.
        assertFalse(client.requestTime("no-such-host.invalid", 500));
        assertEquals(offset, client.getOffset());
    }
}
