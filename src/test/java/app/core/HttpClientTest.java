/*
 * Checks which endpoint HttpClient builds for each request type as AppInfo's inland flag and
 * environment change. The instance fields are set directly and carry over from one assertion to
 * the next, so their order matters.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void urlsFollowRegionAndTestMode() {
        AppInfo info = AppInfo.getInstance();
        info.appKey = "key1234567";
        // Data URLs end in appKey, while the config URL ends in the second argument.
        assertEquals("https://e5log1.tracker.example/track/app/key1234567", HttpClient.getUrlForAppidCom("V5DATA", "x"));
        assertEquals("https://e3log1.tracker.example/track/v2/key1234567", HttpClient.getUrlForAppidCom("V3DATA", "x"));
        assertEquals("https://epcfg.analytics-global.example/sapi/v5/config/x", HttpClient.getUrlForAppidCom("CONFIG", "x"));
        assertEquals("https://spatial.analytics-global.example/egs", HttpClient.getUrl("REG"));

        info.inland = true;
        assertEquals("https://e5log1.tracker-cn.example/track/app/key1234567", HttpClient.getUrlForAppidCom("V5DATA", "x"));
        assertEquals("https://epcfg.analytics-cn.example/sapi/v5/1/x", HttpClient.getUrlForAppidCom("FID", "x"));
        assertEquals("https://spatial.analytics-cn.example/egs", HttpClient.getUrl("REG"));
        // Environment 0 switches the data paths to track/test and the hosts to the analytics
        // domains; V3DATA stays on the global host even with inland set.
        info.environment = 0;
        assertEquals("https://e5log1.analytics-cn.example/track/test/key1234567", HttpClient.getUrlForAppidCom("V5DATA", "x"));
        assertEquals("https://e3log1.analytics-global.example/track/test/key1234567", HttpClient.getUrlForAppidCom("V3DATA", "x"));

        info.inland = false;
        assertEquals("https://e5log1.analytics-global.example/track/test/key1234567", HttpClient.getUrlForAppidCom("V5DATA", "x"));
        // An unknown request type gives null.
        assertEquals(null, HttpClient.getUrlForAppidCom("OTHER", "x"));
    }
}
