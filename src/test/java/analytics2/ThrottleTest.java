/*
 * Checks the two 2 s throttles by counting log lines captured by ShadowLog, so the test depends on
 * the log messages exactly as they are written.
 */
package analytics2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import analytics.DataAgent;
import analytics.TestSupport;

/** flush sends at most once in 2 s; sendData drops attempts within 2 s of the last. */
@RunWith(RobolectricTestRunner.class)
public class ThrottleTest {

    static long count(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void flushAndSendDataAreThrottled() throws Exception {
        TestSupport.startApp();
        // Waits out any 2 s window left from startup so the first flush is not dropped.
        Thread.sleep(2100);
        ShadowLog.clear();
        DataAgent.flush();
        DataAgent.flush();
        TestSupport.waitFor("flush", () -> count("sendData type is flush") == 1);
        // Waiting 1.5 s more shows the second flush was dropped, not just delayed.
        Thread.sleep(1500);
        assertEquals(1, count("sendData type is flush"));

        Thread.sleep(2100);
        // The type 2 call comes within 2 s of this one and is logged as dropped.
        EventReporter.getInstance().sendData(3);
        EventReporter.getInstance().sendData(2);
        assertEquals(1, count("two seconds dones't sendData type:2"));
    }
}
