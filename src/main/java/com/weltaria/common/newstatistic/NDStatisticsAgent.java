/*
 * Collects tracked events in a shared in-memory list and uploads them as one JSON array on a
 * single named scheduler thread, either on a repeating timer or as soon as the list reaches the
 * bulk size. An interval listener or setSendInterval must be in place before
 * initContextAfterPreInit, since the first schedule reads one of them. preInitContext must supply
 * the RemoteService, because send returns without doing anything while it is null. A batch is
 * removed from the list only after its request returns without throwing.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.NDUtils;
import com.weltaria.common.newstatistic.utils.RemoteService;
import com.weltaria.common.utils.NamedThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Queues the tracked events and sends them in batches, on its own thread, every interval or as
 * soon as the queue reaches the bulk size. Events leave the queue only when a send succeeds.
 */
public class NDStatisticsAgent {

    private static final String TAG = "DBT-NDStatisticsAgent";
    private static final String DEFAULT_URL = "https://eventstat.example/EventStatServ/report.do";
    private static final int DEFAULT_BULK_SIZE = 50;

    private static NDStatisticsAgent instance;

    public interface SendServerIntervalInterface {
        int getInterval();
    }

    public interface CalibrationTimeInterface {
        long getCalibrationTimeStamp();
    }

    public interface CustomGlobalEventInterface {
        JSONObject getCustomGlobalEvent();
    }

    /**
     * Guarded by its own monitor, because track runs on the callers' threads while send runs on
     * the sender thread.
     */
    private final List<JSONObject> events = new ArrayList<>();
    /**
     * With one thread, a timed round and a bulk-triggered send never overlap, so they cannot both
     * remove the same events.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("NDStatisticsAgent"));
    /**
     * The pending timed round, kept so that a reschedule can cancel it before it fires.
     */
    private ScheduledFuture<?> nextRound;

    private SendServerIntervalInterface intervalListener;
    private CalibrationTimeInterface calibrationTimeListener;
    private CustomGlobalEventInterface customGlobalEvent;
    private RemoteService remoteService;
    /**
     * An Integer, so that null means "not set" and the listener is asked instead.
     */
    private Integer sendInterval;
    private int bulkSize = DEFAULT_BULK_SIZE;

    public static synchronized NDStatisticsAgent getInstance() {
        if (instance == null) {
            instance = new NDStatisticsAgent();
        }
        return instance;
    }

    public void setIntervalListener(SendServerIntervalInterface intervalListener) {
        this.intervalListener = intervalListener;
    }

    public void setCalibrationTimeListener(CalibrationTimeInterface calibrationTimeListener) {
        this.calibrationTimeListener = calibrationTimeListener;
    }

    public void preInitContext(Context ctx, CustomGlobalEventInterface customGlobalEvent, RemoteService remoteService) {
        this.customGlobalEvent = customGlobalEvent;
        this.remoteService = remoteService;
    }

    /**
     * Starts the send rounds.
     */
    public void initContextAfterPreInit(Context ctx) {
        scheduleNextRound();
    }

    /**
     * The interval in ms between two send rounds; it replaces the listener's and takes effect at
     * once.
     */
    public void setSendInterval(Integer sendInterval) {
        this.sendInterval = sendInterval;
        scheduleNextRound();
    }

    public void setBulkSize(Integer bulkSize) {
        this.bulkSize = bulkSize;
    }

    /**
     * Queues the event with its time (the calibrated server time when there is one) and its
     * properties over the custom global event.
     */
    public void track(String eventId, JSONObject properties) {
        // With no listener, or a listener that returns 0 or less, the time below falls back to the
        // device clock.
        long time = calibrationTimeListener == null ? 0 : calibrationTimeListener.getCalibrationTimeStamp();
        JSONObject event = new JSONObject();
        try {
            JSONObject allProperties = new JSONObject();
            if (customGlobalEvent != null) {
                // Global properties go in first and the event's own properties are merged over
                // them, so the event wins on a shared key. For example, global {"a":1} with
                // properties {"a":2} gives "a":2.
                NDUtils.mergeJSONObject(customGlobalEvent.getCustomGlobalEvent(), allProperties);
            }
            NDUtils.mergeJSONObject(properties, allProperties);
            event.put("event_id", eventId);
            event.put("time", time > 0 ? time : System.currentTimeMillis());
            event.put("properties", allProperties);
        } catch (JSONException e) {
            // A failed merge drops the whole event rather than queueing a partial one.
            NDLog.e(TAG, "event " + eventId + " dropped: " + e);
            return;
        }
        synchronized (events) {
            events.add(event);
            // Each add that leaves the queue at or above the bulk size (default 50) hands one send
            // to the sender thread. That send runs after any task already queued there.
            if (events.size() >= bulkSize) {
                sender.execute(this::send);
            }
        }
    }

    private synchronized void scheduleNextRound() {
        if (nextRound != null) {
            // false lets a round that is already sending finish. That round reschedules itself
            // afterwards, and that call cancels whatever is pending, so only one timed round stays
            // queued.
            nextRound.cancel(false);
        }
        // setSendInterval's value takes precedence. Otherwise the listener is asked anew on every
        // round, so a changed value applies from the next round.
        int interval = sendInterval != null ? sendInterval : intervalListener.getInterval();
        // The next round is scheduled only after this send finishes, so rounds are spaced by the
        // interval plus the time the send takes, not at a fixed rate.
        nextRound = sender.schedule(() -> {
            send();
            scheduleNextRound();
        }, interval, TimeUnit.MILLISECONDS);
    }

    private void send() {
        JSONArray batch;
        synchronized (events) {
            if (events.isEmpty() || remoteService == null) {
                return;
            }
            // A snapshot is taken under the lock, and the request runs outside it, so track is not
            // blocked while the network call is in progress.
            batch = new JSONArray(events);
        }
        try {
            remoteService.performRequest(DEFAULT_URL, batch.toString(), false, null);
            synchronized (events) {
                // Only send removes events, and it runs only on the sender thread, so the first
                // batch.length() entries are still this batch. Events tracked during the request
                // come after them and stay queued for the next round.
                events.subList(0, batch.length()).clear();
            }
            NDLog.d(TAG, batch.length() + " events sent");
        } catch (Exception e) {
            // On any failure the batch stays at the head of the queue and goes out again with
            // newer events in the next round.
            NDLog.e(TAG, batch.length() + " events kept for the next round: " + e);
        }
    }
}
