/*
 * Sets super properties four times and checks the merged result on two events. Later sets override
 * earlier keys, and a set containing a blank key leaves vip unchanged and adds no blank key.
 * Setting a null value leaves the earlier value in place, and an event's own props win over super
 * properties.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A4: super properties merge into every later event; invalid ones are ignored. */
@RunWith(RobolectricTestRunner.class)
public class SuperPropertiesTest {

    @Test
    public void validPropsMergeAndInvalidOnesAreIgnored() throws Exception {
        TestSupport.startApp();
        DataAgent.setSuperProperties(new JSONObject("{\"vip\":1,\"world\":\"a\"}"));
        DataAgent.setSuperProperties(new JSONObject("{\"world\":\"b\"}"));
        // Because of the blank key, vip must stay 1 and no " " key may appear.
        DataAgent.setSuperProperties(new JSONObject("{\"vip\":2,\" \":1}"));
        DataAgent.setSuperProperties(new JSONObject().put("vip", JSONObject.NULL));
        DataAgent.track("tap", "{\"world\":\"c\"}");
        DataAgent.track("swipe", null);

        JSONObject tap = TestSupport.record("__event_name", "tap").getJSONObject("props");
        assertEquals(1, tap.getInt("vip"));
        // The event's own world "c" wins over the super property "b".
        assertEquals("c", tap.getString("world"));
        JSONObject swipe = TestSupport.record("__event_name", "swipe").getJSONObject("props");
        assertEquals("b", swipe.getString("world"));
        assertFalse(swipe.has(" "));
    }
}
