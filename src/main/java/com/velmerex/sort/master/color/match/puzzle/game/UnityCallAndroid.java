/*
 * Static getters that report device, locale, display and app facts as strings, ints or booleans,
 * with no shared state between calls. Several of them reach the application context through
 * Utils.getApp(), so that context must be available before they are called. The app name, carrier
 * and MAC lookups catch their exceptions and return null instead of throwing.
 */
package com.velmerex.sort.master.color.match.puzzle.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UnityCallAndroid {
    /**
     * Unity接口事例
     */
    public static String GetState(){
        //获取国家信息
        Locale locale = Locale.getDefault();
        // Reads the JVM default locale, whereas getCountry reads the locale in the app resources'
        // configuration, so the two are taken from different sources.
        String country  = locale.getCountry();
        return country;
    }
    /**
     * 获取当前设备安卓版本信息
     */
    public static int GetAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备id
     */
    public static String getDeviceId() {
        return DeviceUtils.getUniqueDeviceId();

    }

    public static String getAppName() {
        try {
            PackageManager packageManager = Utils.getApp().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(Utils.getApp().getPackageName(), 0);
            // labelRes is 0 when the label is not a string resource, so getString throws and the
            // catch below makes the method return null.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return Utils.getApp().getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceManu() {
        return Build.MANUFACTURER;
    }

    public static int getWidth() {
        // Display metrics come from the current resource configuration, so width and height follow
        // the current orientation.
        return Utils.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight() {
        return Utils.getApp().getResources().getDisplayMetrics().heightPixels;
    }

    public static String getProvider() {
        String ProvidersName = null;
        try {
            // The result stays null when the telephony service is missing or the lookup throws;
            // otherwise it is whatever the service reports.
            TelephonyManager telephonyManager = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                ProvidersName = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
        return ProvidersName;
    }

    public static String getCountry() {
        return Utils.getApp().getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage() {
        return Utils.getApp().getResources().getConfiguration().locale.getLanguage();
    }


    public static String getDeviceBoard() {
        // Despite the method name, this reports the supported ABIs, formatted by Arrays.toString
        // as a bracketed, comma-separated list such as "[arm64-v8a, armeabi-v7a]".
        String[] abis = Build.SUPPORTED_ABIS;
        return Arrays.toString(abis);
    }

    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // Only the interface named wlan0 (case-insensitive) is read; if there is none, the
                // loop ends and null is returned.
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = networkInterface.getHardwareAddress();
                // A null address on wlan0 ends the search immediately rather than trying other
                // interfaces.
                if (macBytes == null) {
                    return null;
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, so the bytes 0x0A
                    // and 0xFF build "0A:FF:".
                    macAddress.append(String.format("%02X:",b));
                }

                // Removes the trailing colon ("0A:FF:" becomes "0A:FF"); the check keeps a
                // zero-length address from calling deleteCharAt(-1).
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isTablet() {
        return DeviceUtils.isTablet();
    }

    public static boolean isEmulator() {
        return DeviceUtils.isEmulator();
    }
    public static boolean isDeviceRooted() {
        return DeviceUtils.isDeviceRooted();
    }
}
