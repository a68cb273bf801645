/*
 * Gives the statistics the app's version name, a map of device facts and the active network type,
 * all from one process-wide instance. Only an application context is stored. Each call with a
 * non-null context replaces it, while a call with null keeps the one already stored.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * App and device facts for the statistics. It keeps the application context, so later callers
 * may pass a null context.
 */
public class SystemInformation {

    private static SystemInformation instance;

    private Context context;

    private SystemInformation(Context context) {
        this.context = context;
    }

    public static synchronized SystemInformation getInstance(Context context) {
        if (instance == null) {
            instance = new SystemInformation(context.getApplicationContext());
        } else if (context != null) {
            // The context from the latest non-null call is used by every later lookup.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package, so this case is not expected; an empty name is
            // returned instead of an exception.
            return "";
        }
    }

    public Map<String, Object> getDeviceInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("_mfr", Build.MANUFACTURER);
        deviceInfo.put("_brand", Build.BRAND);
        deviceInfo.put("_os_ver", Build.VERSION.RELEASE);
        // getSystemService can return null for the telephony service, and the carrier is then an
        // empty string.
        deviceInfo.put("_carrier", telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName());
        deviceInfo.put("_dev_model", Build.MODEL);
        return deviceInfo;
    }

    /**
     * The active network's type name, such as "WIFI" or "MOBILE"; "NONE" without a network.
     */
    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        return info == null ? "NONE" : info.getTypeName();
    }
}
