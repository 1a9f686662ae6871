package org.cocos2dx.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PSDevice {
    static Cocos2dxActivity mContext;
    static TelephonyManager mTelephonyManager;

    /**
     * Must run before getOpenUDID. Until then the telephony ID is skipped and only the Wi-Fi MAC
     * is tried.
     */
    public static void init(Cocos2dxActivity activity) {
        mContext = activity;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns null when init has not run, Wi-Fi reports no connection info, or the platform hides
     * the MAC behind its fixed placeholder (Android 6 and later).
     */
    private static String getMacAddress() {
        if (null == mContext) {
            return null;
        }
        WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String mac = info.getMacAddress();
        return "02:00:00:00:00:00".equals(mac) ? null : mac;
    }

    /**
     * Never returns null. Tries the telephony ID, then the Wi-Fi MAC, and finally returns "".
     */
    public static String getOpenUDID() {
        /*
         * Returns the unique device ID, for example, the IMEI for GSM and the
         * MEID or ESN for CDMA phones. Return null if device ID is not
         * available.
         */
        String szImei = null;
        try {
            szImei = mTelephonyManager != null ? mTelephonyManager.getDeviceId() : null;
        } catch (SecurityException e) {
            // Android 10 and later refuse the device ID to ordinary apps.
        }
        if (null == szImei) {
            szImei = getMacAddress();
        }
        return null == szImei ? "" : szImei;
    }
}
