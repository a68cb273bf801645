/*
 * Fetches remote key/value configuration in the background, caches it in memory and in shared
 * preferences, and keeps an estimate of the server clock. init stores the builder, request queue
 * and context on the singleton, and updateOnlineConfig builds a map of device and app fields and
 * starts a single-thread scheduler running SyncTask. Each run serializes the map with Gson,
 * encrypts and signs it into the query of a Volley POST, waits for the reply, decrypts it and
 * parses it. A "0000" code stores paramValueMap and reschedules after DELAY, while failures retry
 * every TRY_PERIOD and fall back to DELAY after RETRY_NUM attempts. Server timestamps are paired
 * with elapsedRealtime so a current server time can be derived without a new request.
 */
package com.weltaria.common.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltaria.common.SharedPreferencesUtil;
import com.weltaria.common.newstatistic.SystemInformation;
import com.weltaria.common.standalone.ExtraUtils;
import com.weltaria.common.utils.AESCrypt;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.NamedThreadFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lazily created singleton whose constructor reads mBuilder, so init must run before the first
 * instance() call or construction throws.
 */
class DBTOnlineConfigNew {

    /**
     * With TRY_PERIOD and TIME_OUT, ten failed attempts can take about ten 10 s waits plus 5 s
     * gaps before the long DELAY wait begins.
     */
    public static final int RETRY_NUM = 10; // 尝试在线更新的次数
    public static final int TIME_OUT = 10000; // 每次获取结果时间
    /**
     * 1800000 ms is 30 minutes, used as the initial delay of the scheduler restarted after a
     * success or after RETRY_NUM failures.
     */
    public static final long DELAY = 1800000L; // 每次获取时间
    public static final long TRY_PERIOD = 5000L; // 每次尝试获取的间隔

    private static final String TASK_NAME = "updateOnlineConfig2";

    public static final String TAG = "DBT-NewOnlineParams";

    public static String ONLINE_SP_KEY_NAME = "onlineSp2";// 存储在线参数的preference名
    public static String ONLINE_SP_KEY_JSON = "onlineJson2";// 存储在线参数对应最终值的json名

    public static final String actionUrl = "/DbtRemoteConfig/getParameter/obtain";

    private static final Object lock = new Object();

    /**
     * volatile so the double-checked locking in instance() never publishes a partly built object;
     * lock guards only this creation.
     */
    private static volatile DBTOnlineConfigNew instance;

    /**
     * Set only after a successful fetch, from the scheduler thread.
     */
    private boolean isLoadedOnlineConfigAtLaunch = false;

    /**
     * True while a SyncTask run is in progress; resetOnlineConfigRequestImmediately reads it so it
     * does not restart mid-request.
     */
    volatile boolean isRequestIng = false;

    private RequestQueue requestQueue;

    private Context context;

    private String curBaseUrl = "https://remotecfg.example:8445";

    /**
     * Map built by the three-string updateOnlineConfig and reused by
     * resetOnlineConfigRequestImmediately; the overload taking an explicit map leaves it
     * unchanged.
     */
    private Map<String, Object> mRequestBean;

    private static DBTOnlineConfigAgent.Builder mBuilder;

    /**
     * Executor from the latest startRun; each start replaces it.
     */
    volatile ScheduledExecutorService mTimer;

    /**
     * Null until the first read or fetch, then created in saveAllOnlineConfigParams.
     */
    private ConcurrentHashMap<String, String> allParamsMap;

    /**
     * 由客户端请求服务未器，返回的时间戳
     */
    private Long serverTime;

    /**
     * 最后的本机开机时间
     */
    public Long lastLocalElapseTime;

    private String serverTimeZoneS;


    private DBTOnlineConfigNew() {

        // The builder host overrides the default only when non-null; later init calls do not
        // change it once the singleton exists.
        curBaseUrl = mBuilder.getHostUrl() == null ? curBaseUrl : mBuilder
                .getHostUrl();
    }


    public static DBTOnlineConfigNew instance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DBTOnlineConfigNew();
                }
            }
        }
        return instance;
    }

    /**
     * mBuilder is set before instance() so the constructor, on the first call, can read the host
     * URL.
     */
    public static DBTOnlineConfigNew init(Context context, RequestQueue mQueue,
                                          DBTOnlineConfigAgent.Builder builder) {
        mBuilder = builder;
        DBTOnlineConfigNew onlineConfigInstance = instance();
        onlineConfigInstance.requestQueue = mQueue;
        onlineConfigInstance.context = context;
        return onlineConfigInstance;
    }

    public DBTOnlineConfigNew updateOnlineConfig() {

        // Empty strings make createRequstBean fall back to the builder and system values.
        return updateOnlineConfig("", "", "");
    }

    public DBTOnlineConfigNew updateOnlineConfig(String dbtId, String channel,
                                                 String appVersionName) {
        Map<String, Object> requstBean = createRequstBean(context, dbtId,
                channel, appVersionName);

        mRequestBean = requstBean;

        // Delay 0 runs the first fetch at once; later runs start TRY_PERIOD after the previous one
        // ends.
        startRun(context, requestQueue, requstBean, 0, TRY_PERIOD);

        return instance();
    }

    public DBTOnlineConfigNew updateOnlineConfig(Context context, RequestQueue requestQueue,
                                                 Map<String, Object> requstBean) {
        startRun(context, requestQueue, requstBean, 0, TRY_PERIOD);

        return instance();
    }

    /**
     * Returns "" for an unknown key and for any exception, such as a null mBuilder when the cache
     * must be filled from preferences.
     */
    public static String getConfigParams(String key) {
        String ret = "";
        try {
            if (instance().allParamsMap == null) {
                SharedPreferences sp = getSharedPreferences(mBuilder
                        .getCtx());
                String json = sp.getString(ONLINE_SP_KEY_JSON, "");
                instance().saveAllOnlineConfigParams(json);
            }
            if (instance().allParamsMap.containsKey(key))
                ret = instance().allParamsMap.get(key);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns a copy, so callers changing it do not touch the cache.
     */
    HashMap<String, String> getAllOnlineConfigParams() {
        if (instance().allParamsMap == null) {
            String json = getSharedPreferences(mBuilder.getCtx())
                    .getString(ONLINE_SP_KEY_JSON, "");
            saveAllOnlineConfigParams(json);
        }
        return new HashMap<>(instance.allParamsMap);
    }

    private void saveJsonToSP(Context context, String key, String json) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor Ed = sp.edit();
        Ed.putString(key, json);
        // apply writes to disk asynchronously and does not report failure.
        Ed.apply();
    }

    /**
     * Non-empty arguments override builder values, e.g. channel "" with builder channel "x" gives
     * "_chnl" = "x"; any exception while collecting fields is rethrown as RuntimeException out of
     * updateOnlineConfig.
     */
    private Map<String, Object> createRequstBean(Context context, String dbtId,
                                                 String channel, String appVersionName) {
        Map<String, Object> requstBean;
        String currentDBTId = "";
        String currentChannel = "";
        String currentAppVersionName = "";
        String oriChannel = "";

        try {
            currentDBTId = mBuilder.getDbtId();
            currentAppVersionName = SystemInformation.getInstance(context)
                    .getAppVersionName();
            currentChannel = mBuilder.getChannel() == null ? "" : mBuilder
                    .getChannel();
            oriChannel = mBuilder.getOriChannel() == null ? "" : mBuilder.getOriChannel();
            dbtId = TextUtils.isEmpty(dbtId) ? currentDBTId : dbtId;
            currentDBTId = dbtId;

            channel = TextUtils.isEmpty(channel) ? currentChannel : channel;
            currentChannel = channel;

            appVersionName = TextUtils.isEmpty(appVersionName) ? currentAppVersionName
                    : appVersionName;
            currentAppVersionName = appVersionName;

            // The install time is formatted in a fixed UTC+8 zone regardless of device settings,
            // e.g. epoch 0 becomes "1970-01-01 08:00:00".
            TimeZone curTZ = TimeZone.getTimeZone("Asia/Shanghai");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            long firstLaunch = ExtraUtils.getFirstInstallTime(context);
            formatter.setTimeZone(curTZ);
            String firstS = formatter.format(new Date(firstLaunch));

            boolean isDebug = mBuilder.getIsDebug();

            String osTimeZone = ExtraUtils.getOsTimeZone(context);

            requstBean = new HashMap<>();
            requstBean.put("_pkg", ExtraUtils.getAppPkgName(context));
            requstBean.put("_manufacturer",
                    Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
            requstBean.put("_brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
            requstBean.put("afsource", ""); // af或其它归因网站的mediasource
            requstBean.put("afcampaign", ""); // af或其它归因网站
            requstBean.put("zone", osTimeZone);
            requstBean.put("_ad_id", "");
            requstBean.put("_dev_model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
            requstBean.put("_inst_time", firstS);
            requstBean.put("_inst_ver", ExtraUtils.getInstallVersionName(context));
            requstBean.put("_ori_chnl", oriChannel);

            // Stored as an int, so Gson writes it unquoted.
            requstBean.put("_os_version", Build.VERSION.SDK_INT);// sdk
            // 版本号
            requstBean.put("_chnl_flag", "");
            requstBean.put("_chnl2_flag", "");
            requstBean.put("_chnl_country", "");
            requstBean.put("_chnl_azb", "");
            requstBean.put("_chnl_ab", "");

            requstBean.put("_dbt_id", currentDBTId);
            requstBean.put("_dev_id", ExtraUtils.getDeviceId(context));
            requstBean.put("_chnl", channel);
            requstBean.put("lang", ExtraUtils.getLocaleLanguageString(context));
            requstBean.put("_app_version", appVersionName); // 不能为空
            requstBean.put("is_new", getIsFirstReport(context));
            // is_test is added only in debug; otherwise the key is absent rather than false.
            if (isDebug) {
                requstBean.put("is_test", true);
            }

        } catch (Exception e) {
            throw new RuntimeException("没有UMENG_APPKEY");
        }
        return requstBean;
    }


    /**
     * True while the launcher day count is 0 or 1.
     */
    public boolean getIsFirstReport(Context context) {
        long dayCount = ExtraUtils.getLauncherDays(context);
        if (dayCount < 2) {
            return true;
        }
        return false;
    }

    public boolean getHasLoadedOnlineConfigAtLaunch() {
        return isLoadedOnlineConfigAtLaunch;
    }

    public void notifyLoadedOnlineConfigAtLaunch() {
        isLoadedOnlineConfigAtLaunch = true;
    }


    /**
     * Returns false and does nothing while a request runs; otherwise restarts immediately with the
     * stored map.
     */
    public boolean resetOnlineConfigRequestImmediately() {
        boolean bRet = true;
        if (!isRequestIng) {
            restartRun(mTimer, context, requestQueue, mRequestBean, 0L, TRY_PERIOD);
        } else {
            bRet = false;
        }
        return bRet;
    }

    public boolean updateDeviceIdIfEmpty() {
        boolean isUpdate = false;
        Map<String, Object> bean = mRequestBean;
        if (bean != null) {
            String deviceID = (String) bean.get("_dev_id");
            TextUtils.isEmpty(deviceID);
        }
        return isUpdate;
    }

    /**
     * 开始执行timer
     *
     * @param delay  delay时间后被执行
     * @param period 每隔period时间执行一次
     */
    private void startRun(Context context, RequestQueue requestQueue,
                          Map<String, Object> requstBean, long delay, long period) {

        ScheduledExecutorService timer = Executors.newScheduledThreadPool(1,
                new NamedThreadFactory("OnlineConfigNewThreadPool"));

        SyncTask timerTask = new SyncTask(timer, context, requestQueue,
                requstBean);
        // Fixed delay means the next run starts period ms after the previous finishes, so runs of
        // one executor never overlap.
        timer.scheduleWithFixedDelay(timerTask, delay, period,
                TimeUnit.MILLISECONDS);
        mTimer = timer;
    }


    /**
     * synchronized so restarts from different executors do not interleave; both the caller's
     * executor and mTimer are stopped because they can differ once a newer scheduler has started.
     */
    private synchronized void restartRun(ScheduledExecutorService timer,
                            Context context, RequestQueue requestQueue,
                            Map<String, Object> requstBean, long delay, long period) {
        stopRun(timer);
        stopRun(mTimer);
        startRun(context, requestQueue, requstBean, delay, period);
    }

    private void stopRun(ScheduledExecutorService timer) {
        if (timer != null) {
            // shutdown lets a running task finish but cancels its future periodic runs, so a task
            // may call restartRun on its own executor.
            timer.shutdown();
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(ONLINE_SP_KEY_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Run as a plain Runnable by the executor; retryCount lives per instance, so each new
     * scheduler starts counting from zero.
     */
    class SyncTask extends TimerTask {


        private ScheduledExecutorService timer;
        private int retryCount = 0;
        private Context ctx;
        private RequestQueue queue;
        private Map<String, Object> requstBean;


        public SyncTask(ScheduledExecutorService timer, Context ctx,
                        RequestQueue queue, Map<String, Object> requstBean) {
            super();
            this.ctx = ctx;
            this.timer = timer;
            this.queue = queue;
            this.requstBean = requstBean;
        }

        @Override
        public void run() {

            // Set before try and cleared in finally, so an exception still clears the flag.
            lockRequestState();
            try {
                // A zero count marks the first attempt of a cycle.
                if (retryCount == 0)
                    reportStart();

                String jsonData = syncGetOnlineData(ctx, queue, requstBean);

                String code = parseResultData(ctx, jsonData);

                if ("0000".equals(code)) {
                    reportSuccess(retryCount);
                    retryCount = 0;
                    // Replaces this executor with one whose first run waits DELAY.
                    restartRun(timer, ctx, queue, requstBean, DELAY, TRY_PERIOD);
                    notifyLoadedOnlineConfigAtLaunch();
                } else {
                    restartByNetErrResult();
                }
            } catch (InterruptedException e) {
                // Restore the interrupted status
                restartByException(e);
                // Restores the interrupt flag cleared by the blocking get.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                restartByException(e);
            } catch (TimeoutException e) {
                restartByException(e);
            } catch (Exception e) {
                restartByException(e);
            } finally {
                releaseRequestState();
            }
        }

        private void restartByException(Exception e) {
            restart();
        }

        private void restartByNetErrResult() {
            restart();
        }

        /**
         * Below RETRY_NUM the same executor simply retries after TRY_PERIOD; e.g. count 9 becomes
         * 10, reaches RETRY_NUM, reports failure and waits DELAY.
         */
        private void restart() {
            ++retryCount;
            if (retryCount >= RETRY_NUM) {
                reportFailed();
                retryCount = 0;
                restartRun(timer, ctx, queue, requstBean, DELAY, TRY_PERIOD);
            }
        }
    }

    void lockRequestState() {
        isRequestIng = true;
    }

    void releaseRequestState() {
        isRequestIng = false;
    }

    /**
     * 在线获取某个版本和渠道的参数
     *
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws InterruptedException
     */
    private String syncGetOnlineData(Context context, RequestQueue queue, Map<String, Object> requstBean)
            throws Exception {

        // The future serves as both success and error listener; get blocks the scheduler thread,
        // not Volley's.
        RequestFuture<String> future = RequestFuture.newFuture();

        String requstDataJson = new Gson().toJson(requstBean);

        // The payload travels in the URL query with an empty body; sign is the MD5 of the
        // plaintext JSON.
        String enc_data = EncryptUtil.DBT_EasyEncrypt(requstDataJson);
        String sign = EncryptUtil.getMD5String(requstDataJson);
        String scVer = "1.1";
        String params = String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s&scVer=%s",
                enc_data, sign, scVer);
        String url = getFullUrl(actionUrl
                + params);
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, future, future);

        request.setTag("OnlineConfigNewThread");
        queue.add(request);

        // Throws TimeoutException after TIME_OUT ms and ExecutionException on a Volley error, both
        // handled in SyncTask.run.
        String result = future.get(TIME_OUT, TimeUnit.MILLISECONDS);

        return AESCrypt.decrypt(result, "AES_KEY_PLACEHOLDER", "0000000000000000");
    }


    /**
     * 解析服务器返回的结果数据
     *
     * @param dataJson
     * @return "0000"成功 其它 失败
     */
    private String parseResultData(Context ctx, String dataJson) {
        // Any failure, such as a missing "code" or "paramValueMap", is swallowed and yields "-1";
        // the timestamp and zone read before that point are still stored.
        String rStr = "-1";
        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(dataJson).getAsJsonObject();

            JsonElement codeElem = jsonObject.get("code");

            JsonElement timeStampElem = jsonObject.get("unixTimeStamp");
            if (timeStampElem != null)
                setDynamicTime(timeStampElem.getAsLong());

            JsonElement zonetimeStr = jsonObject.get("zoneTime");
            if (zonetimeStr != null)
                setServerTZ(zonetimeStr.getAsString());

            if (codeElem.isJsonPrimitive()
                    && "0000".equals(codeElem.getAsJsonPrimitive()
                    .getAsString())) {
                JsonObject paramsJsObj = (JsonObject) jsonObject
                        .get("paramValueMap");
                String onlineParams = paramsJsObj.toString();
                // Persisted first so getConfigParams can rebuild the map after a restart.
                saveJsonToSP(ctx, ONLINE_SP_KEY_JSON, onlineParams);
                saveAllOnlineConfigParams(onlineParams);
                rStr = "0000";
            }

        } catch (Exception exception) {
        }
        return rStr;
    }

    /**
     * 把在线参数保存着HashMap中
     *
     * @param onlineParams
     */
    private void saveAllOnlineConfigParams(String onlineParams) {
        // Empty input or "{}" keeps the current map, creating an empty one if none exists.
        if (instance.allParamsMap == null) {
            instance.allParamsMap = new ConcurrentHashMap<String, String>();
        }
        if (!TextUtils.isEmpty(onlineParams) && !"{}".equals(onlineParams)) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = (JsonObject) jsonParser
                        .parse(onlineParams);
                // Cleared before refilling so keys the server dropped disappear; a parse failure
                // leaves it empty.
                instance().allParamsMap.clear();
                Set<String> keys = jsonObject.keySet();
                for (String key : keys) {
                    String value = "";
                    JsonElement valueElement = jsonObject.get(key);
                    // Primitives keep their text and others their JSON, e.g.
                    // {"a":1,"b":[1,2],"c":null} gives "1", "[1,2]" and "null".
                    if (valueElement != null && valueElement.isJsonPrimitive()) {
                        value = valueElement.getAsString();
                    } else if (valueElement != null) {
                        value = valueElement.toString();
                    }

                    if (value != null && key != null) {
                        instance().allParamsMap.put(key, value);
                    }
                }
            } catch (Exception exception) {
                instance().allParamsMap.clear();
            }
        }
    }

    /**
     * Holds the same encrypted data and MD5 sign that syncGetOnlineData sends in its query; a
     * signing exception is printed and leaves sign out.
     */
    private Map<String, String> getEncryptData(String requstDataJson) {
        Map<String, String> dataJson = new HashMap<>();
        String enc_data = EncryptUtil.DBT_EasyEncrypt(requstDataJson);
        dataJson.put("ENCODE_DATA", enc_data);
        try {
            dataJson.put("sign", EncryptUtil.getMD5String(requstDataJson));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataJson;
    }

    private String getFullUrl(String url) {
        return curBaseUrl + url;
    }

    /**
     * Puts appSign under the caller-chosen appCmd key and the payload under ENCODE_DATA, using
     * DBT_DynamicEncrypt.
     */
    private HashMap<String, String> getHttpHeardToJson(Context ctx,
                                                       String requstDataJson, String appSign, String appCmd) {
        HashMap<String, String> header = new HashMap<>();
        header.put(appCmd, appSign);
        String enc_data = EncryptUtil.DBT_DynamicEncrypt(requstDataJson);

        header.put("ENCODE_DATA", enc_data);

        return header;
    }

    private void reportStart() {
        if (!isReport()) {
            return;
        }
        Map<String, Object> subValue = new HashMap<>();
        subValue.put("name", "start");
    }

    private void reportSuccess(int count) {
        if (!isReport()) {
            return;
        }
        Map<String, Object> subValue = new HashMap<>();
        subValue.put("result", "success");
        subValue.put("count", count);

    }

    private void reportFailed() {
        if (!isReport()) {
            return;
        }
        Map<String, Object> subValue = new HashMap<>();
        subValue.put("result", "failed");
    }


    /**
     * Gates the three report methods; with false they return at once.
     */
    public boolean isReport() {
        return false;
    }

    /**
     * Returns the last stored server stamp, not advanced by elapsed time.
     */
    public long getServerTime() {

        return getLocalServerTime();
    }

    /**
     * 开机一放置的时间+服务器时间
     *
     * @return
     */
    public long getDynamicServerTime() {
        // E.g. stamp 1000000, stored elapsed 5000 and current elapsed 65000 give 1060000; a
        // current elapsed below the stored one, as after a reboot, resets both and returns 0.
        long result = 0;
        // 1上次的本地开机（原serverTime）时间为空，直接返回0
        long localTimeStamp = getLocalServerTime();
        if (localTimeStamp == 0)
            return result;

        long curElap = SystemClock.elapsedRealtime();
        long preElapse = getLastLocalElapseTime();
        // 2上次本地开机时间与本次开机时间间隔大于等于零（表示本次开机在服务器更new时间后）得到动态时间
        if (preElapse != 0l && preElapse <= curElap) {
            result = localTimeStamp + curElap - preElapse;
        }
        // 3间隔时间为0或且之前保存了localStamp，为上次开机以保存的时间，清空preference的LocalStamp，preElapse
        else {
            resetDynamicTime();
        }

        return result;
    }

    private long getLastLocalElapseTime() {
        // Read from preferences once; later calls use the cached value.
        if (lastLocalElapseTime == null) {
            lastLocalElapseTime = SharedPreferencesUtil.getInstance().getLong(mBuilder.getCtx(),
                    "DBT_DynamicServerTimeKey", 0L);
        }
        return lastLocalElapseTime;
    }

    /**
     * 服务器更新上次的时间戳
     *
     * @return
     */
    private long getLocalServerTime() {
        if (serverTime == null) {
            serverTime = SharedPreferencesUtil.getInstance().getLong(mBuilder.getCtx(),
                    "DBT_ServerTimeKey", 0L);
        }
        return serverTime;
    }

    /**
     * 重置之前记录的发送给服务器端的时间戳，开机时间，服务器返回的时间戳
     */
    private void resetDynamicTime() {
        // Clears memory and preferences so getDynamicServerTime returns 0 until the next server
        // reply.
        serverTime = lastLocalElapseTime = 0L;
        SharedPreferencesUtil.getInstance().setLong(mBuilder.getCtx(), "DBT_ServerTimeKey", 0L);
        SharedPreferencesUtil.getInstance().setLong(mBuilder.getCtx(), "DBT_DynamicServerTimeKey", 0L);
    }

    private void setDynamicTime(long _time) {
        serverTime = _time;
        // Captures elapsedRealtime right when the stamp arrives, so later elapsed differences
        // advance it.
        lastLocalElapseTime = SystemClock.elapsedRealtime();
        SharedPreferencesUtil.getInstance().setLong(mBuilder.getCtx(), "DBT_ServerTimeKey", serverTime);
        SharedPreferencesUtil.getInstance().setLong(mBuilder.getCtx(), "DBT_DynamicServerTimeKey", lastLocalElapseTime);

    }

    public String getExactServerTime() {
        if (serverTimeZoneS == null) {
            serverTimeZoneS = SharedPreferencesUtil.getInstance().getString(mBuilder.getCtx(),"DBT_ServerTimeZoneKey","");
        }
        // Returns null when no zone has been stored.
        return TextUtils.isEmpty(serverTimeZoneS) ? null : serverTimeZoneS;
    }

    void setServerTZ(String timeZoneS) {
        // A null zone is ignored, keeping the previous value.
        if (timeZoneS != null) {
            this.serverTimeZoneS = timeZoneS;
            SharedPreferencesUtil.getInstance().setString(mBuilder.getCtx(),"DBT_ServerTimeZoneKey",serverTimeZoneS);
        }
    }

}
