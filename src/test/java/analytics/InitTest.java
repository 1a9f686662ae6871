/*
 * Starts the launcher twice. The first start has the "EAS_APP_ID" meta-data removed from the
 * installed package and must log the refusal and leave the reporter uninitialised. The second has
 * the id restored and must start the SDK with that app id, the googleplay channel, a language from
 * the default locale, a 32-character device id and a stored launch event. Last, the test checks
 * that the "eventName is NULL" log line follows setLogEnabled.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import analytics2.EventDatabase;
import analytics2.EventReporter;
import com.vellano.fruitlink.AppActivity;

/** A1: the launcher starts the SDK from the manifest's app id. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void blankAppIdIsRefusedThenManifestIdStartsTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        String appId = info.applicationInfo.metaData.getString("EAS_APP_ID");
        info.applicationInfo.metaData.remove("EAS_APP_ID");
        // Reinstalling the edited PackageInfo through the shadow package manager makes the
        // meta-data change visible to the next start.
        shadowOf(pm).installPackage(info);

        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(TestSupport.logged("analytics: appId is NULL"));
        assertFalse(EventReporter.getInstance().isInitialized());

        info.applicationInfo.metaData.putString("EAS_APP_ID", appId);
        shadowOf(pm).installPackage(info);
        // Clearing the log makes the later log checks see only lines from the second start.
        ShadowLog.clear();
        // A zh-Hant-TW default locale must yield the language code "tw".
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        Robolectric.buildActivity(AppActivity.class).setup();

        assertTrue(TestSupport.logged("analytics started"));
        assertEquals(appId, AppInfo.getInstance().appKey);
        assertEquals("googleplay", AppInfo.getInstance().storeChannel);
        assertEquals("tw", AppInfo.getInstance().language);
        assertTrue(EventReporter.getInstance().isInitialized());
        assertTrue(AppInfo.getInstance().deviceId.length() == 32);
        // the launch event reaches the store
        EventDatabase db = EventDatabase.getInstance(app);
        TestSupport.waitFor("launch event", () -> db.count() > 0);
        assertTrue(db.readEvents().contains("\"__event_name\":\"launch\""));

        // With logging off, the empty event name must leave no log line, and with logging on the
        // same call logs it, so the check tests the switch rather than the event.
        DataAgent.setLogEnabled(false);
        DataAgent.track("", null);
        assertFalse(TestSupport.logged("eventName is NULL"));
        DataAgent.setLogEnabled(true);
        DataAgent.track("", null);
        assertTrue(TestSupport.logged("eventName is NULL"));
    }
}
