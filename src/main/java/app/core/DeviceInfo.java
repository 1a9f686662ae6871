/*
 * Static helpers that read app, screen, locale and device facts through Android APIs. Several of
 * them catch lookup failures or blank values and return a fallback ("", false, null, zeros or
 * "UNKNOWN") instead of throwing.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

import app.log.Logger;

public abstract class DeviceInfo {
    /**
     * Returns the versionName of this app's own package, or "" when the lookup throws.
     */
    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns false for an empty key, missing meta-data or any lookup error; Bundle.getBoolean
     * also gives false for an absent key.
     */
    public static Boolean getMetaBoolean(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        Boolean value = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                value = appInfo.metaData.getBoolean(key);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return value;
    }

    /**
     * Returns {width, height} for the ROTATION_0 orientation; at 90 or 270 degrees, the values
     * from getRealSize are swapped back. Example: a 1080×2400 phone at ROTATION_90 reports
     * 2400×1080, and this returns {1080, 2400}. If the display calls throw, it falls back to
     * DisplayMetrics without rotation handling, and it returns {0, 0} when there are no resources.
     */
    public static int[] getScreenSize(Context context) {
        final int[] size = new int[2];
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            Point point = new Point();
            display.getRealSize(point);
            int width = point.x;
            int height = point.y;
            size[0] = pickWidth(rotation, width, height);
            size[1] = pickHeight(rotation, width, height);
        } catch (Exception ignore) {
            if (context.getResources() != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                size[0] = dm.widthPixels;
                size[1] = dm.heightPixels;
            }
        }
        return size;
    }

    private static int pickHeight(int rotation, int width, int height) {
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return height;
        }
        return width;
    }

    private static int pickWidth(int rotation, int width, int height) {
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            return width;
        }
        return height;
    }

    /**
     * Reads the first preferred locale on API 24 and later, else the default locale. Chinese with
     * the Traditional script maps to "tw" and with the Simplified script to "zh"; Chinese with no
     * script subtag falls through and returns its language code.
     */
    @SuppressWarnings("deprecation")
    public static String getLanguage() {
        Locale localeCompat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeCompat = LocaleList.getDefault().get(0);
        } else {
            localeCompat = Locale.getDefault();
        }
        String language = localeCompat.getLanguage();
        if (language.contains("zh") && localeCompat.getScript().contains("Hant")) {
            return "tw";
        }
        if (language.contains("zh") && localeCompat.getScript().contains("Hans")) {
            return "zh";
        }
        return language;
    }

    /**
     * A blank model becomes "UNKNOWN" and any other value is trimmed; the manufacturer and OS
     * release getters follow the same rule.
     */
    public static String getModel() {
        String model = Build.MODEL;
        if (StringUtils.isBlank(model)) {
            return "UNKNOWN";
        }
        return model.trim();
    }

    public static String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        if (StringUtils.isBlank(manufacturer)) {
            return "UNKNOWN";
        }
        return manufacturer.trim();
    }

    public static String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        if (StringUtils.isBlank(release)) {
            return "UNKNOWN";
        }
        return release.trim();
    }

    public static boolean isLargeScreen(Context context) {
        // Keeps only the screen-size bits of screenLayout, so LARGE and the higher XLARGE value
        // both pass.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns null for an empty key, missing meta-data, a lookup error, or a key that is absent or
     * not a string.
     */
    public static String getMetaString(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                value = appInfo.metaData.getString(key);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return value;
    }

    /**
     * Returns true only when the Secure setting "bluetooth_name" exactly equals the fixed
     * test-device name; a null context, a read failure or any other name gives false.
     */
    public static boolean isTestDevice(final Context context) {
        Logger.debug("[isTestDeviceDebugModle] start check device modle");
        if (context == null) return false;
        boolean deviceDebugOpen = false;
        try {
            String deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            Logger.debug("[isTestDeviceDebugModle] Device has open name: " + deviceName);
            deviceDebugOpen = "examplevendor_Android_Test_Device".equals(deviceName);
        } catch (Exception err) {
            Logger.debug("deviceName not name");
        }
        Logger.debug("[isTestDeviceDebugModle] Device has open debugModle: " + deviceDebugOpen);
        return deviceDebugOpen;
    }

}
