/*
 * Exercises EventDatabase on its own: getInstance and open share one instance, readEvents hands
 * out the oldest rows as a JSON array of at most AppInfo.maxBatch entries and removes them, a
 * keyed slot table keeps the last value written per key, and deleteOlderThan drops rows stored
 * before a given time.
 */
package analytics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    @Test
    public void batchesTakeTheOldestRowsSlotsAndCleanUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventDatabase db = EventDatabase.getInstance(app);
        assertSame(db, EventDatabase.open(app));
        assertTrue(db.isAvailable(app));
        // An empty table gives an empty string rather than an empty JSON array.
        assertEquals("", db.readEvents());

        for (int i = 1; i <= 3; i++) {
            db.insertEvent("event", new JSONObject().put("n", i));
        }
        // With maxBatch 2 and 3 rows, the first read takes n 1 and 2 and leaves one row; the
        // second takes n 3 and leaves none.
        AppInfo.maxBatch = 2;
        JSONArray first = new JSONArray(db.readEvents());
        assertEquals(2, first.length());
        assertEquals(1, first.getJSONObject(0).getInt("n"));
        assertEquals(2, first.getJSONObject(1).getInt("n"));
        assertEquals(1, db.count());
        assertEquals(3, new JSONArray(db.readEvents()).getJSONObject(0).getInt("n"));
        assertEquals(0, db.count());

        assertNull(db.read(1));
        db.write(1, "a");
        // A second write to slot 1 replaces a, so read(1) gives b.
        db.write(1, "b");
        db.write(2, "c");
        assertEquals("b", db.read(1));
        assertEquals("c", db.read(2));

        db.insertEvent("user", new JSONObject());
        // A cutoff one minute in the past keeps the fresh row; one minute in the future removes
        // it.
        db.deleteOlderThan(System.currentTimeMillis() - 60000);
        assertEquals(1, db.count());
        db.deleteOlderThan(System.currentTimeMillis() + 60000);
        assertEquals(0, db.count());
    }
}
