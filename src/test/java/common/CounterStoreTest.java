/*
 * Checks CounterStore under Robolectric. Absent keys give null, 0 or the caller's default. Values
 * written through one instance are read back, and removed, through a second instance created on
 * the same Application.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterStoreTest {

    @Test
    public void absentKeysGiveDefaultsAndValuesPersist() {
        Application app = RuntimeEnvironment.getApplication();
        CounterStore store = CounterStore.create(app);
        assertNull(store.getString("s"));
        assertEquals(0, store.getInt("i"));
        // Defaults passed by the caller are returned as given when the key is absent.
        assertEquals(7, store.getInt("i", 7));
        assertEquals(9L, store.getLong("l", 9L));

        store.putString("s", "v");
        store.putInt("i", 3);
        // 1L << 40 = 1099511627776, which is beyond the int range, so the round trip shows longs
        // keep their full width.
        store.putLong("l", 1L << 40);
        store.putBoolean("b", true);
        CounterStore again = CounterStore.create(app);
        assertEquals("v", again.getString("s"));
        assertEquals(3, again.getInt("i"));
        assertEquals(1L << 40, again.getLong("l", 0));
        assertTrue(again.contains("b"));
        again.remove("b");
        // The removal made through again is visible through store.
        assertFalse(store.contains("b"));
    }
}
