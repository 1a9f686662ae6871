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
     * Returns null when init has not run or Wi-Fi reports no connection info.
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
        return info.getMacAddress();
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
        String szImei = mTelephonyManager != null ? mTelephonyManager.getDeviceId() : null;
        if (null == szImei) {
            szImei = getMacAddress();
        }
        return null == szImei ? "" : szImei;
    }
}
