/*
 * Gathers device, app and locale facts into a lazily created singleton, and holds process-wide
 * static settings shared with AppConfig, which overwrites encodeGap and encodeMount. init reads
 * its values from the Android Context, DeviceInfo and ServerTime. It picks the geo country from up
 * to three stored keys and migrates lifetime session counters into per-app keys. Last, it records
 * the SDK version in the store if none is there. Instance fields keep their empty defaults until
 * init runs.
 */
package analytics;

import android.content.Context;

import java.util.List;

import app.core.CounterHolder;
import app.core.DeviceInfo;
import app.core.ServerTime;
import app.core.StringUtils;

public class AppInfo {
    private static AppInfo instance;

    public String appKey;
    public int platform = 1;
    public String osVersion = "";
    public String appVersion = "";
    public String packageName = "";
    public String deviceId = "";
    public String brand = "";

    public String deviceModel = "";
    public String deviceType = "";
    public String screenHeight = "";
    public String screenWidth = "";
    public String language = "";
    public String sdkVersion = "";

    public String geoCountry = "";
    public String storeChannel = "";
    public boolean inland = false;
    public List testDeviceIds = null;
    public String timeZone = "";

    // 设定与服务器会话时间。操作时间
    public static long sessionTimeout = 30L * 24 * 3600 * 1000;

    // session时间戳
    public static long lastSessionTime = 0;

    // session number
    public static int counter = 0;

    public static int maxBatch = 10000;
    public static boolean cacheDisabled = false;
    public static int encodeGap = 25;

    public int environment = 1;

    public static int encodeMount = 50;

    /**
     * Each endpoint defaults to the first entry of its list in ServerUrls.
     */
    public static String logUrl = ServerUrls.logUrlsCom[0];
    public static String logUrlCn = ServerUrls.logUrlsCn[0];
    public static String reportUrl = ServerUrls.reportUrlsV2[0];

    private AppInfo() {}

    public static AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public void init(Context context) {
        this.osVersion = DeviceInfo.getOsVersion();
        this.appVersion = DeviceInfo.getAppVersion(context);
        this.sdkVersion = "5.0.55";

        this.packageName = context.getPackageName();
        this.brand = DeviceInfo.getManufacturer();
        this.deviceModel = DeviceInfo.getModel();
        this.language = DeviceInfo.getLanguage();
        this.timeZone = ServerTime.getTimezoneOffset();
        this.deviceType = DeviceInfo.isLargeScreen(context) ? "pad" : "phone";
        // A channel set before init is kept; the manifest metadata is read only when the channel
        // is blank.
        if (StringUtils.isBlank(storeChannel)) {
            storeChannel = DeviceInfo.getMetaString(context, "APP_STORE");
        }

        // init only ever sets inland to true and never resets it to false.
        if(DeviceInfo.getMetaBoolean(context,"APP_INLAND")){
            inland = true;
        }
        
        int[] screenSize = DeviceInfo.getScreenSize(context);
        this.screenWidth = String.valueOf(screenSize[0]);
        this.screenHeight = String.valueOf(screenSize[1]);

        // Test devices report environment 0; all others report 1.
        this.environment = DeviceInfo.isTestDevice(context) ? 0 : 1;

        //地理位置
        this.geoCountry = CounterHolder.getCounterStore().getString("geo_cty");

        // The underscore-prefixed key is only a fallback when "geo_cty" is blank, and the stored
        // region below can still replace either value.
        if(StringUtils.isBlank(this.geoCountry)) {
            this.geoCountry = CounterHolder.getCounterStore().getString("_geo_cty");
        }

        // The region last fetched by RegionFetcher wins when one is stored.
        String storedRegion = CounterHolder.getCounterStore().getString("__reg_reo_count");
        if (StringUtils.isNotBlank(storedRegion)) {
            this.geoCountry = storedRegion;
        }



        this.encodeGap = CounterHolder.getCounterStore().getInt("__gap_v", 25);

        String namespace = "user_";
        String sessionIdKey = namespace + "_lifetime_session_id" + appKey;
        long uses = CounterHolder.getCounterStore().getLong(sessionIdKey, 0);
        // A nonzero per-app counter is never replaced. The old count is copied only when it is
        // positive, so a fresh install keeps 0.
        if (uses == 0) {
            long oldCounts = CounterHolder.getCounterStore().getLong("__lifetime_session_id", 0);
            if (oldCounts > 0) {
                CounterHolder.getCounterStore().putLong(sessionIdKey, oldCounts);
            }
        }

        namespace = "event_";
        sessionIdKey = namespace + "_lifetime_session_id" + appKey;
        uses = CounterHolder.getCounterStore().getLong(sessionIdKey, 0);
        if (uses == 0) {
            long oldCounts = CounterHolder.getCounterStore().getLong("user_lifetime_session_id", 0);
            if (oldCounts > 0) {
                CounterHolder.getCounterStore().putLong(sessionIdKey, oldCounts);
            }
        }

        // 分析代码版本号
        String storedSdkVersion = CounterHolder.getCounterStore().getString("eas_sdk_version");
        // Only the first SDK version seen is stored; later runs leave it unchanged.
        if(StringUtils.isBlank(storedSdkVersion)){
            CounterHolder.getCounterStore().putString("eas_sdk_version", sdkVersion);
        }
    }
}
