/*
 * Public send methods build event requests and pass them to dispatch, which stamps wall-clock
 * time, adjusted time and current parameters; enqueue then validates the event and schedules a
 * ProcessRequestTask on the executor. processRequest, which the pipeline invoker is also built
 * around, assigns the next sequence number, caps the pending count at 1000 with an overflow
 * marker, adds the item to the in-memory queue and records its session and state, persisting at
 * once for IMMEDIATE mode. After an upload, flush deletes the batch, appends a batch-result event
 * and writes the queue in one write transaction, then recounts pending events from the database
 * plus the queue. The constructor resumes sequence, time and state from the first stored event so
 * numbering carries on across restarts.
 */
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
    /**
     * Thirty-one constants decoded once at class load and read by index; index 30 is the method
     * name given to the pipeline invoker.
     */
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

    /**
     * Runs the ProcessRequestTask and ResetTask objects, so processRequest does not run on the
     * caller's thread.
     */
    private final TaskExecutor executor;
    private final LocalStore storage;
    private final AttributeStore attributeStore;
    private final SessionStore sessionStore;
    /**
     * Events accepted but not yet written to the database; persist, writeTo and count are how the
     * rest of the class reaches them.
     */
    private final PendingEventQueue queue;
    final ApptimizeRuntime runtime;
    /**
     * Stays null if the reflective lookup in the constructor fails.
     */
    BoundMethodInvoker pipeline;
    /**
     * Highest adjusted time issued so far; applyTimes makes each new adjusted time strictly
     * greater unless recordClockChange moves it back.
     */
    private long lastAdjustedTime;
    /**
     * Once set, dispatch, dispatchTimed, processRequest and recordClockChange return without doing
     * anything.
     */
    private volatile boolean closed = false;
    /**
     * sequenceNumber is the last number handed out; firstSequence is its value when construction
     * finished and is reported only in gap diagnostics.
     */
    private long sequenceNumber, firstSequence;
    /**
     * Count of stored plus queued events; processRequest raises it by one per accepted event and
     * flush recomputes it from storage.
     */
    private int pendingCount;
    /**
     * Reflects only the most recently enqueued event: true when its code is 14, and sendList
     * consults it.
     */
    private boolean resetPending = false;

    /**
     * Counted down by signalReady; reset swaps in a fresh latch so later waiters block again until
     * the next signal.
     */
    CountDownLatch ready = new CountDownLatch(1);
    private Map<String, Object> lastState;
    /**
     * Wall-clock time of device boot, fixed at class load: for example, a current time of
     * 1,000,000 ms and an elapsed realtime of 400,000 ms give 600,000 ms.
     */
    private static final long bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /**
     * Reverses the XOR cipher applied to the string constants of this class.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // The do-while below reads chars[0] before testing the length, so empty input has to
        // return here.
        if (chars.length == 0) return s;
        int index = 0;
        do {
            int key;
            // The key cycles through five values by index modulo 5; XOR is its own inverse, so the
            // same routine also produces the encoded form.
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
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Restores the sequence number, time and state from the first stored event.
     */
    public EventUploader(LocalStore storage, AttributeStore attributeStore, SessionStore sessionStore, UploaderRegistry registry, ApptimizeRuntime runtime, PendingEventQueue queue, TaskExecutor executor) {
        this.storage = storage;
        this.attributeStore = attributeStore;
        this.sessionStore = sessionStore;

        this.sequenceNumber = 0;
        this.lastAdjustedTime = 0;
        this.pendingCount = 0;

        this.runtime = runtime;
        this.queue = queue;
        this.executor = executor;
        try {
            // Looks up processRequest(EventBuilder, UploadMode) reflectively; if it is missing,
            // the error is logged and pipeline stays null.
            pipeline = new EventUploaderInvokerBuilder(this).method(STRINGS[30], EventUploader.class.getDeclaredMethod("processRequest", EventBuilder.class, UploadMode.class)).create(runtime.getGuard());
        }
        catch (NoSuchMethodException e) {
            ApptimizeLog.errorWithCause(TAG, STRINGS[28], e);
        }

        // The store is read on the calling thread, so StrictMode disk writes are allowed for the
        // read and the old policy is restored in the finally block, even if the read throws.
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            final TransactionHandle t = storage.getDatabase().openReader();
            try {
                JSONObject first = t.readFirst();
                int pendingTotal = t.count();
                t.markSuccessful();
                // With an empty store the sequence, adjusted time and pending count stay zero and
                // lastState stays null, so the first new event gets sequence 1.
                if (first != null) {
                    sequenceNumber = EventItem.readSequence(first);
                    lastAdjustedTime = EventItem.readTime(first);
                    // Copied into an unmodifiable map so later changes to the parsed JSON state
                    // cannot alter the comparison baseline.
                    lastState = Collections.unmodifiableMap(new HashMap<String,Object>(EventItem.readState(first)));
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

        // Registration happens last, after all restored state has been set.
        registry.register(this);
    }

    public synchronized void shutdown() {
        // Synchronized with processRequest, so a request already running finishes before the queue
        // is closed, and later ones return at the closed check.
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
    private synchronized void processRequest(EventBuilder event, UploadMode mode) {
        // Tasks scheduled before shutdown are discarded here rather than written to a closed
        // queue.
        if (closed) {
            return;
        }
        runtime.getGuard().checkThread();
        // The number is taken on the executor, so sequence order follows execution order, not the
        // order of the enqueue calls.
        stampSequence(event);

        EventItem item = event.build();
        int code = item.getCode();

        // stampSequence has just set the counter to the event's number, so this reports a
        // SEQUENCE_GAP, with starting, current and item numbers and the pending count, only when
        // the built item carries a higher number.
        if (this.sequenceNumber < item.sequence) {
            Map<String, Object> details = new HashMap<String, Object>();
            details.put(STRINGS[22], STRINGS[21]);
            details.put(STRINGS[27], firstSequence);
            details.put(STRINGS[26], this.sequenceNumber);
            details.put(STRINGS[19], pendingCount);
            details.put(STRINGS[23], item.sequence);
            runtime.getTracker().track(EventType.SEQUENCE_GAP, details);

            ApptimizeLog.error(TAG, STRINGS[25] + details);
        }

        // At exactly 1000 pending events the event is replaced by an overflow marker; above that it is dropped
        if (pendingCount == 1000 && code != 12 || pendingCount > 1000) {
            if (pendingCount > 1000) {
                ApptimizeLog.severe(TAG, STRINGS[20]);
                return;
            }
            item = buildOverflowEvent(pendingCount);
        }

        checkConsistency(item);
        queue.add(item);
        try {
            // A failed session update is only logged; the event stays queued and is still counted.
            sessionStore.update(item.getSession());
        } catch (JSONException e) {
            ApptimizeLog.severeWithCause(TAG, STRINGS[24], e);
        }
        pendingCount++;
        lastState = item.getState();

        // DEFERRED events stay in memory until a later IMMEDIATE event, drainQueue or flush writes
        // the queue out.
        if (mode == UploadMode.IMMEDIATE) {
            queue.persist();
        }
    }

    protected synchronized void enqueue(EventBuilder event, UploadMode mode) {
        // Builds the event once just to read its code; the real build happens later in
        // processRequest.
        resetPending = event.build().getCode() == 14;

        EventChecks.validate(event);
        // Returns before the event is stored; processRequest runs later on the executor.
        executor.execute(new ProcessRequestTask(this, event, mode));
    }

    /**
     * Logs when the state of an event differs from the last known state.
     */
    private synchronized void checkConsistency(EventItem item) {
        runtime.getGuard().checkThread();

        // Skipped when no state is known yet, for items whose type equals the constant at index 1,
        // and for sequence 1; any other mismatch is only a warning.
        if (lastState != null && !StateComparator.matches(item.getState(), lastState) && !item.getType().equals(STRINGS[1]) && item.sequence != 1) {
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
        // IMMEDIATE, so the queue is persisted as soon as the event is processed.
        dispatch(NamedEventRequest.create()
                .name(name)
                .category(kind)
                .properties(data), UploadMode.IMMEDIATE);
    }

    /**
     * Sends a named event with properties.
     */
    protected synchronized void sendEvent(String name, Map<String, Object> data) {
        // DEFERRED, so the event waits in the in-memory queue.
        dispatch(EventRequest.create()
                .name(name)
                .properties(data), UploadMode.DEFERRED);
    }

    /**
     * Sends an event for a single participation.
     */
    protected synchronized void sendPayload(final Participation item) {
        dispatch(PayloadRequest.create()
                .variant(item.getVariantId())
                .payload(item), UploadMode.IMMEDIATE);
    }

    protected synchronized void sendSync() {
        dispatch(SyncRequest.create(), UploadMode.DEFERRED);
    }

    protected synchronized void sendRetry() {
        dispatch(RetryRequest.create(), UploadMode.IMMEDIATE);
    }

    protected synchronized void sendBatch(int group, Set<Long> ids, List<Participation> payloads) {
        dispatch(BatchRequest.create()
                .group(group)
                .ids(ids)
                .payloads(payloads), UploadMode.IMMEDIATE);
    }

    /** 
     * Queues an event recording that the wall clock went back by a minute or more.
     */
    private synchronized void recordClockChange(long wallclockNow, long elapsedNow) {
        // Called from applyTimes when the wall clock is at least 60,000 ms behind the last
        // adjusted time.
        if (closed) {
            return;
        }

        TimeRequestBuilder event = TimeRequest.create();
        // previousTime is the adjusted time that would have been issued next; lastAdjustedTime
        // then drops to the wall clock so later events follow the new clock.
        long previousTime = lastAdjustedTime + 1;
        lastAdjustedTime = wallclockNow;
        event.setAdjustedTime(lastAdjustedTime);
        event.setElapsed(elapsedNow);
        event.setBootTime(bootTimeMillis);
        // Goes to enqueue rather than dispatch, since dispatch would stamp times again through
        // applyTimes, which called this method.
        stampParameters(event);
        event.previousTime(previousTime)
            .currentTime(lastAdjustedTime);

        enqueue(event, UploadMode.DEFERRED);
    }

    /**
     * Sends a list of actions unless a reset is pending.
     */
    protected synchronized void sendList(List<ViewPathStep> actions) {
        // While a reset is pending the list is logged and dropped, unless EventItem.branchFlag is
        // set.
        if (resetPending) {
            ApptimizeLog.verbose(TAG, STRINGS[0]);
            if (!EventItem.branchFlag) {
                return;
            }
        }
        dispatch(ActionListRequest.create()
                .actions(actions), UploadMode.DEFERRED);
    }

    protected synchronized void onList(List<ViewPathStep> actions) {
    }

    private synchronized EventItem buildOverflowEvent(int pending) {
        runtime.getGuard().checkThread();

        GroupRequestBuilder event = GroupRequest.create();
        // The marker gets its own time and the next sequence number, and records the pending count
        // it replaced.
        stampTime(event);
        stampSequence(event);

        return event.pending(pending).build();
    }

    /**
     * Builds the result of an uploaded batch from its first and last sequence
     * numbers and the time sent by the server.
     * */
    private synchronized EventItem buildBatchResult(List<JSONObject> batch, HttpURLConnection connection) {
        runtime.getGuard().checkThread();

        // -1 marks a sequence number that could not be read; the batch must not be empty, because
        // get(0) on an empty list throws and that is not caught.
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

        // Stays -1 when the header is missing or does not parse.
        long date = -1;

        String dateHeader = connection.getHeaderField(STRINGS[13]);
        if (dateHeader != null) {
            try {
                // Parsed with a US locale so month and day names do not depend on the device
                // language.
                SimpleDateFormat format = new SimpleDateFormat(STRINGS[6], Locale.US);
                date = format.parse(dateHeader).getTime();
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

        BatchResultBuilder event = BatchResultRequest.create();
        stampTime(event);
        stampSequence(event);
        EventItem item = event.date(date)
                .first(first)
                .last(last)
                .build();

        // The result is numbered after the batch it reports, so its sequence must be greater than
        // the batch's last; otherwise a SEQUENCE_GAP is tracked and logged.
        if (last >= item.sequence) {
            Map<String, Object> details = new HashMap<String, Object>();
            details.put(STRINGS[11], STRINGS[15]);
            details.put(STRINGS[14], firstSequence);
            details.put(STRINGS[12], this.sequenceNumber);
            details.put(STRINGS[7], pendingCount);
            details.put(STRINGS[4], item.sequence);
            runtime.getTracker().track(EventType.SEQUENCE_GAP, details);

            ApptimizeLog.error(TAG, STRINGS[10] + details);
        }
        return item;
    }

    protected synchronized void sendIds(Set<Long> ids, List<Participation> payloads) {
        dispatch(IdsRequest.create()
                .ids(ids)
                .payloads(payloads)
                .parameters(attributeStore.select(ParameterStore.defaultFilter())), UploadMode.IMMEDIATE);
    }

    protected synchronized void dispatch(EventBuilder event, UploadMode mode) {
        if (closed) {
            return;
        }
        stampTime(event);
        enqueue(event, mode);
    }

    protected synchronized void dispatchTimed(EventBuilder event, UploadMode mode) {
        if (closed) {
            return;
        }
        // Uses the times already on the builder instead of the current clock, for events captured
        // earlier; they still go through applyTimes.
        stampTimeAt(event, event.getWallClock(), event.getElapsed());
        enqueue(event, mode);
    }

    private synchronized void stampTime(EventBuilder event) {
        stampTimeAt(event, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private synchronized void stampTimeAt(EventBuilder event, long wallClockNow, long elapsedRealtimeNow) {
        applyTimes(event, wallClockNow, elapsedRealtimeNow);
        stampParameters(event);
    }

    /**
     * Stamps the event with its wall clock time and an adjusted time that never
     * goes back.
     */
    private synchronized void applyTimes(EventBuilder event, long wallclockNow, long elapsedNow) {
        // Example: with lastAdjustedTime 500,000 and a wall clock of 400,000, 400,000 is at most
        // 440,000, so a clock-change event is queued with adjusted time 400,000 and previous time
        // 500,001, and this event then gets 400,001 through the else branch.
        if (wallclockNow <= lastAdjustedTime - 60000L)
            recordClockChange(wallclockNow, elapsedNow);

        event.setWallClock(wallclockNow);
        // When the clock is ahead the event gets the clock time itself; when it is equal or
        // behind, it gets one past the last value. For example, with last 1000, a clock of 1000
        // gives 1001, and a clock of 990 then gives 1002.
        if (wallclockNow > lastAdjustedTime) {
            event.setAdjustedTime(wallclockNow);
            lastAdjustedTime = wallclockNow;
            if (EventItem.branchFlag) {
                event.setAdjustedTime(lastAdjustedTime + 1);
                lastAdjustedTime++;
            }
        } else {
            event.setAdjustedTime(lastAdjustedTime + 1);
            lastAdjustedTime++;
        }
        event.setElapsed(elapsedNow);
        event.setBootTime(bootTimeMillis);
    }

    private synchronized void stampParameters(EventBuilder event) {
        event.setParameters(attributeStore.select(ParameterStore.defaultFilter()));
    }

    private synchronized void stampSequence(EventBuilder event) {
        // Increments before use, so numbers start at one past the restored value and never repeat
        // within a run.
        event.setSequence(sequenceNumber + 1);
        sequenceNumber++;
    }

    /**
     * Load and return all pending upload bodies
     */
    protected synchronized List<JSONObject> drainQueue() {
        runtime.getGuard().checkThread();
        // Writes queued events first so the read returns them along with those already stored.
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
        // Returns false while the guard is disabled, without reading storage.
        if (!runtime.getGuard().isEnabled()) {
            return false;
        }

        return pendingTotal() != 0;
    }

    protected synchronized int pendingTotal() {
        runtime.getGuard().checkThread();

        TransactionHandle t = storage.getDatabase().openReader();
        int n = 0;
        try {
            n = t.count();
            t.markSuccessful();
        } finally {
            t.end();
        }

        // Stored events plus those still held in memory, matching what pendingCount tracks.
        return n + queue.count();
    }

    /**
     * Removes an uploaded batch from storage and updates the pending count.
     */
    protected synchronized void flush(List<JSONObject> batch, HttpURLConnection connection) {
        boolean trap = EventItem.branchFlag;
        runtime.getGuard().checkThread();

        // Built before the write transaction, so the result takes a sequence number even if it is
        // dropped below.
        EventItem item = buildBatchResult(batch, connection);

        WriteTransaction t = storage.getDatabase().openWriter();
        boolean committed = false;
        int n;
        try {
            t.delete(batch);

            n = t.count();
            n += queue.count();

            // Before the delete the total should have been the remaining count plus the batch
            // size; a mismatch is only logged, since pendingCount is recomputed at the end.
            if (n + batch.size() != pendingCount) {
                ApptimizeLog.debug(TAG, STRINGS[17] + n + STRINGS[18] + batch.size() + STRINGS[16] + pendingCount);
            }

            // Same cap as processRequest: at exactly 1000 remaining the result becomes an overflow
            // marker, and above 1000 it is dropped.
            if (n == 1000) {
                item = buildOverflowEvent(n);
            }
            if (n > 1000) {
                item = null;
            }

            if (item != null) {
                checkConsistency(item);
                queue.add(item);

                lastState = item.getState();
            }

            // Queued events are written in the same transaction as the delete, so both are
            // committed together or not at all.
            queue.writeTo(t);
            t.markSuccessful();

            committed = true;
        } finally {
            t.end();
            // The queue learns of the commit only when the transaction succeeded.
            if (committed) {
                queue.onCommitted();
            }

            // Recomputed in finally so the count matches storage even if the transaction failed.
            pendingCount = pendingTotal();
        }
        if (ApptimizeLog.flipFlag) {
            EventItem.branchFlag = !trap;
        }

    }
}
