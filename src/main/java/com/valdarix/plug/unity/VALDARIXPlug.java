/*
 * Static bridge that Unity game code calls into and that Android-side code calls back through.
 * Getters return device details from android.os.Build, the app's own version name, a device id
 * from ExtraUtils and values from DBTOnlineConfigAgent. Analytics events and user properties are
 * forwarded to NDStatisticLib, and attribution values are passed to GameApplication.builder.
 * Results travel back to Unity through the on...Callback methods, which each post a
 * UnitySendMessage to the "VALDARIXManager" object. The one shared state is the cached
 * gameActivity: onNewEvent uses that field directly, so it is null there until getGameActivity has
 * run at least once.
 */
package com.valdarix.plug.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.common.standalone.ExtraUtils;
import com.weltaria.common.standalone.NDStatisticLib;
import com.unity3d.player.GameApplication;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class VALDARIXPlug {

    /**
     * Log tag: the simple class name, "VALDARIXPlug".
     */
    private static final String TAG = VALDARIXPlug.class.getSimpleName();

    /**
     * Set by getGameActivity from UnityPlayer.currentActivity and never reassigned once non-null,
     * so a later change of Unity's current activity is not picked up.
     */
    private static Activity gameActivity = null;
    /**
     * getGameActivity locks on lock.getClass(), which is Object.class, not on this object itself.
     */
    private static Object lock = new Object();
    /**
     * Name of the Unity GameObject that receives every callback message; it must match the
     * object's name in the running Unity scene.
     */
    private static final String UnityCallbackObject = "VALDARIXManager";


    /**
     * Checks, locks, then checks again, so only the first non-null activity is stored. If
     * UnityPlayer.currentActivity is still null, the field stays null and the next call tries
     * again.
     */
    public  static Activity getGameActivity(){
        if (gameActivity == null) {
            synchronized (lock.getClass()) {
                if (gameActivity == null) {
                    gameActivity = UnityPlayer.currentActivity;
                }
            }
        }
        return gameActivity;
    }

    public static void initVALDARIX(boolean onlyDefaultAdapter, boolean isVersionFeed, boolean showPrivacy, boolean isDebug, boolean isOnlineEvent) {

    }

    public static void notifyProductResult(String result) {

    }

    public static void jumpToPrivacyPolicyView() {

    }

    public static void jumpToUserAgreementView() {
    }

    /**
     * Each device getter logs the android.os.Build value and returns it unchanged.
     */
    public static String getDeviceManufacturer() {
        Log.d(TAG, "getDeviceManufacturer:" + Build.MANUFACTURER);
        return Build.MANUFACTURER;
    }

    public static String getDeviceProduct() {
        Log.d(TAG, "getDeviceProduct:" + Build.PRODUCT);
        return Build.PRODUCT;
    }

    public static String getDeviceBrand() {
        Log.d(TAG, "getDeviceBrand:" + Build.BRAND);
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        Log.d(TAG, "DeviceModel:" + Build.MODEL);
        return Build.MODEL;
    }

    public static String getDeviceDevice() {
        Log.d(TAG, "DeviceDevice:" + Build.DEVICE);
        return Build.DEVICE;
    }

    public static String getDeviceAndroidVersion() {
        Log.d(TAG, "AndroidVersion:" + Build.VERSION.RELEASE);
        return Build.VERSION.RELEASE;
    }

    /**
     * Looks up this app's own package with flags 0. It returns "" when the package name is not
     * found (the initial value survives the catch) and when the version name is null or empty.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // TextUtils.isEmpty is true for both null and "", so callers get "" rather than null.
            // This early return also skips the log line.
            if (TextUtils.isEmpty(versionName) || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "AppVersionName:" + versionName);
        return versionName;
    }

    /**
     * Delegates to ExtraUtils.getDeviceId, calling it once for the log and again for the return
     * value.
     */
    public static String getDeviceId(Context context) {
        Log.d(TAG, "getDeviceId:" + ExtraUtils.getDeviceId(context));
        return ExtraUtils.getDeviceId(context);
    }

    public static void onDestory() {
    }

    public static void getFailedOrders() {
    }

    public static void login() {
    }

    public static void onBackPressed() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Fixed channel value that does not depend on any configuration.
     */
    public static String getChannel() {
        return "GP";
    }

    public static String getAppChannel() {
        return "";
    }

    public static int getABChannelId() {
        return 0;
    }

    public static String getGameBanhao() {
        return "";
    }

    public static void removeNativeAd() {
    }

    private static boolean isEmpty(Activity activity) {
        return false;
    }

    public static boolean isVideoReady() {
        return false;
    }

    public static void playVideoAds() {
    }

    public static void showInters() {
    }

    public static void showInters(String position) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showBanner(int position) {
    }

    public static void hideBanner() {
    }

    public static void onDuration(String eventId, String label, int duration) {
    }

    public static void onEventOnlyOnce(String eventId, String label, int count) {
    }

    public static void onEvent(String eventId, String label, int count) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void showNativeAd() {
    }

    public static void showNativeAd(int position) {
    }

    /**
     * Sends only the event name to NDStatisticLib with the cached gameActivity field, not the
     * getGameActivity() result.
     */
    public static void onNewEvent(String eventData) {
        Log.d(TAG, "onNewEvent:" + eventData);
        NDStatisticLib.onEvent(gameActivity, eventData);
    }

    /**
     * The JSON property string is passed through unparsed. The activity is the same cached field
     * as in the one-argument form.
     */
    public static void onNewEvent(String eventData, String jsonProperties) {
        Log.d(TAG, "onNewEvent:" + eventData + " jsonProperties:" + jsonProperties);
        NDStatisticLib.onEvent(gameActivity, eventData, jsonProperties);
    }

    public static void onNewEventOnlyOnce(String eventData) {
    }

    public static void onNewEventOnlyOnce(String eventData, String jsonProperties) {
    }

    public static void onNewEventDurationEnd(String eventData) {
    }

    public static void onNewEventDurationStart(String eventData) {
    }

    public static void jumpLeisureSubject() {
    }

    public static int getOrganicInstall() {
        return 0;
    }

    /**
     * This and the next two setters dereference the static GameApplication.builder, so it must be
     * non-null before Unity calls them or a NullPointerException follows.
     */
    public static void setAfSource(String afSource) {
        GameApplication.builder.setAfSource(afSource);
    }

    public static void setChannelAB(String channelAB) {
        GameApplication.builder.setChannelAB(channelAB);
    }

    public static void setAfCampaign(String afCampaign) {
        GameApplication.builder.setAfCampaign(afCampaign);
    }

    /**
     * Queries DBTOnlineConfigAgent twice with the same key, once to log and once to return, so the
     * logged and returned values come from separate lookups.
     */
    public static String getOnlineParamByKey(String key) {

        Log.d(TAG, "getOnlineParamByKey:" + key);

        Log.d(TAG, "getOnlineParamByKey result:" + DBTOnlineConfigAgent.getConfigParams(key));

        return DBTOnlineConfigAgent.getConfigParams(key);
    }

    public static void goFeedBack() {
    }

    public static void goEvaluate() {
    }

    public static void showEligibleAgeAlertStatic() {
    }

    public static int getUnderAgeLimitLevelStatic() {
        return 0;
    }

    public static void showGDPRDialogInGame() {
    }

    public static boolean isLocationInEea() {
        return false;
    }

    /**
     * Each callback helper posts the message string unchanged to VALDARIXManager. The Unity method
     * name equals the Java method name, so renaming one side requires renaming the other.
     */
    public static void onSplashShowCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onSplashShowCallback", message);
    }

    public static void onSplashCloseCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onSplashCloseCallback", message);
    }

    public static void onSplashClickCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onSplashClickCallback", message);
    }

    public static void onBannerShowCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onBannerShowCallback", message);
    }

    public static void onBannerCloseCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onBannerCloseCallback", message);
    }

    public static void onBannerClickCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onBannerClickCallback", message);
    }

    public static void onInterstitialShowCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onInterstitialShowCallback", message);
    }

    public static void onInterstitialCloseCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onInterstitialCloseCallback", message);
    }

    public static void onInterstitialClickCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onInterstitialClickCallback", message);
    }

    public static void onVideoRewardedCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onVideoRewardedCallback", message);
    }

    public static void onReceiveNativeAdSuccessCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onReceiveNativeAdSuccessCallback", message);
    }

    public static void onReceiveNativeAdFailedCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onReceiveNativeAdFailedCallback", message);
    }

    public static void onShowNativeAdCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onShowNativeAdCallback", message);
    }

    public static void onClickNativeAdCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onClickNativeAdCallback", message);
    }

    public static void onNativeAdCloseCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onNativeAdCloseCallback", message);
    }

    public static void onNativeAdVisibleCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onNativeAdVisibleCallback", message);
    }

    /**
     * Serializes the map to a JSON object string with a fresh Gson instance; map values are
     * converted by Gson's default reflection rules.
     */
    private static String getJsonString(HashMap<String, Object> maps) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(maps);
        return jsonString;
    }

    /**
     * Logs the key and value, then hands both to NDStatisticLib unchanged.
     */
    public static void setUserProperty(String key, String value) {
        Log.d(TAG, "setUserProperty:" + key + " value:" + value);
        NDStatisticLib.setUserProperty(key, value);

    }

    /**
     * Passes the JSON text to NDStatisticLib without parsing or validating it here.
     */
    public static void flushCurrentUserInfo(String jsonProperties) {
        Log.d(TAG, "flushCurrentUserInfo:" + jsonProperties);
        NDStatisticLib.flushCurrentUserInfo(jsonProperties);

    }

    public static void onPayResultCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onPayResultCallback", message);
    }

    public static void onNotifyResultCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onNotifyResultCallback", message);
    }

    public static void buyProduct(String productId, String extra) {

    }

    public static void onBackPressedCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onBackPressedCallback", message);
    }

    public static void onLoginSuccessCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onLoginSuccessCallback", message);
    }

    /**
     * The Unity receiver method must be spelled "onLoginFaildCallback" exactly as sent, or the
     * message has no target.
     */
    public static void onLoginFaildCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onLoginFaildCallback", message);
    }

    public static void switchLogin() {

    }

    public static String getLoginUserInfo() {
        return "";
    }

    public static void onSwitchLoginSuccessCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onSwitchLoginSuccessCallback", message);
    }

    public static void onSwitchLoginFaildCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "onSwitchLoginFaildCallback", message);
    }

    public static void overrideUserInfo() {

    }

    public static void getFailedOrdersByPlatCallback(String message) {
        UnityPlayer.UnitySendMessage(UnityCallbackObject, "getFailedOrdersByPlatCallback", message);
    }

    public static String checkSensitiveWord(String word) {
        return "";
    }

    public static void setTimeInterval(int interval) {

    }

    /**
     * Sends "dbt_ad_show" with game_name "sp" and mode_name "first" through onNewEvent(String,
     * String). The cached-activity rule there applies here too.
     */
    public static void onNewEventSpritFirst() {
        onNewEvent("dbt_ad_show", "{\"game_name\":\"sp\",\"mode_name\":\"first\"}");
    }

    /**
     * Same event as onNewEventSpritFirst, with mode_name "background" instead of "first".
     */
    public static void onNewEventSpritBack() {
        onNewEvent("dbt_ad_show", "{\"game_name\":\"sp\",\"mode_name\":\"background\"}");
    }


}
