/*
 * Writes a unique line into the old cache file "eas_event_cache" and starts the app online. It
 * then waits until that exact line appears in the V3 file under the "stubs.received" directory.
 * Afterwards the cache must be empty and the "data_cache" counter must be cleared.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A7: data left by the older SDK goes to the V3 endpoint, once. */
@RunWith(RobolectricTestRunner.class)
public class LegacyUploadTest {

    @Test
    public void olderSdkCacheIsSentToV3() throws Exception {
        File legacy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eas_event_cache");
        // The nanoTime prefix makes the line unique, so data from an earlier run can't satisfy the
        // wait.
        String data = "legacy-" + System.nanoTime() + "|{\"e\":\"old_level\"}";
        Files.writeString(legacy.toPath(), data);
        TestSupport.startOnline();

        Path v3 = Path.of(System.getProperty("stubs.received"), "v3-vfruitlink01.txt");
        TestSupport.waitFor("V3 upload", () -> {
            try {
                return Files.exists(v3) && Files.readAllLines(v3).contains(data);
            } catch (Exception e) {
                return false;
            }
        });
        // The cache file is emptied rather than deleted, and an empty cache has nothing left to
        // send again.
        assertEquals(0, legacy.length());
        TestSupport.waitFor("V3 acknowledged", () -> app.core.CounterHolder.getCounterStore().getString("data_cache") == null);
    }
}
