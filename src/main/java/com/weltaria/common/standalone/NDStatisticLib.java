/*
 * Bridges the app to two reporting agents: NDStatisticsAgent for tracked events and
 * NDUserInfoAgent for user-profile uploads. initSDK stores the Builder, builds the static device
 * properties, then runs initSDKPre and initUserInfoSDK, each of which registers callbacks that the
 * agents invoke later. Those callbacks read shared static state (mBuilder, globalProperties,
 * trigger_type, tempJSONProperties) at call time, so the Builder must be in place before any
 * upload happens. Each agent sends its payload through a RemoteService callback, which posts an
 * encrypted form with Volley, blocks for the reply and turns the server's code into "{code:0}" or
 * a ServiceUnavailableException. The public setters and flush methods change user properties in
 * NDUserInfoAgent and stage one-shot values that the next user-info upload consumes.
 */
package com.weltaria.common.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.newstatistic.NDConfig;
import com.weltaria.common.newstatistic.NDStatisticsAgent;
import com.weltaria.common.newstatistic.NDUserInfoAgent;
import com.weltaria.common.newstatistic.SystemInformation;
import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.NDUtils;
import com.weltaria.common.newstatistic.utils.RemoteService;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.common.utils.EncryptUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one shared configuration per process and the class is used
 * without creating instances.
 */
public class NDStatisticLib {
    private static final String TAG = "DBT-NDStatisticHelper";
    private static final String Request_Pref_Key = "NSStatistics_StatisticHelper";
    private static final String Request_Version_Key = "Request_Version_Key";
    /**
     * Sent as the form field apiVer on event uploads while the register-event mode is on;
     * otherwise getEncryptData sends "3.5" instead.
     */
    private static final String REQUEST_API_VERSION = "3.7";
    /**
     * Not sent as a form field: it is written into the user-info global JSON under "apiver".
     */
    private static final String REQUEST_INFO_API_VERSION = "3.6";
    /**
     * Stays null until the interval callback first runs, which then fixes it to
     * DEFAULT_REQUEST_FREQUENCY.
     */
    private static Integer eventRequestInterval;
    /**
     * Opened lazily by getVersionString or updateVersionString, whichever runs first; both use the
     * same private preference file.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * A null value means true (see getIsUserRegisterEvent); it chooses between the newer response
     * format and the "3.5" format throughout the file.
     */
    private static Boolean isUseRegisterEventFlag;
    /**
     * A null value means false; within this file it is only ever assigned false, so initSDK always
     * runs initSDKPre itself and preInitSDK returns early.
     */
    private static Boolean canPreInitSDK;
    /**
     * 30 * 1000 = 30000, a value in milliseconds.
     */
    private static final int DEFAULT_REQUEST_FREQUENCY = 30 * 1000;
    /**
     * Becomes true only at the end of initSDKPre, after all agent callbacks are registered; both
     * onEvent overloads drop events while it is false.
     */
    private static boolean isInitialized = false;
    /**
     * Becomes true at the end of initUserInfoSDK; flushCurrentUserInfo(int) and
     * flushCurrentUserInfo(String) return early while it is false.
     */
    private static boolean isUserInfoSDKInitialized = false;
    /**
     * Built once in initSDK and merged into every event global object, so device values are
     * captured when initSDK runs and are not refreshed later.
     */
    private static JSONObject globalProperties;
    /**
     * Read and reset to 0 by the user-info global-event callback, so each assigned value reaches
     * one upload only: 1 when no app version is stored yet, 5 when the stored version differs, or
     * whatever a caller passes to flushCurrentUserInfo.
     */
    private static int trigger_type;

    /**
     * Cache of user-defined properties, reloaded from NDUserInfoAgent after every set, unset or
     * clear call and read by getUserDefinedProperty.
     */
    private static JSONObject mUserProperties;
    /**
     * Points at the latest object built by the dynamic-properties callback; it stays null until
     * that callback first runs, and getUserProperty falls back to user-defined properties in that
     * case.
     */
    private static JSONObject predefinedUserInfoObjects;

    // 临时属性。
    private static JSONObject tempJSONProperties = new JSONObject();

    /**
     * Assigned in initSDK and dereferenced by every callback and request header, so any path
     * reaching initSDKPre or an upload before initSDK would fail on a null Builder.
     */
    static Builder mBuilder;

    /**
     * Lazily fixes the null flag to false, so callers always get a primitive and never an unboxing
     * failure.
     */
    private static boolean allowPreInitSDK() {
        if (canPreInitSDK == null) {
            canPreInitSDK = false;
        }
        return canPreInitSDK;
    }

    /**
     * Lazily fixes the null flag to true, which selects the newer event API path.
     */
    private static boolean getIsUserRegisterEvent() {
        if (isUseRegisterEventFlag == null) {
            isUseRegisterEventFlag = true;
        }
        return isUseRegisterEventFlag;
    }

    /**
     * Runs the setup in a fixed order: Builder, global properties, event-agent pre-init,
     * event-agent context, then the user-info agent.
     */
    public static void initSDK(
            final Context ctx,
            Builder builder
    ) {

        log("正式初始化SDK");

        UserAppEnv.getAppEnv();

        // The Builder has to be stored before getGlobalProperties, which reads its ids and
        // channels.
        mBuilder = builder;
        globalProperties = getGlobalProperties(ctx);

        // allowPreInitSDK is false here, so the pre-init step always happens now rather than in
        // preInitSDK.
        if (!allowPreInitSDK()) {
            initSDKPre(ctx);
        }
        // Must follow initSDKPre, because the event agent gets its callbacks through
        // preInitContext.
        NDStatisticsAgent.getInstance().initContextAfterPreInit(ctx);

        // The user-info agent is set up last, after the event side is marked initialized.
        initUserInfoSDK(ctx);
    }


    /**
     * Only does work when pre-init is allowed; otherwise initSDK performs the same step later. It
     * reads mBuilder, so it relies on a Builder already being set.
     */
    static void preInitSDK(
            final Context ctx
    ) {
        if (!allowPreInitSDK()) {
            return;
        }
        log("预初始化SDK");
        initSDKPre(ctx);
    }


    /**
     * Registers the interval, clock-calibration, global-event and network callbacks with the event
     * agent, then marks the event side initialized; it reads mBuilder.isDebug first, so mBuilder
     * must be set.
     */
    static void initSDKPre(final Context ctx) {
        NDLog.setEnableLog(mBuilder.isDebug);

        // 如果是3.5接口，则关闭事件的应用版本过滤。
        if (!getIsUserRegisterEvent()) {
            // NDConfig.getInstance may return null, and in that case the filter setting is simply
            // skipped.
            NDConfig config = NDConfig.getInstance(ctx);
            if (config != null) {
                config.setEventAppVersionFilter(false);
            }
        }

        // The agent asks for the send interval through this callback; the first call stores 30000
        // ms and later calls return the stored value.
        NDStatisticsAgent.getInstance().setIntervalListener(new NDStatisticsAgent.SendServerIntervalInterface() {
            @Override
            public int getInterval() {
                if (eventRequestInterval == null) {
                    eventRequestInterval = DEFAULT_REQUEST_FREQUENCY;
                }
                return eventRequestInterval;
            }
        });

        // Event timestamps are calibrated against the server time held by the online-config agent,
        // not the device clock.
        NDStatisticsAgent.getInstance().setCalibrationTimeListener(new NDStatisticsAgent.CalibrationTimeInterface() {
            @Override
            public long getCalibrationTimeStamp() {
                return DBTOnlineConfigAgent.getDynamicServerTime();
            }
        });

        // The global-event callback below is invoked by the agent when it needs global fields, so
        // each call builds a fresh object with the current date.
        NDStatisticsAgent.getInstance().preInitContext(ctx,
                new NDStatisticsAgent.CustomGlobalEventInterface() {
                    @Override
                    public JSONObject getCustomGlobalEvent() {
                        //时间
                        TimeZone timeZoneChina = TimeZone.getTimeZone("Asia/Shanghai"); //时区定义并获取北京时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                        sdf.setTimeZone(timeZoneChina);
                        String _date = sdf.format(new Date());

                        //安装时间
                        SimpleDateFormat installTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
                        // The install time is formatted as "yyyyMMdd HH:mm:ss" here, while the
                        // user-info callback uses "yyyy-MM-dd HH:mm:ss" for the same timestamp.
                        long installTimeStamp = ExtraUtils.getFirstInstallTime(ctx);
                        installTimeFormat.setTimeZone(timeZoneChina);
                        String _fst_time = installTimeFormat.format(new Date(installTimeStamp));

                        // Builder values that are null are sent as empty strings, so these five
                        // keys are always present in event payloads.
                        String afId = (mBuilder.getAfId() != null)
                                ? mBuilder.getAfId()
                                : "";
                        String afSource = (mBuilder.getAfSource() != null)
                                ? mBuilder.getAfSource()
                                : "";
                        String afCampaign = (mBuilder.getAfCampaign() != null)
                                ? mBuilder.getAfCampaign()
                                : "";

                        String afSite = (mBuilder.getAfSite() != null)
                                ? mBuilder.getAfSite()
                                : "";

                        String channelAB = (mBuilder.getChannelAB() != null)
                                ? mBuilder.getChannelAB()
                                : "";

                        JSONObject jsonObject = new JSONObject() ;
                        try {
                            // Keys put after the merge win over same-named keys, so _chnl_ab,
                            // which getGlobalProperties stores as "", ends up holding the
                            // Builder's channelAB value.
                            NDUtils.mergeJSONObject(globalProperties, jsonObject);
                            jsonObject.put("_date", _date);
                            jsonObject.put("_oaid", "");
                            jsonObject.put("_inst_ver", ExtraUtils.getInstallVersionName(ctx));
                            jsonObject.put("_fst_time", _fst_time);
                            jsonObject.put("_gaid", "");
                            jsonObject.put("afid", afId);
                            jsonObject.put("afsource", afSource);
                            jsonObject.put("afcampaign", afCampaign);
                            jsonObject.put("afsite", afSite);
                            jsonObject.put("_chnl_ab", channelAB);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return jsonObject;
                    }
                }, new RemoteService() {
                    @Override
                    public String performRequest(String url, String params, boolean isGzipped, SSLSocketFactory socketFactory) throws IOException, JSONException, ServiceUnavailableException {
                        // When a host is configured, the URL the agent passed is discarded
                        // entirely and replaced with host plus the fixed event path.
                        if (mBuilder.getHostUrl() != null) {
                            url = mBuilder.getHostUrl() + "/EventStatServ/report.do";
                        }

                        log("Current request url is ==" + url + ",param is ==" + params);
                        // Blocks the calling thread until Volley answers or its 5-second timeout
                        // fails the request; null means no usable reply.
                        Object result = sendRequestSync(ctx, url, params);

                        if (result != null) {
                            if (result instanceof String) {
                                // In register-event mode the body is JSON; a missing "code" or
                                // "msg" key makes getString throw JSONException, which this method
                                // passes on to the agent.
                                if (getIsUserRegisterEvent()) {
                                    // 新接口检测是否存在未定义的事件。
                                    JSONObject resJson;
                                    try{
                                        resJson = new JSONObject((String) result);
                                    }catch (JSONException e){
                                        logUserInfo("request successful， but response is not valid date format.");
                                        throw new ServiceUnavailableException("Service unavailable");
                                    }

                                    result = resJson.getString("code");
                                    String msg = resJson.getString("msg");
                                    // A non-empty msg is only logged as an error; it does not
                                    // change whether the upload counts as successful.
                                    if (!TextUtils.isEmpty(msg)) {
                                        NDLog.e(TAG, "【紧急】存在事件未注册，请联系对应添加该事件的开发。！！！，事件信息 = " + msg);
                                    }
                                }
                                // In 3.5 mode the raw body itself is parsed as the code. Text that
                                // cannot be parsed takes the default 10, which is not in the
                                // accepted set, so it is treated as a failure.
                                int code = ExtraUtils.ObjectToIntDef(result, 10);
                                // Only -3, -2, -1 and 0 count as accepted; for example
                                // {"code":"-2","msg":""} returns "{code:0}", while {"code":"5"}
                                // throws ServiceUnavailableException.
                                if (code == -3 || code == -2 || code == -1 || code == 0) {
                                    log("Request successful res code is==" + code);
                                    // The agent always receives this fixed success string,
                                    // whichever of the four accepted codes the server sent.
                                    return "{code:0}";
                                } else {
                                    log("request successful， but code is not valid");
                                    throw new ServiceUnavailableException("Service unavailable");
                                }
                            } else {
                                log("Request successful but res fail");
                            }

                        } else {
                            log("Bad Request");
                        }
                        // Every path that does not return success reaches this throw, which is how
                        // the agent learns the batch was not delivered.
                        throw new ServiceUnavailableException("Service unavailable");
                    }
                });

        isInitialized = true;
    }


    /**
     * Builds the static per-device fields. In register-event mode app version, OS version and
     * carrier are added here once; otherwise getMergedEventProperties adds them to each event
     * instead.
     */
    private static JSONObject getGlobalProperties(final Context ctx) {
        Map<String, Object> deviceInfo = SystemInformation.getInstance(ctx).getDeviceInfo();
        String androidId = ExtraUtils.getAndroidID(ctx);
        float zoneOffset = ExtraUtils.getTimeZoneOffset();
        JSONObject properties = new JSONObject();
        try {

            // A JSONException on any put skips every later key, and the partly filled object is
            // still returned.
            properties.put("_dbt_id", mBuilder.getDbtId());
            properties.put("_dev_id", ExtraUtils.getDeviceId(ctx));
            properties.put("_user_id", "");
            properties.put("_mfr", deviceInfo.get("_mfr"));
            properties.put("_brand", deviceInfo.get("_brand"));
            properties.put("_ori_chnl", mBuilder.getOriChannel());
            properties.put("_chnl2_flag", "");
            properties.put("_chnl", (mBuilder.getChannel() != null)
                    ? mBuilder.getChannel()
                    : "");
            properties.put("_pkg", ExtraUtils.getAppPkgName(ctx));
            properties.put("_mac", "");
            properties.put("_ad_id", "");
            properties.put("_imei", "");
            properties.put("_imsi", "");
            properties.put("_devsn", "");
            properties.put("_andr_id", androidId);
            properties.put("_zone_offset", zoneOffset);

            // This block and the first branch of getMergedEventProperties cover the same keys in
            // opposite modes, so each mode sends them in exactly one place.
            if (getIsUserRegisterEvent()) {
                properties.put("_app_ver", SystemInformation.getInstance(ctx).getAppVersionName());
                properties.put("_os_ver", deviceInfo.get("_os_ver"));
                properties.put("_carrier", deviceInfo.get("_carrier"));
            }

            properties.put("_chnl_flag", "");
            properties.put("_chnl_country", "");
            properties.put("_chnl_azb", "");
            properties.put("_chnl_ab", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * Builds per-event fields for the current mode, then merges the caller's properties in last; a
     * null eventProperties yields only the mode's defaults.
     */
    private static JSONObject getMergedEventProperties(Context ctx, JSONObject eventProperties) {
        Map<String, Object> deviceInfo = SystemInformation.getInstance(ctx).getDeviceInfo();
        JSONObject properties = new JSONObject();
        try {
            // 3.5 mode also adds _network_type, which is read again for every event.
            if (!getIsUserRegisterEvent()) {
                properties.put("_app_ver", SystemInformation.getInstance(ctx).getAppVersionName());
                properties.put("_os_ver", deviceInfo.get("_os_ver"));
                properties.put("_carrier", deviceInfo.get("_carrier"));
                properties.put("_network_type", SystemInformation.getInstance(ctx).getNetworkType());
            } else {
                properties.put("_app_ver", SystemInformation.getInstance(ctx).getAppVersionName());
                // _active_duration is always sent as 0 from this method.
                properties.put("_active_duration", 0);
            }

            if (eventProperties != null) {
                NDUtils.mergeJSONObject(eventProperties, properties);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return properties;
    }


    /**
     * Passes straight to the agent; eventRequestInterval, which the interval callback returns, is
     * left untouched.
     */
    public static void updateRequestInterval(Integer requestInterval) {
        NDStatisticsAgent.getInstance().setSendInterval(requestInterval);
    }

    public static void updateBulkSize(Integer bulkSize) {
        NDStatisticsAgent.getInstance().setBulkSize(bulkSize);
    }

    /**
     * Events passed before initSDKPre completes are logged and dropped, not queued.
     */
    public static void onEvent(Context ctx, String eventId) {
        if (!isInitialized) {
            log("统计SDK未初始化，丢弃传入事件" + eventId);
            NDLog.d(TAG, "");
            return;
        }
        JSONObject properties = getMergedEventProperties(ctx, null);
        NDStatisticsAgent.getInstance().track(eventId, properties);
    }

    /**
     * content must be the text of a JSON object; a parse failure logs "Json Format Error!" and
     * drops the event without tracking it.
     */
    public static void onEvent(Context ctx, String eventId, String content) {
        if (!isInitialized) {
            log("统计SDK未初始化，丢弃传入事件" + eventId);
            NDLog.d(TAG, "");
            return;
        }
        try {
            JSONObject properties = getMergedEventProperties(ctx, new JSONObject(content));
            NDStatisticsAgent.getInstance().track(eventId, properties);
        } catch (JSONException e) {
            e.printStackTrace();
            log("Json Format Error!");
        }
    }

    /**
     * Volley's RequestFuture serves as both success and error listener, so future.get() blocks
     * until the request completes or fails.
     */
    private static Object sendRequestSync(final Context ctx, String url, final String params) {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form body carries only the encrypted payload fields built by getEncryptData,
                // never the plain params.
                return getEncryptData(params);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the Builder's id and the app package name as headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("dbtid", mBuilder.getDbtId());
                headers.put("pkg", ExtraUtils.getAppPkgName(ctx));
                return headers;
            }
        };

        request.setTag("NDStatisticsThread");
        // The timeout is 5000 ms with zero retries and no backoff, so one slow reply fails the
        // whole request.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5 * 1000, 0, 0));
        VolleySingleton.getInstance(ctx).addToRequestQueue(request);

        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before returning null, which the caller turns into
            // ServiceUnavailableException.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // An HTTP or network error arrives wrapped in ExecutionException and is treated the
            // same as no reply.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the form fields: the API version for the current mode, the encrypted params and a
     * sign computed over the plain params.
     */
    private static Map<String, String> getEncryptData(String params) {
        Map<String, String> stringMap = new HashMap<>();
        String apiVer = (getIsUserRegisterEvent())
                ? REQUEST_API_VERSION
                : "3.5";
        stringMap.put("apiVer", apiVer);
        stringMap.put("ENCODE_DATA", EncryptUtil.DBT_EasyEncrypt(params));
        try {
            stringMap.put("sign", EncryptUtil.getMD5String(params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringMap;
    }


    private static void log(String msg) {
        NDLog.i(TAG, msg);
    }


    ////////////用户信息统计部分////////////////////////////////////////////////////
    static void logUserInfo(String msg) {
        NDLog.i(TAG + "【User Info】", msg);
    }


    /**
     * Enables auto upload and gives NDUserInfoAgent four callbacks: global fields, dynamic profile
     * fields, an upload gate and the network sender.
     */
    static void initUserInfoSDK(final Context ctx) {
        NDUserInfoAgent.getInstance().setAutoUploadEnable(true);

        NDUserInfoAgent.getInstance().initContext(ctx,
                new NDUserInfoAgent.UserInfoCustomGlobalEventInterface() {
                    @Override
                    public JSONObject getCustomGlobalEvent() {
                        JSONObject jsonObject = new JSONObject() ;
                        try {
                            jsonObject.put("_dev_id",ExtraUtils.getDeviceId(ctx));
                            jsonObject.put("_dbt_id",mBuilder.getDbtId());
                            jsonObject.put("apiver",REQUEST_INFO_API_VERSION);
                            jsonObject.put("_trigger_type", trigger_type);
                            resetTriggerType();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return jsonObject;
                    }
                },
                new NDUserInfoAgent.DynamicPropertiesInterface() {
                    @Override
                    public JSONObject getDynamicSuperProperties() {
                        JSONObject jsonObject = new JSONObject();

                        // Assigned before filling, so getUserProperty reads this same object once
                        // the puts below have run.
                        predefinedUserInfoObjects = jsonObject;

                        // getNonEmptyString turns "" into null, and org.json's put removes a key
                        // when given null, so _mac, _imei, _imsi and similar keys end up absent
                        // rather than empty.
                        String mac = getNonEmptyString("");
                        String imei = getNonEmptyString("");
                        String imsi = getNonEmptyString("");
                        String afId = (mBuilder.getAfId() != null)
                                ? mBuilder.getAfId()
                                : "";
                        String afSource = (mBuilder.getAfSource() != null)
                                ? mBuilder.getAfSource()
                                : "";
                        String afCampaign = (mBuilder.getAfCampaign() != null)
                                ? mBuilder.getAfCampaign()
                                : "";

                        String afSite = (mBuilder.getAfSite() != null)
                                ? mBuilder.getAfSite()
                                : "";

                        // An empty Builder value such as afId "" becomes null here, so the "afid"
                        // key is omitted from the profile, unlike in event payloads where it is
                        // sent as "".
                        afId = getNonEmptyString(afId);
                        afSource = getNonEmptyString(afSource);
                        afCampaign = getNonEmptyString(afCampaign);
                        afSite = getNonEmptyString(afSite);

                        String gaId = getNonEmptyString("");
                        String oaid = getNonEmptyString("");

                        String cpu_abi  = getNonEmptyString("");

                        String chnl_flag = getNonEmptyString("");

                        String chnl_2flag = getNonEmptyString("");

                        String chnl_azb = getNonEmptyString("");

                        // A null channelAB also stays null, so _chnl_ab is omitted when the
                        // Builder has none.
                        String chnl_ab = getNonEmptyString(mBuilder.getChannelAB());


                        TimeZone timeZoneChina = TimeZone.getTimeZone("Asia/Shanghai"); //时区定义并获取北京时间
                        // Dashed date format, unlike the "yyyyMMdd HH:mm:ss" used for _fst_time in
                        // events.
                        SimpleDateFormat installTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        long installTimeStamp = ExtraUtils.getFirstInstallTime(ctx);
                        installTimeFormat.setTimeZone(timeZoneChina);
                        String _inst_time = installTimeFormat.format(new Date(installTimeStamp));

                        Map<String, Object> deviceInfo = SystemInformation.getInstance(ctx).getDeviceInfo();


                        try {
                            //包名、版本、渠道
                            jsonObject.put("_pkg", ExtraUtils.getAppPkgName(ctx));
                            jsonObject.put("_app_version", SystemInformation.getInstance(ctx).getAppVersionName());
                            jsonObject.put("_chnl", (mBuilder.getChannel() != null)
                                    ? mBuilder.getChannel()
                                    : "");
                            jsonObject.put("_manufacturer", deviceInfo.get("_mfr"));
                            jsonObject.put("_brand", deviceInfo.get("_brand"));

                            //Appsflyer
                            jsonObject.put("afid", afId);
                            jsonObject.put("afsource", afSource);
                            jsonObject.put("afcampaign", afCampaign);
                            jsonObject.put("afsite", afSite);


                            //地区语言
                            jsonObject.put("lang", ExtraUtils.getLocaleLanguageString(ctx));
                            jsonObject.put("zone", ExtraUtils.getOsTimeZone(ctx));


                            jsonObject.put("_ad_id", "");

                            //唯一标识
                            jsonObject.put("_andr_id", ExtraUtils.getAndroidID(ctx));
                            jsonObject.put("_dev_model", deviceInfo.get("_dev_model"));

                            jsonObject.put("_imei", imei);
                            jsonObject.put("_imsi", imsi);
                            jsonObject.put("_inst_time", _inst_time);
                            jsonObject.put("_inst_ver", ExtraUtils.getInstallVersionName(ctx));
                            jsonObject.put("_mac", mac);
                            jsonObject.put("_ori_chnl", mBuilder.getOriChannel());
                            jsonObject.put("_os_type", 1);
                            jsonObject.put("_dev_type", 1);
                            jsonObject.put("_os_version", deviceInfo.get("_os_ver"));
                            jsonObject.put("_region", "");
                            jsonObject.put("_gaid", gaId);
                            jsonObject.put("_chnl_flag", chnl_flag);
                            jsonObject.put("_chnl2_flag", chnl_2flag);
                            jsonObject.put("_chnl_country", "");
                            jsonObject.put("_chnl_azb", chnl_azb);
                            jsonObject.put("_chnl_ab", chnl_ab);
                            jsonObject.put("_oaid", oaid);
                            jsonObject.put("_cpu_abi", cpu_abi);

                            // Temporary properties staged by flushCurrentUserInfo(int, String) are
                            // merged in once and then nulled, so the null check skips them on
                            // later calls until new ones are staged.
                            if (tempJSONProperties != null && tempJSONProperties.length() > 0) {
                                NDUtils.mergeJSONObject(tempJSONProperties, jsonObject);
                                resetTempProperty();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        return jsonObject;
                    }
                },
                new NDUserInfoAgent.CustomUploadInterface() {
                    @Override
                    public boolean canUpload() {
                        return canAppUpload(ctx);
                    }

                    @Override
                    public void canUploadAccepted() {
                        canAppUploadAccepted(ctx);
                    }
                },
                new RemoteService() {
                    @Override
                    public String performRequest(String url, String params, boolean isGzipped, SSLSocketFactory socketFactory) throws IOException, JSONException, ServiceUnavailableException {
                        // As on the event side, a configured user host replaces the agent's URL
                        // with host plus the fixed user path.
                        if (mBuilder.getUserHostUrl() != null) {
                            url = mBuilder.getUserHostUrl() + "/UserStatServ/reportV2";
                        }

                        logUserInfo("Current request url is ==" + url + ",param is ==" + params);
                        // A null result covers timeouts, HTTP errors and interruption alike.
                        Object result = sendRequestInfoSync(ctx, url, params);

                        if (result != null) {
                            if (result instanceof String) {
                                JSONObject resJson ;
                                try{
                                    resJson = new JSONObject((String) result);
                                }catch (JSONException e){
                                    logUserInfo("request successful， but response is not valid date format.");
                                    throw new ServiceUnavailableException("Service unavailable");
                                }
                                // Codes are compared as strings, so "0" or "3009 " with a space
                                // would not match any case and would count as failure.
                                String code = resJson.getString("code");
                                String msg = resJson.getString("msg");
                                switch (code) {
                                    case "0000":
                                    case "9999":
                                    case "3009":
                                        logUserInfo("Request successful res code is==" + code);
                                        return "{code:0}";
                                    // 3001 still counts as delivered; only a non-empty msg is
                                    // logged as an error.
                                    case "3001": // 存在报错信息时输出
                                        if (!TextUtils.isEmpty(msg)) {
                                            NDLog.e(TAG, "【紧急】用户属性接口存在报错信息，请根据报错信息联系对应开发。！！！，报错信息 = " + msg);
                                        }
                                        logUserInfo("Request successful res code is==" + code);
                                        return "{code:0}";
                                    default:
                                        logUserInfo("request successful， but code is not valid");
                                        throw new ServiceUnavailableException("Service unavailable");
                                }
                            } else {
                                logUserInfo("Request successful but res fail");
                            }

                        } else {
                            logUserInfo("Bad Request");
                        }
                        throw new ServiceUnavailableException("Service unavailable");
                    }
                });

        isUserInfoSDKInitialized = true;
    }


    /**
     * Returns the input unchanged when it is non-empty, and null for both null and "".
     */
    private static String getNonEmptyString(String str) {
        String result = null;
        if (str != null && !"".equals(str)) {
            result = str;
        }
        return result;
    }


    /**
     * Persists asynchronously with apply(), so a process killed right after may lose the write.
     */
    private static void updateVersionString(Context ctx, String versionString) {
        if (sharedPreferences == null) {
            sharedPreferences = ctx.getSharedPreferences(Request_Pref_Key, Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(Request_Version_Key, versionString).apply();

    }

    private static String getVersionString(Context ctx) {
        if (sharedPreferences == null) {
            sharedPreferences = ctx.getSharedPreferences(Request_Pref_Key, Context.MODE_PRIVATE);
        }
        // Returns null when no version has been stored yet, which canAppUpload treats as a first
        // run.
        return sharedPreferences.getString(Request_Version_Key, null);
    }


    /**
     * Chooses whether a profile upload is due: yes with trigger 1 on first run, yes with trigger 5
     * when the app version changed, otherwise no. Nothing is stored here, so it keeps returning
     * true until canAppUploadAccepted runs.
     */
    private static boolean canAppUpload(Context ctx) {
        String ver = getVersionString(ctx);
        String newVer = SystemInformation.getInstance(ctx).getAppVersionName();
        if (ver == null) {
            trigger_type = 1;
            return true;
        } else {
            if (!ver.equals(newVer)) {
                trigger_type = 5;
                return true;
            } else {
                return false;
            }
        }
    }

    private static void canAppUploadAccepted(Context ctx) {
        String ver = getVersionString(ctx);
        String newVer = SystemInformation.getInstance(ctx).getAppVersionName();
        // Writes only when the stored value is missing or differs, which matches the two cases
        // where canAppUpload returned true.
        if (ver == null || !ver.equals(newVer)) {
            updateVersionString(ctx, newVer);
        }
    }


    /**
     * Zero is the value sent when no specific trigger is pending.
     */
    private static void resetTriggerType() {
        trigger_type = 0;
    }

    /**
     * Set to null rather than emptied; the next staging call creates a new object.
     */
    private static void resetTempProperty() {
        tempJSONProperties = null;
    }


    /**
     * Same blocking POST as sendRequestSync, including the 5-second, no-retry policy, but with the
     * user-info form fields.
     */
    private static Object sendRequestInfoSync(Context ctx, String url, final String params) {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return getEncryptInfoData(params);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("dbtid", mBuilder.getDbtId());
                headers.put("pkg", ExtraUtils.getAppPkgName(ctx));
                return headers;
            }
        };
        request.setTag("NDStatisticsThread");
        request.setRetryPolicy(new DefaultRetryPolicy(
                5 * 1000, 0, 0));
        VolleySingleton.getInstance(ctx).addToRequestQueue(request);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getEncryptData it sends no apiVer field, because the version travels inside the
     * payload as "apiver".
     */
    private static Map<String, String> getEncryptInfoData(String params) {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("ENCODE_DATA", EncryptUtil.DBT_EasyEncrypt(params));
        try {
            stringMap.put("sign", EncryptUtil.getMD5String(params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringMap;
    }



    /////////////////////// 用户信息上报部分 ////////////////

    /**
     * 设置自定义属性-单属性
     *
     * @param key      key
     * @param property property
     */
    public static void setUserProperty(String key, String property) {
        // Stores the property in the agent, refreshes the local cache, then forces an upload
        // carrying just this key through flushCurrentUserInfo(String), which uses trigger 0.
        NDUserInfoAgent.getInstance().setUserProperty(key, property);
        updateUserDefinedInfo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, property);
            flushCurrentUserInfo(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置属性-多个属性
     *
     * @param properties properties
     */
    public static void setUserProperties(String properties) {
        try {
            // Parsing happens first, so invalid JSON changes nothing and triggers no upload.
            JSONObject jsonObject = new JSONObject(properties);
            NDUserInfoAgent.getInstance().setUserProperties(jsonObject);
            updateUserDefinedInfo();
            flushCurrentUserInfo(properties);
        } catch (JSONException e) {
            logUserInfo("Set User Info Json Parse fail. ");
        }
    }

    /**
     * 取消设置某一个自定义属性
     *
     * @param key
     */
    public static void unsetUserProperty(String key) {
        // Only removes the property and refreshes the cache; unlike the setters, it does not force
        // an upload.
        NDUserInfoAgent.getInstance().unsetUserProperty(key);
        updateUserDefinedInfo();
    }

    /**
     * 取消设置自定义属性
     *
     * @param keyProperties
     */
    public static void unsetUserProperties(String keyProperties) {
        try {
            // keyProperties must be JSON object text; a parse failure is logged and nothing is
            // unset.
            JSONObject jsonObject = new JSONObject(keyProperties);
            NDUserInfoAgent.getInstance().unsetUserProperties(jsonObject);
            updateUserDefinedInfo();
        } catch (JSONException e) {
            logUserInfo("UnSet User Info Json Parse fail. ");
        }
    }

    /**
     * 清除所有自定义属性
     */
    public static void clearUserDefinedProperties() {
        // The cache is reloaded afterwards, so getUserDefinedProperty reflects the cleared state
        // at once.
        NDUserInfoAgent.getInstance().clearUserDefinedProperties();
        updateUserDefinedInfo();
    }

    /**
     * flushCurrentUserInfo，记录当前属性
     */

    public static void flushCurrentUserInfo(boolean isFlushFullUserRecords) {
        // Forwards the flag unchanged; no initialization check or trigger type is applied here.
        NDUserInfoAgent.getInstance().flushCurrentUserInfo(isFlushFullUserRecords);
    }

    /**
     * The trigger type is stored for the global-event callback, which sends it with the next
     * upload and then resets it.
     */
    public static void flushCurrentUserInfo(int triggerType) {
        if (!isUserInfoSDKInitialized) {
            logUserInfo("SDK 未初始化，请检查SDK是否已经初始化或者调用【flushCurrentUserInfo(triggerType)】过早");
            return;
        }
        trigger_type = triggerType;
        NDUserInfoAgent.getInstance().flushCurrentUserInfo();
    }

    public static void flushCurrentUserInfo(int triggerType, String properties) {
        // On a parse failure both the trigger and the staged properties are reset, so a bad string
        // cannot leave stale values for a later upload.
        trigger_type = triggerType;
        try {
            tempJSONProperties = new JSONObject(properties);
            NDUserInfoAgent.getInstance().flushCurrentUserInfo();
        } catch (JSONException e) {
            resetTriggerType();
            resetTempProperty();
            e.printStackTrace();
        }
    }

    /**
     * Uses trigger type 0 and returns early if the user-info side is not initialized.
     */
    public static void flushCurrentUserInfo(String properties) {
        if (!isUserInfoSDKInitialized) {
            logUserInfo("SDK 未初始化，请检查SDK是否已经初始化或者调用【flushCurrentUserInfo(triggerType)】过早");
            return;
        }
        flushCurrentUserInfo(0, properties);
    }

    /**
     * Forwards to the agent without touching trigger_type or the staged properties.
     */
    public static void flushCurrentUserInfo() {
        NDUserInfoAgent.getInstance().flushCurrentUserInfo();
    }


    /**
     * Loads the cache on first use; an empty key, a missing cache or a missing key all give null.
     */
    static Object getUserDefinedProperty(String key){
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if(mUserProperties == null){
            mUserProperties = NDUserInfoAgent.getInstance().getUserDefineProperties();
            if(mUserProperties == null){
                return null;
            }
        }

        if(mUserProperties.has(key)){
            try {
                return mUserProperties.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * 获取用户属性-优先返回预定义的用户属性，否则返回自定义属性。
     * @param key  key
     * @return 返回预定义属性或自定义属性
     */
    public static Object getUserProperty(String key) {
        // Predefined profile fields take priority: a key present in both sets returns the
        // predefined value, and a key only in custom properties falls through to
        // getUserDefinedProperty.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (predefinedUserInfoObjects == null) {
            return getUserDefinedProperty(key);
        }
        if(predefinedUserInfoObjects.has(key)){
            try {
                return predefinedUserInfoObjects.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return getUserDefinedProperty(key);
    }

    /**
     * Called after every change to user-defined properties so the cache matches the agent.
     */
    private static void updateUserDefinedInfo() {
        mUserProperties = NDUserInfoAgent.getInstance().getUserDefineProperties();
    }


    ////////////////////// Builder //////////////////////////////////////

    public static class Builder {

        /**
         * Returned by getDbtId, which fills the _dbt_id field and the "dbtid" header of every
         * request.
         */
        private String dbtId;
        private String devId;
        private String channel;
        private String oriChannel;
        /**
         * When null, event uploads keep the URL supplied by the agent.
         */
        private String hostUrl;
        private boolean isDebug;
        private int requestInterval;
        private String channelAB;
        private String afSource;
        private String afCampaign;
        private String afId;
        private String afSite;

        /**
         * When null, user-info uploads keep the URL supplied by the agent.
         */
        private String userHostUrl;

        public String getUserHostUrl() {
            return userHostUrl;
        }

        /**
         * Returns void, unlike most setters, so it cannot be chained.
         */
        public void setUserHostUrl(String userHostUrl) {
            this.userHostUrl = userHostUrl;
        }

        public String getChannel() {
            return channel;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public String getChannelAB() {
            return channelAB;
        }

        /**
         * Also returns void and cannot be chained; a null value is sent as "" in events but
         * omitted from the user profile.
         */
        public void setChannelAB(String channelAB) {
            this.channelAB = channelAB;
        }

        public String getHostUrl() {
            return hostUrl;
        }

        public Builder setHostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        public String getDbtId() {
            return dbtId;
        }

        public Builder setDbtId(String dbtId) {
            this.dbtId = dbtId;
            return this;
        }

        public String getDevId() {
            return devId;
        }

        public Builder setDevId(String devId) {
            this.devId = devId;
            return this;
        }

        public boolean isDebug() {
            return isDebug;
        }

        /**
         * Read by initSDKPre to switch NDLog output on or off.
         */
        public Builder setDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public int getRequestInterval() {
            return requestInterval;
        }

        public Builder setRequestInterval(int requestInterval) {
            this.requestInterval = requestInterval;
            return this;
        }


        public String getOriChannel() {
            return oriChannel;
        }

        public Builder setOriChannel(String oriChannel) {
            this.oriChannel = oriChannel;
            return this;
        }


        public String getAfSource() {
            return afSource;
        }

        public Builder setAfSource(String afSource) {
            this.afSource = afSource;
            return this;
        }

        public String getAfCampaign() {
            return afCampaign;
        }

        public Builder setAfCampaign(String afCampaign) {
            this.afCampaign = afCampaign;
            return this;
        }

        public String getAfId() {
            return afId;
        }

        public Builder setAfId(String afId) {
            this.afId = afId;
            return this;
        }

        public String getAfSite() {
            return afSite;
        }

        public Builder setAfSite(String afSite) {
            this.afSite = afSite;
            return this;
        }
    }

}
