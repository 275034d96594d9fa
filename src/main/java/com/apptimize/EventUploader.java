package com.apptimize;

import android.os.StrictMode;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts events, stamps them with sequence numbers and times and hands them
 * to the executor for storage and upload.
 * <p>
 * Also reconciles the pending count and the last known state after a batch
 * has been uploaded.
 */
public class EventUploader {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };
    private static final String TAG = EventUploader.class.getSimpleName();

    private final TaskExecutor executor;
    private final LocalStore storage;
    private final EventStore settings;
    private final SessionStore dispatcher;
    private final StoreResolver queue;
    final ApptimizeRuntime sdk;
    PauseHook pipeline;
    private long serverTime;
    private volatile boolean closed = false;
    private long sequenceNumber, firstSequence;
    private int pendingCount;
    private boolean resetPending = false;

    CountDownLatch ready = new CountDownLatch(1);
    private Map<String, Object> serverState;
    private static final long bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Reverses the XOR cipher applied to the string constants of this class.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) return s;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Restores the sequence number, time and state from the first stored event.
     */
    public EventUploader(LocalStore storage, EventStore settings, SessionStore dispatcher, UploaderRegistry registry, ApptimizeRuntime sdk, StoreResolver queue, TaskExecutor executor) {
        this.storage = storage;
        this.settings = settings;
        this.dispatcher = dispatcher;

        this.sequenceNumber = 0;
        this.serverTime = 0;
        this.pendingCount = 0;

        this.sdk = sdk;
        this.queue = queue;
        this.executor = executor;
        try {
            pipeline = new HookBuilder(this).method(STRINGS[30], EventUploader.class.getDeclaredMethod("processRequest", EventBuilder.class, UploadMode.class)).create(sdk.getGuard());
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.errorWithCause(TAG, STRINGS[28], e);
        }

        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            final TransactionHandle t = storage.getDatabase().openReader();
            try {
                JSONObject first = t.readFirst();
                int pendingTotal = t.count();
                t.markSuccessful();
                if (first != null) {
                    sequenceNumber = EventItem.readSequence(first);
                    serverTime = EventItem.readTime(first);
                    serverState = Collections.unmodifiableMap(new HashMap<String,Object>(EventItem.readState(first)));
                    pendingCount = pendingTotal;
                }
            } catch (JSONException e) {
                ApptimizeLog.errorWithCause(TAG, STRINGS[29], e);
            } finally {
                t.end();
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        firstSequence = sequenceNumber;

        registry.register(this);
    }

    public synchronized void shutdown() {
        closed = true;
        queue.close();
    }

    /**
     * Replaces the ready latch and schedules a reset task on the executor.
     */
    public void reset() {
        ready = new CountDownLatch(1);
        executor.execute(new ResetTask(this));
    }

    public void signalReady(){
        ready.countDown();
    }

    /**
     * Stores a queued event and updates the pending count. Run on the executor.
     */
    private synchronized void processRequest(EventBuilder task, UploadMode who) {
        if (closed) {
            return;
        }
        sdk.getGuard().checkThread();
        stampCount(task);

        EventItem header = task.build();
        int code = header.getCode();

        if (this.sequenceNumber < header.sequence) {
            Map<String, Object> mention = new HashMap<String, Object>();
            mention.put(STRINGS[22], STRINGS[21]);
            mention.put(STRINGS[27], firstSequence);
            mention.put(STRINGS[26], this.sequenceNumber);
            mention.put(STRINGS[19], pendingCount);
            mention.put(STRINGS[23], header.sequence);
            sdk.getTracker().track(EventType.SEQUENCE_GAP, mention);

            ApptimizeLog.error(TAG, STRINGS[25] + mention);
        }

        // At exactly 1000 pending events the result is rebuilt; above that the event is dropped
        if (pendingCount == 1000 && code != 12 || pendingCount > 1000) {
            if (pendingCount > 1000) {
                ApptimizeLog.severe(TAG, STRINGS[20]);
                return;
            }
            header = loadResponse(pendingCount);
        }

        checkConsistency(header);
        queue.add(header);
        try {
            dispatcher.update(header.getSession());
        } catch (JSONException e) {
            ApptimizeLog.severeWithCause(TAG, STRINGS[24], e);
        }
        pendingCount++;
        serverState = header.getState();

        if (who == UploadMode.IMMEDIATE) {
            queue.persist();
        }
    }

    protected synchronized void enqueue(EventBuilder event, UploadMode who) {
        resetPending = event.build().getCode() == 14;

        EventChecks.validate(event);
        executor.execute(new ProcessRequestTask(this, event, who));
    }

    /**
     * Logs when the state of a result differs from the last known state.
     */
    private synchronized void checkConsistency(EventItem resp) {
        sdk.getGuard().checkThread();

        if (serverState != null && !StateComparator.matches(resp.getState(), serverState) && !resp.getType().equals(STRINGS[1]) && resp.sequence != 1) {
            ApptimizeLog.warn(TAG, STRINGS[2]);
        }
    }

    /**
     * Sends a named event with a category and properties.
     *
     * @param name name of the event
     * @param kind category of the event
     * @param data properties of the event
     * */
    protected synchronized void sendWithParams(String name, EventType kind, Map<String, Object> data) {
        dispatch((NamedEventRequest.create())
                .name(name)
                .category(kind)
                .properties(data), UploadMode.IMMEDIATE);
    }

    /**
     * Sends a named event with properties.
     */
    protected synchronized void sendEvent(String name, Map<String, Object> data) {
        dispatch((EventRequest.create())
                .name(name)
                .properties(data), UploadMode.DEFERRED);
    }

    /**
     * Sends an event for a single payload item.
     */
    protected synchronized void sendPayload(final PayloadItem fail) {
        dispatch((PayloadRequest.create())
                .key(fail.getKey())
                .payload(fail), UploadMode.IMMEDIATE);
    }

    protected synchronized void sendSync() {
        dispatch(SyncRequest.create(), UploadMode.DEFERRED);
    }

    protected synchronized void sendRetry() {
        dispatch(RetryRequest.create(), UploadMode.IMMEDIATE);
    }

    protected synchronized void sendBatch(int i, Set<Long> localIds, List<PayloadItem> metadata) {
        dispatch((BatchRequest.create())
                .group(i)
                .ids(localIds)
                .payloads(metadata), UploadMode.IMMEDIATE);
    }

    /** 
     * Queues an event recording that the wall clock went back by a minute or more.
     */
    private synchronized void recordTime(long wallclockNow, long elapsedNow) {
        if (closed) {
            return;
        }

        TimeRequestBuilder task = TimeRequest.create();
        long time = serverTime + 1;
        serverTime = wallclockNow;
        task.setAdjustedTime(serverTime);
        task.setElapsed(elapsedNow);
        task.setBootTime(bootTimeMillis);
        stampId(task);
        task.previousTime(time)
            .currentTime(serverTime);

        enqueue(task, UploadMode.DEFERRED);
    }

    /**
     * Sends a list of actions unless a reset is pending.
     */
    protected synchronized void sendList(List<ActionParser> actions) {
        if (resetPending) {
            ApptimizeLog.verbose(TAG, STRINGS[0]);
            if (!EventItem.branchFlag) {
                return;
            }
        }
        dispatch((ActionListRequest.create())
                .actions(actions), UploadMode.DEFERRED);
    }

    protected synchronized void onList(List<ActionParser> actions) {
    }

    private synchronized EventItem loadResponse(int i) {
        sdk.getGuard().checkThread();

        GroupRequestBuilder task = (GroupRequest.create());
        stampTime(task);
        stampCount(task);

        return task.group(i).build();
    }

    /**
     * Builds the result of an uploaded batch from its first and last sequence
     * numbers and the time sent by the server.
     * */
    private synchronized EventItem buildResponse(List<JSONObject> batch, HttpURLConnection res) {
        sdk.getGuard().checkThread();

        long first = -1, last = -1;

        try {
            first = EventItem.readSequence(batch.get(0));
        } catch (JSONException e) {
            ApptimizeLog.errorWithCause(TAG, STRINGS[9], e);
        }

        try {
            last = EventItem.readSequence(batch.get(batch.size() - 1));
        } catch (JSONException e) {
            ApptimizeLog.errorWithCause(TAG, STRINGS[3], e);
        }

        long date = -1;

        String dateHeader = res.getHeaderField(STRINGS[13]);
        if (dateHeader != null) {
            try {
                SimpleDateFormat ssdf = new SimpleDateFormat(STRINGS[6], Locale.US);
                date = ssdf.parse(dateHeader).getTime();
            } catch (ParseException e) {
                ApptimizeLog.warnWithCause(TAG, STRINGS[5] + dateHeader, e);
                if (EventItem.branchFlag) {
                    ApptimizeLog.info(TAG, STRINGS[8]);
                }
            }
        }
        else {
            ApptimizeLog.info(TAG, STRINGS[8]);
        }

        BatchResultBuilder task = (BatchResultRequest.create());
        stampTime(task);
        stampCount(task);
        EventItem header = task.date(date)
                .first(first)
                .last(last)
                .build();

        if (last >= header.sequence) {
            Map<String, Object> mention = new HashMap<String, Object>();
            mention.put(STRINGS[11], STRINGS[15]);
            mention.put(STRINGS[14], firstSequence);
            mention.put(STRINGS[12], this.sequenceNumber);
            mention.put(STRINGS[7], pendingCount);
            mention.put(STRINGS[4], header.sequence);
            sdk.getTracker().track(EventType.SEQUENCE_GAP, mention);

            ApptimizeLog.error(TAG, STRINGS[10] + mention);
        }
        return header;
    }

    protected synchronized void sendIds(Set<Long> ids, List<PayloadItem> metadata) {
        dispatch((IdsRequest.create())
                .ids(ids)
                .payloads(metadata)
                .parameters(settings.select(ParameterStore.defaultFilter())), UploadMode.IMMEDIATE);
    }

    protected synchronized void dispatch(EventBuilder task, UploadMode who) {
        if (closed) {
            return;
        }
        stampTime(task);
        enqueue(task, who);
    }

    protected synchronized void dispatchTimed(EventBuilder event, UploadMode who) {
        if (closed) {
            return;
        }
        stampSequence(event, event.getWallClock(), event.getElapsed());
        enqueue(event, who);
    }

    private synchronized void stampTime(EventBuilder task) {
        stampSequence(task, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampSequence(EventBuilder task, long wallClockNow, long elapsedRealtimeNow) {
        applyTimes(task, wallClockNow, elapsedRealtimeNow);
        stampId(task);
    }

    /**
     * Stamps the event with its wall clock time and an adjusted time that never
     * goes back.
     */
    private synchronized void applyTimes(EventBuilder task, long wallclockNow, long elapsedNow) {
        if (wallclockNow <= serverTime - 60000L)
            recordTime(wallclockNow, elapsedNow);

        task.setWallClock(wallclockNow);
        if (wallclockNow > serverTime) {
            task.setAdjustedTime(wallclockNow);
            serverTime = wallclockNow;
            if (EventItem.branchFlag) {
                task.setAdjustedTime(serverTime + 1);
                serverTime++;
            }
        } else {
            task.setAdjustedTime(serverTime + 1);
            serverTime++;
        }
        task.setElapsed(elapsedNow);
        task.setBootTime(bootTimeMillis);
    }

    private synchronized void stampId(EventBuilder task) {
        task.setParameters(settings.select(ParameterStore.defaultFilter()));
    }

    private synchronized void stampCount(EventBuilder task) {
        task.setSequence(sequenceNumber + 1);
        sequenceNumber++;
    }

    /**
     * Load and return all pending upload bodies
     */
    protected synchronized List<JSONObject> drainQueue() {
        sdk.getGuard().checkThread();
        queue.persist();
        TransactionHandle t = storage.getDatabase().openReader();
        List<JSONObject> items = new ArrayList<JSONObject>();
        try {
            items = t.readAll();
            t.markSuccessful();
        } finally {
            t.end();
        }
        return items;
    }

    /**
     * Convenience function; returns true if items are pending
     */
    protected synchronized boolean hasPending() {
        if (!sdk.getGuard().isEnabled()) {
            return false;
        }

        return pendingTotal() != 0;
    }

    protected synchronized int pendingTotal() {
        sdk.getGuard().checkThread();

        TransactionHandle t = storage.getDatabase().openReader();
        int n = 0;
        try {
            n = t.count();
            t.markSuccessful();
        } finally {
            t.end();
        }

        return n + queue.count();
    }

    /**
     * Removes an uploaded batch from storage and updates the pending count.
     */
    protected synchronized void flush(List<JSONObject> batch, HttpURLConnection res) {
        boolean trap = EventItem.branchFlag;
        sdk.getGuard().checkThread();

        EventItem resp = buildResponse(batch, res);

        RecordListener t = storage.getDatabase().openWriter();
        boolean commit = false;
        int n;
        try {
            t.delete(batch);

            n = t.count();
            n += queue.count();

            if (n + batch.size() != pendingCount) {
                ApptimizeLog.debug(TAG, STRINGS[17] + n + STRINGS[18] + batch.size() + STRINGS[16] + pendingCount);
            }

            if (n == 1000) {
                resp = loadResponse(n);
            }
            if (n > 1000) {
                resp = null;
            }

            if (resp != null) {
                checkConsistency(resp);
                queue.add(resp);

                serverState = resp.getState();
            }

            queue.writeTo(t);
            t.markSuccessful();

            commit = true;
        } finally {
            t.end();
            if (commit) {
                queue.onCommitted();
            }

            pendingCount = pendingTotal();
        }
        if (ApptimizeLog.flipFlag) {
            EventItem.branchFlag = !trap;
        }

    }
}
