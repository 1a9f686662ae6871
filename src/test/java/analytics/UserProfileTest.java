/*
 * Checks that userSet and userSetOnce after startup are stored as records with __data_type
 * user_set and user_setonce, carrying the app id and device id just as events do.
 */
package analytics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A3: user profile records. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void userSetAndSetOnceAreStoredAsUserRecords() throws Exception {
        TestSupport.startApp();
        DataAgent.userSet("{\"Nick\":\"kiwi\"}");
        DataAgent.userSetOnce("{\"first_level\":2}");

        JSONObject set = TestSupport.record("__data_type", "user_set");
        // Nick was sent with a capital letter and is read back as nick, the same lower-casing that
        // event properties get.
        assertEquals("kiwi", set.getJSONObject("props").getString("nick"));
        assertEquals("vfruitlink01", set.getString("__appid"));
        assertEquals(AppInfo.getInstance().deviceId, set.getString("__did"));
        JSONObject once = TestSupport.record("__data_type", "user_setonce");
        assertEquals(2, once.getJSONObject("props").getInt("first_level"));
    }
}
