/*
 * Helpers for device identity, locale and time zone, app version, loose value-to-int/string
 * conversion and counting days since first play. The device id, the install version and the
 * first-play time are stored in SharedPreferences under fixed keys, so the first value written is
 * reused on later launches. The Android ID and the original version name are cached in static
 * fields for the life of the process. getLauncherDays records a first-play timestamp and hands it
 * to getIntervalDay, which counts calendar-day boundaries.
 */
package com.weltaria.common.standalone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;

import com.weltaria.common.SharedPreferencesUtil;
import com.weltaria.common.newstatistic.utils.TypeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ExtraUtils {
    /**
     * Set to the id that getDeviceId returns, whether that id came from preferences or was just
     * generated.
     */
    private static String mDeviceid = "";

    public static String getAppPkgName(Context context) {
        return context.getApplicationInfo().packageName;
    }

    public static String getDeviceId(Context context) {

        // A stored id always wins, so once an id is saved, later changes to the Android ID do not
        // alter it.
        String deviceID = SharedPreferencesUtil.getInstance().getString(context, "NDS_DBT_DEVICE_ID", "");
        if(!TextUtils.isEmpty(deviceID)){
            mDeviceid = deviceID;
            return deviceID;
        }

        // Uses the cached getAndroidId, not the uncached getAndroidID below.
        String androidID = getAndroidId(context);
        try {
            // A name-based UUID of the UTF-8 bytes makes the same Android ID always yield the same
            // id; one specific constant value is excluded and treated as missing.
            if (androidID != null && androidID.length() > 0 && !("9774d56d682e549c".equals(androidID))) {
                deviceID = UUID.nameUUIDFromBytes(androidID.getBytes("UTF-8")).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A random UUID is used when there was no usable Android ID or hashing failed; because it
        // is saved below, it is generated only once.
        if (TextUtils.isEmpty(deviceID)) {
            deviceID = UUID.randomUUID().toString();
        }
        mDeviceid = deviceID;
        SharedPreferencesUtil.getInstance().setString(context,  "NDS_DBT_DEVICE_ID", deviceID);
        return deviceID;
    }





    public static String getLocaleLanguageString(Context ctx) {
        Locale locale = getLocale(ctx);
        // toLanguageTag gives the hyphenated form (e.g. "en-US"), while toString gives the
        // underscore form (e.g. "en_US").
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? locale.toLanguageTag() : locale.toString();
    }

    public static Locale getLocale(Context ctx) {
        // On N and above, this takes the first entry of the user's locale list rather than the JVM
        // default.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                LocaleList.getDefault().get(0) : Locale.getDefault();
    }

    public static String getOsTimeZone(Context context) {
        // The false flag asks for the standard-time short name even while daylight saving is in
        // effect; the context argument is not used.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }





    public static String getAndroidID(Context ctx) {
        // Unlike getAndroidId, this is not cached; it returns "" when the lookup throws.
        String ANDROID_ID = "";
        try {
            ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ANDROID_ID;
    }
    public static float getTimeZoneOffset() {
        TimeZone defaultTZ = TimeZone.getDefault();
        // The raw offset excludes daylight saving; minutes divided by 60 give fractional hours,
        // e.g. +5:30 gives 330 minutes, which is 5.5, and -3:30 gives -3.5.
        long offsetMinutes = TimeUnit.MINUTES.convert(defaultTZ.getRawOffset(), TimeUnit.MILLISECONDS);
        return (1.0f * offsetMinutes)/60;
    }

    private static String versionNameOrg = "";
    public static String getVersionNameOrg(Context context) {
        // A null or empty version name is not treated as cached, so a failed lookup is retried on
        // the next call.
        if(TextUtils.isEmpty(versionNameOrg)){
            PackageManager manager = context.getPackageManager();
            String name = "";
            try {
                name = manager.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionNameOrg = name;
        }

        return versionNameOrg;
    }

    private static String versionName = "";
    public static String getInstallVersionName(Context context) {

        // The first version ever saved is returned on every later call, so this reports the
        // version present at the first call, not the current one.
        String instalVersonName = SharedPreferencesUtil.getInstance().getString(context, "NDS_APP_INSTALL_VERSION", "");

        if (TextUtils.isEmpty(instalVersonName)) {
            versionName = ExtraUtils.getVersionNameOrg(context);
            SharedPreferencesUtil.getInstance().setString(context,  "NDS_APP_INSTALL_VERSION", versionName);
        }else{
            versionName = instalVersonName;
        }

        return versionName;
    }

    /**
     * Returns defv for null, "", "null" or any conversion failure, e.g. "12x" gives defv while 3.9
     * gives 3.
     */
    public static int ObjectToIntDef(Object value, int defv){
        if(value == null){
            return defv;
        }

        try{
            if("".equals(value)){
                return defv;
            }

            if("null".equals(value)){
                return defv;
            }

            return ObjectToInt(value);
        }catch (Exception ex){
            return defv;
        }
    }

    /**
     * Strings are parsed strictly, so "3.5" throws NumberFormatException; Numbers are truncated by
     * intValue, so 3.9 gives 3; other objects are parsed from toString.
     */
    public static int ObjectToInt(Object value){
        if(value == null){
            return 0;
        }

        if("".equals(value)){
            return 0;
        }

        if("null".equals(value)){
            return 0;
        }

        if(value instanceof String){
            return Integer.parseInt((String)value);
        }else {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            } else {
                return Integer.parseInt(value.toString());
            }
        }
    }
    /**
     * Keeps null as null, formats a Date through the TypeUtil converter, and uses toString for
     * anything else.
     */
    public static String ObjectToString(Object value) {

        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Date) {
            return TypeUtil.DateTimeConverter.DateTimeToStr((Date) value);
        } else {
            return value.toString();
        }
    }


    private static String mCachedAndroidId = "";
    public static String getAndroidId(Context context) {
        // An empty cache triggers a lookup; because a failed or null lookup leaves it empty, the
        // lookup is retried on the next call.
        if (TextUtils.isEmpty(mCachedAndroidId)) {
            String androidId = "";
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
            if (androidId != null) {
                mCachedAndroidId = androidId;
            } else {
                mCachedAndroidId = "";
            }
        }
        return mCachedAndroidId;
    }


    public static long getFirstInstallTime(Context context) {
        long firstInstallTime = 0L;
        try {
            // Returns 0 when the package lookup fails.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;

            String smp = String.valueOf(firstInstallTime);
            String ori = "1586346885710";

            if (smp.length() > ori.length() || firstInstallTime <= 0) {
                Throwable ex = new Throwable("获取获取首次安装时间异常：" + firstInstallTime);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }
    private static long userInstallTimeS = 0;
    public static int getLauncherDays(Context context){
        // The first-play time is stored as whole seconds in an int, and the first call records the
        // current time.
        int firstPlayTime = SharedPreferencesUtil.getInstance().getInt(context,"user_firstPlayTime",0);
        long firstTime = firstPlayTime;
        if(firstTime == 0){
            firstTime = System.currentTimeMillis() / 1000;
            SharedPreferencesUtil.getInstance().setInt(context,"user_firstPlayTime",(int)firstTime);
        }
        userInstallTimeS =  firstTime  * 1000;
        long time = System.currentTimeMillis();
        if(userInstallTimeS == 0){
            return 1;
        }else if(userInstallTimeS > 0){
            // Adding one makes the first day count as day 1, so a first play the evening before
            // and a call the next morning give an interval of 1 and a return of 2; a negative
            // stored value returns 0.
            int day = getIntervalDay(userInstallTimeS,time);
            return day+1;
        }
        return 0;
    }
    /**
     * Formats the millisecond time in the given zone; an invalid pattern throws inside the try and
     * yields "".
     */
    public static String date2TimeStamp(long installTimeMs, String format, TimeZone timeZone) {
        try {
            Date d = new Date(installTimeMs);
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(timeZone);
            return sdf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Counts calendar days (GMT+8) between the two timestamps
    public static int getIntervalDay(long time1, long time2) {
        // Ordering the two times makes the result the same whichever argument is later.
        long late = time1 > time2 ? time1 : time2;
        long before = time1 > time2 ? time2 : time1;

        Calendar lateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA);
        lateCalendar.setTime(new Date(late));
        Calendar beforeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA);
        beforeCalendar.setTime(new Date(before));

        // Days are compared by calendar date, not 24-hour spans, so 23:59 and 00:01 the next day
        // give 1.
        int day1 = beforeCalendar.get(Calendar.DAY_OF_YEAR);
        int day2 = lateCalendar.get(Calendar.DAY_OF_YEAR);
        int year1 = beforeCalendar.get(Calendar.YEAR);
        int year2 = lateCalendar.get(Calendar.YEAR);

        // Across years, this adds the length of each year from year1 up to year2 - 1, then the
        // day-of-year difference; day 365 of a non-leap year to day 1 of the next gives 365 + (1 -
        // 365) = 1.
        if (year1 != year2) {
            int dayCount = 0;
            for (int j = year1; j < year2; j++) {
                // Gregorian leap rule: years divisible by 4 but not by 100, plus years divisible
                // by 400.
                if ((((j % 4 == 0) && (j % 100 != 0)) || (j % 400 == 0))) {
                    dayCount += 366;
                } else {
                    dayCount += 365;
                }
            }
            return dayCount + (day2 - day1);
        }
        System.out.println("判断day2 - day1 : " + (day2 - day1));
        return day2 - day1;
    }
}
