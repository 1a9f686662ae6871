/*
 * Tracks whether the device has a usable network and reports its kind as "wifi", "2g", "3g", "4g",
 * "5g" or an empty string. init stores the Context and registers a ConnectivityManager callback;
 * that callback clears the cached type and, when connectivity turns on, starts the server time
 * sync. getNetworkType keeps its answer in networkType until the callback clears it, and each
 * lookup first goes through checkPermission, whose granted permissions are cached in a
 * synchronized set. The API level decides whether NetworkCapabilities or the older NetworkInfo
 * calls are used.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.log.Logger;

public class NetworkHelper {
    private static NetworkHelper instance;
    /**
     * Holds only permissions found granted, or assumed granted when the check cannot run; denied
     * permissions are never stored, so they are checked again on each call.
     */
    private final Set permissionCache = Collections.synchronizedSet(new HashSet());
    private Context context;
    private String networkType;
    private NetworkChangeCallback networkCallback;
    /**
     * Last known availability as seen by the callback; used so startTimeSync runs only when it
     * changes from false to true.
     */
    private boolean connected = false;

    private NetworkHelper() {
    }

    public static NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    /**
     * From Android M the active network counts only if its capabilities pass hasInternetTransport;
     * earlier versions use the NetworkInfo connected flag. A null manager means no network.
     */
    private boolean hasActiveNetwork(ConnectivityManager cm) {
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                return capabilities != null && hasInternetTransport(capabilities);
            }
            return false;
        }
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * cm must be non-null. Before M, a Wi-Fi network that is still connecting already counts as
     * connected.
     */
    private boolean isWifiConnected(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
            return false;
        }
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Reads the numeric data network type from TelephonyManager and maps it to a generation label.
     * On Android R and later, getDataNetworkType is used only with READ_PHONE_STATE or carrier
     * privileges; otherwise getNetworkType is tried, and any exception it throws is logged,
     * leaving the type unknown.
     */
    private String getMobileNetworkType(TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        // Stays NETWORK_TYPE_UNKNOWN whenever no manager or permission yields a type.
        int dataNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && (checkPermission("android.permission.READ_PHONE_STATE") || telephonyManager.hasCarrierPrivileges())) {
                dataNetworkType = telephonyManager.getDataNetworkType();
            } else {
                try {
                    dataNetworkType = telephonyManager.getNetworkType();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        }
        // An unknown type on R and later returns "" at once; on older versions the active
        // NetworkInfo subtype is tried as a fallback.
        if (dataNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug("在 Android 11 平台上，没有 READ_PHONE_STATE 权限时:" + dataNetworkType);
                }
                return "";
            } else if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    dataNetworkType = activeNetworkInfo.getSubtype();
                }
            }
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("当前获取到的网络状态值:" + dataNetworkType);
        }
        // Groups the numeric type constants into generation labels; any value not listed,
        // including unknown, yields "".
        switch (dataNetworkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return "2g";
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return "3g";
            case 13:
            case 18:
            case 19:
                return "4g";
            case 20:
                return "5g";
            default:
                return "";
        }
    }

    public static void startTimeSync() {
        ServerTime.getInstance().startSync();
    }

    /**
     * Returns true from the cache when possible. Otherwise it looks up checkSelfPermission by
     * reflection, trying the support library ContextCompat first and the androidx one when that
     * class is not found, and invokes it with the stored context. A granted result is cached and
     * true is returned; a denied result logs a manifest hint and returns false. Any exception
     * during the check is logged and treated as granted.
     */
    public boolean checkPermission(String permission) {
        try {
            if (this.permissionCache.contains(permission)) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return true;
        }
        Class<?> contextCompatClass = null;
        try {
            contextCompatClass = Class.forName("android.support.v4.content.ContextCompat");
        } catch (Exception e) {
        }
        try {
            if (contextCompatClass == null) {
                contextCompatClass = ContextCompat.class;
            }
        } catch (Exception e) {
        }
        try {
            if (contextCompatClass == null) {
                this.permissionCache.add(permission);
                return true;
            }
            Method checkSelfPermission = contextCompatClass.getMethod("checkSelfPermission", new Class[]{Context.class, String.class});
            if (((Integer) checkSelfPermission.invoke(null, new Object[]{this.context, permission})).intValue() != PackageManager.PERMISSION_GRANTED) {
                Logger.info("You can fix this by adding the following to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + permission + "\" />");
                return false;
            }
            this.permissionCache.add(permission);
            return true;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return true;
    }

    public void clearNetworkType() {
        this.networkType = null;
    }

    /**
     * Must run before the lookups that use the context, since they read the system services from
     * it.
     */
    public void init(Context context) {
        this.context = context;
        registerNetworkCallback();
    }

    public boolean isNetworkAvailable() {
        if (!checkPermission("android.permission.ACCESS_NETWORK_STATE")) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return hasActiveNetwork(cm);
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return false;
        }
    }

    /**
     * True when any of the five listed transport constants or the one listed capability constant
     * is present; null capabilities give false.
     */
    public boolean hasInternetTransport(NetworkCapabilities capabilities) {
        if (capabilities != null) {
            return capabilities.hasTransport(1) || capabilities.hasTransport(0) || capabilities.hasTransport(3) || capabilities.hasTransport(7) || capabilities.hasTransport(4) || capabilities.hasCapability(16);
        }
        return false;
    }

    /**
     * Returns the cached label only when it is non-empty. An empty string from
     * getMobileNetworkType is stored but does not count as cached, so the next call looks again.
     */
    public String getNetworkType() {
        if (StringUtils.isNotEmpty(this.networkType)) {
            return this.networkType;
        }
        // When the permission is missing, and later when no network is active, the field is
        // returned unchanged, which is null after clearNetworkType.
        if (!checkPermission("android.permission.ACCESS_NETWORK_STATE")) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("获取网络类型，当前不存在ACCESS_NETWORK_STATE" + this.networkType);
            }
            return this.networkType;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (!hasActiveNetwork(cm)) {
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("获取网络类型，当前网络不可用" + this.networkType);
                    }
                    return this.networkType;
                }
                // Wi-Fi is checked before mobile, so a device on both reports "wifi". A null
                // manager skips both checks and goes straight to the mobile lookup.
                if (isWifiConnected(cm)) {
                    this.networkType = "wifi";
                    if (Logger.isDebugEnabled()) {
                        Logger.debug("获取网络类型，当前返回WIFI状态:" + this.networkType);
                    }
                    return this.networkType;
                }
            }
            this.networkType = getMobileNetworkType((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE), cm);
            if (Logger.isDebugEnabled()) {
                Logger.debug("获取网络类型，当前获取到的移动网络状态:" + this.networkType);
            }
            return this.networkType;
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return this.networkType;
        }
    }

    /**
     * Reuses one callback object across calls. Any exception thrown while registering is logged
     * and not rethrown.
     */
    public void registerNetworkCallback() {
        try {
            if (this.networkCallback == null) {
                this.networkCallback = new NetworkChangeCallback();
            }
            NetworkRequest request = new NetworkRequest.Builder().build();
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerNetworkCallback(request, this.networkCallback);
                Logger.info("Register ConnectivityManager");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Both events clear the cached type and recompute availability, so the type is looked up fresh
     * on the next getNetworkType call.
     */
    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        private NetworkChangeCallback() {
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            clearNetworkType();
            if (NetworkHelper.this.isNetworkAvailable()) {
                if (!NetworkHelper.this.connected) {
                    NetworkHelper.this.connected = true;
                    startTimeSync();
                }
            } else if (NetworkHelper.this.connected) {
                NetworkHelper.this.connected = false;
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Resetting first means that if another network is still available after this one is
            // lost, the flag flips back to true and startTimeSync is called again;
            // ServerTime.startSync returns at once when already synced or syncing.
            NetworkHelper.this.connected = false;
            clearNetworkType();
            if (NetworkHelper.this.isNetworkAvailable()) {
                if (!NetworkHelper.this.connected) {
                    NetworkHelper.this.connected = true;
                    startTimeSync();
                }
            } else if (NetworkHelper.this.connected) {
                NetworkHelper.this.connected = false;
            }
        }
    }
}
