/*
 * Keeps a shared object of user-defined properties and uploads user-info records built from the
 * dynamic and global property providers. One record is uploaded at start when auto upload is on
 * and customUpload allows it, and one on each flush. setAutoUploadEnable must be called before
 * initContext, which also supplies the providers and the RemoteService that every record and
 * upload need. Records are built on the caller's thread and sent in order on one named uploader
 * thread. A failed send is tried again 10 s later on that thread, and again after each further
 * failure.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.NDUtils;
import com.weltaria.common.newstatistic.utils.RemoteService;
import com.weltaria.common.utils.NamedThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Uploads user-info records: one at start when the app allows it, and one at each flush. A record
 * is built on the caller's thread and uploaded on the agent's own; a failed upload is sent again
 * later.
 */
public class NDUserInfoAgent {

    private static final String TAG = "DBT-NDUserInfoAgent";
    private static final String DEFAULT_URL = "https://userstat.example/UserStatServ/reportV2";
    private static final long RETRY_DELAY = 10 * 1000L;

    private static NDUserInfoAgent instance;

    public interface UserInfoCustomGlobalEventInterface {
        JSONObject getCustomGlobalEvent();
    }

    public interface DynamicPropertiesInterface {
        JSONObject getDynamicSuperProperties();
    }

    public interface CustomUploadInterface {
        boolean canUpload();

        void canUploadAccepted();
    }

    /**
     * Included only in full flushes. The field is final so the monitor that every method locks on
     * never changes.
     */
    private final JSONObject userDefineProperties = new JSONObject();
    private final ScheduledExecutorService uploader = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("NDUserInfoAgent"));

    /**
     * Read only inside initContext, so changing it afterwards has no effect on the start upload.
     */
    private boolean autoUploadEnable;
    private UserInfoCustomGlobalEventInterface customGlobalEvent;
    private DynamicPropertiesInterface dynamicProperties;
    private CustomUploadInterface customUpload;
    private RemoteService remoteService;

    public static synchronized NDUserInfoAgent getInstance() {
        if (instance == null) {
            instance = new NDUserInfoAgent();
        }
        return instance;
    }

    public void setAutoUploadEnable(boolean autoUploadEnable) {
        this.autoUploadEnable = autoUploadEnable;
    }

    /**
     * Keeps the four parts; with auto upload on, uploads one record when customUpload allows it
     * and tells customUpload once the server has accepted it.
     */
    public void initContext(Context ctx, UserInfoCustomGlobalEventInterface customGlobalEvent,
                            DynamicPropertiesInterface dynamicProperties,
                            CustomUploadInterface customUpload, RemoteService remoteService) {
        this.customGlobalEvent = customGlobalEvent;
        this.dynamicProperties = dynamicProperties;
        this.customUpload = customUpload;
        this.remoteService = remoteService;
        // canUploadAccepted fires only after this start upload succeeds, possibly after retries; a
        // flush never calls it.
        if (autoUploadEnable && customUpload.canUpload()) {
            upload(buildRecord(false), true);
        }
    }

    public void setUserProperty(String key, Object value) {
        synchronized (userDefineProperties) {
            try {
                // An Android JSONObject removes the key when put is given a null value. put throws
                // for a null key or a non-finite number, and the property is then left unchanged.
                userDefineProperties.put(key, value);
            } catch (JSONException e) {
                NDLog.e(TAG, "user property " + key + " not set: " + e);
            }
        }
    }

    public void setUserProperties(JSONObject properties) {
        synchronized (userDefineProperties) {
            try {
                // Existing keys are overwritten. If the merge fails partway, the keys copied so
                // far stay set.
                NDUtils.mergeJSONObject(properties, userDefineProperties);
            } catch (JSONException e) {
                NDLog.e(TAG, "user properties not set: " + e);
            }
        }
    }

    public void unsetUserProperty(String key) {
        synchronized (userDefineProperties) {
            userDefineProperties.remove(key);
        }
    }

    /**
     * Unsets each key of the given object; its values don't matter.
     */
    public void unsetUserProperties(JSONObject keyProperties) {
        // Each key goes through unsetUserProperty, which takes the lock once per key, so other
        // threads may change the object between keys.
        Iterator<String> keys = keyProperties.keys();
        while (keys.hasNext()) {
            unsetUserProperty(keys.next());
        }
    }

    public void clearUserDefinedProperties() {
        synchronized (userDefineProperties) {
            Iterator<String> keys = userDefineProperties.keys();
            while (keys.hasNext()) {
                keys.next();
                // Removing through the iterator empties the same object in place, keeping the
                // monitor that the other methods synchronize on.
                keys.remove();
            }
        }
    }

    /**
     * A copy of the user-defined properties.
     */
    public JSONObject getUserDefineProperties() {
        synchronized (userDefineProperties) {
            try {
                // Round-tripping through a string gives a deep copy, so buildRecord and other
                // callers can change the result without touching the shared object.
                return new JSONObject(userDefineProperties.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    public void flushCurrentUserInfo() {
        flushCurrentUserInfo(false);
    }

    /**
     * Uploads the custom global event with the dynamic properties; with isFlushFullUserRecords,
     * every user-defined property too.
     */
    public void flushCurrentUserInfo(boolean isFlushFullUserRecords) {
        // remoteService is set only by initContext, so null means the agent has not started;
        // nothing is built or queued in that case.
        if (remoteService == null) {
            NDLog.e(TAG, "flushCurrentUserInfo before initContext: nothing uploaded");
            return;
        }
        upload(buildRecord(isFlushFullUserRecords), false);
    }

    private JSONObject buildRecord(boolean withUserDefineProperties) {
        // Dynamic properties and then global properties are merged over the user-defined ones, so
        // the global value wins on a shared key. For example, user {"lv":3} with global {"lv":5}
        // gives "lv":5.
        JSONObject record = withUserDefineProperties ? getUserDefineProperties() : new JSONObject();
        try {
            NDUtils.mergeJSONObject(dynamicProperties.getDynamicSuperProperties(), record);
            NDUtils.mergeJSONObject(customGlobalEvent.getCustomGlobalEvent(), record);
        } catch (JSONException e) {
            // A merge failure still returns the record, with whatever was merged before the error.
            NDLog.e(TAG, "user info record incomplete: " + e);
        }
        return record;
    }

    private void upload(final JSONObject record, final boolean isAutoUpload) {
        // A single uploader thread sends records in the order they were queued. A retry goes in
        // behind any uploads queued in the meantime.
        uploader.execute(() -> {
            try {
                remoteService.performRequest(DEFAULT_URL, record.toString(), false, null);
                if (isAutoUpload) {
                    customUpload.canUploadAccepted();
                }
            } catch (Exception e) {
                NDLog.e(TAG, "user info upload failed, sent again later: " + e);
                // The retry calls upload again with the same record and flag, so the accepted
                // callback still fires when a retried start upload succeeds. The record is not
                // rebuilt, so it keeps the values it had when it was first built.
                uploader.schedule(() -> upload(record, isAutoUpload), RETRY_DELAY, TimeUnit.MILLISECONDS);
            }
        });
    }
}
