/*
 * Debounces upload requests from ExperimentManager onto the shared scheduler, which then posts the
 * manager's uploadPending to the runtime's guard. upload builds one JSON body and tries the given
 * targets in order until one answers with a 2xx code. Scheduling has no effect until attach has
 * set a manager, and after cancel no upload is ever scheduled again. The manager, the pending
 * future and the cancelled flag are guarded by this object's lock, and lastUpload holds the timing
 * of the latest answered request.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules ExperimentManager's uploads and posts the results as JSON to the configuration's upload targets. */
public class ResultsUploader {
    private static final String TAG = ResultsUploader.class.getSimpleName();
    /**
     * Delay used by scheduleUpload; data changes wait the longer DATA_DELAY_MS.
     */
    private static final long UPLOAD_DELAY_MS = 1000;
    private static final long DATA_DELAY_MS = 15000;
    private static final int TIMEOUT_MS = 30000;

    private final String appKey;
    private final String packageName;
    private final ApptimizeRuntime runtime;
    private ExperimentManager manager;
    private ScheduledFuture<?> pending;
    private boolean cancelled;
    TimeRecord lastUpload;

    public ResultsUploader(String appKey, String packageName, ApiClient apiClient, ClientIdentity clientIdentity, Properties properties, ApptimizeRuntime runtime) {
        this.appKey = appKey;
        this.packageName = packageName;
        this.runtime = runtime;
    }

    public synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    public void scheduleUpload() {
        schedule(UPLOAD_DELAY_MS);
    }

    /** Results changed: tells the data listeners and uploads after a while. */
    public void onDataChanged() {
        // The manager is read under the lock, and the sinks are then told outside it, so listener
        // code never runs while holding the uploader's lock.
        ExperimentManager target;
        synchronized (this) {
            target = manager;
        }
        if (target == null) {
            return;
        }
        for (MetricsSink sink : target.metricsSinks) {
            sink.onDataChanged();
        }
        schedule(DATA_DELAY_MS);
    }

    public synchronized void cancel() {
        cancelled = true;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private synchronized void schedule(long delayMs) {
        if (cancelled || manager == null) {
            return;
        }
        // A pending upload due no later than the requested delay is kept. With 400 ms left, a
        // 15000 ms request is dropped; with 12000 ms left, a 1000 ms request replaces it. A later
        // request therefore never pushes an earlier upload back.
        if (pending != null && !pending.isDone() && pending.getDelay(TimeUnit.MILLISECONDS) <= delayMs) {
            return;
        }
        if (pending != null) {
            // cancel(false) does not interrupt an upload post that is already running.
            pending.cancel(false);
        }
        final ExperimentManager target = manager;
        // The scheduler thread only posts the work to the guard. The manager is captured now, so a
        // later attach does not change which manager this run uploads.
        pending = ExecutorHolder.scheduler.schedule(() -> runtime.getGuard().post(target::uploadPending), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Posts the results to the first target that accepts them; returns its connection, or null when none did. */
    public HttpURLConnection upload(List targets, ClientState state, ResultsV3 results, Map allAttributes, Map attributes,
                                    long lastVersion, List pending, ExperimentSnapshot snapshot) {
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            json.put("package", packageName);
            json.put("userId", runtime.getUserIdProvider().getUserId());
            json.put("stateId", state.getId());
            json.put("revision", state.getLoadRequest().getRevision());
            json.put("version", results.getVersion());
            json.put("lastVersion", lastVersion);
            json.put("results", results.serialize());
            json.put("attributes", new JSONObject(allAttributes));
            json.put("currentAttributes", new JSONObject(attributes));
            json.put("events", new JSONArray(pending));
            if (snapshot != null) {
                json.put("variants", new JSONObject(snapshot.getVariantIdsByName()));
                json.put("providers", new JSONObject(snapshot.getProviderValues()));
            }
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            ApptimizeLog.error(TAG, "Upload not built", e);
            return null;
        }
        // Targets are tried in list order, each turned into a URL through String.valueOf.
        for (Object target : targets) {
            long start = System.currentTimeMillis();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(String.valueOf(target)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                long end = System.currentTimeMillis();
                synchronized (this) {
                    // Recorded for every target that returned a status code, successful or not;
                    // targets that threw are not recorded.
                    lastUpload = new TimeRecord(this, start, end, end - start);
                }
                if (code >= 200 && code < 300) {
                    // Returned still connected, so the response can be read from it.
                    return connection;
                }
                ApptimizeLog.warn(TAG, "Upload to " + target + " answered " + code);
                // A non-2xx answer closes this connection and moves on to the next target.
                connection.disconnect();
            } catch (IOException e) {
                ApptimizeLog.warn(TAG, "Upload to " + target + " failed", e);
            }
        }
        // Reached when targets is empty or no target answered with a 2xx code.
        return null;
    }
}
