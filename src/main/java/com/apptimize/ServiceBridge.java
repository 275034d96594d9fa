/*
 * Client side of a Messenger link from this process to ApptimizeService. bind() starts binding
 * once, and register() sends the service this process's pid and a reply messenger, then releases a
 * latch that sendMessage waits on before every send. Event, status, disconnect and shutdown calls
 * build Messages. Those are handed to AppState when it handles events locally, and otherwise
 * queued as tasks on a single-thread executor. Replies arrive on IncomingHandler on the
 * LooperHolder looper. scheduleChecksumReport and handleValueCheck compare checksums carried in
 * messages with local experiment state.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceBridge extends BaseClient {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };

    static final String TAG = ServiceBridge.class.getSimpleName();

    private ServiceConnection connection;
    private TaskExecutor executor;
    /**
     * Pending delayed checksum reports, keyed by tag; scheduling a new report for a tag cancels
     * the previous one, so each tag has at most one entry.
     */
    private Map<String, Future> scheduledTasks;

    final Context context;
    final BridgeEventReporter dispatcher;
    private final AppState state;

    /**
     * Process id taken once at construction and put into registrations and event bundles.
     */
    private final int pid;

    private LooperHolder looper;
    private Messenger replyMessenger;

    /**
     * Set by shutdown so that repeated calls queue the shutdown message only once.
     */
    boolean stopped;
    StatusListener listener;
    Messenger remote;
    /**
     * Guarded by this; true from the first bind() until reset(), so later bind() calls return
     * without binding again.
     */
    private boolean bound;

    /**
     * Counted down by register(); bindAndWait blocks on it, and reset() swaps in a new one so
     * senders wait for the next registration.
     */
    private CountDownLatch connected;

    // Undoes the XOR encoding of the string table.
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return encoded;
        // Same XOR scheme as the other decode helpers: the mask is picked by index modulo 5, with
        // this class's own masks.
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public void reset() {
        this.remote = null;
        // A fresh, unreleased latch makes later sendMessage calls block until register() runs
        // again after rebinding; sendMessage calls reset on DeadObjectException.
        this.connected = new CountDownLatch(1);
        synchronized (this) {
            this.bound = false;
        }
    }

    public ServiceBridge(final AppState state, final Context context,
                         final BridgeEventReporter dispatcher) {
        super();
        this.listener = null;
        this.state = state;
        this.context = context;
        this.dispatcher = dispatcher;
        this.remote = null;
        this.bound = false;
        this.stopped = false;
        this.connected = new CountDownLatch(1);
        // The wrapped executor has a single worker thread.
        this.executor = new TaskExecutor(Executors.newSingleThreadExecutor());
        this.scheduledTasks = new HashMap<String, Future>();
        this.connection = new ServiceConnectionImpl(this);
        this.pid = android.os.Process.myPid();
        this.looper = LooperHolder.getInstance();
        // Replies from the service are handled by IncomingHandler on the LooperHolder looper, not
        // on the thread that sent the request.
        this.replyMessenger = new Messenger(
                new IncomingHandler(this, looper.getLooper()));
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bind() {

        // Check-and-set under the lock, so when several callers race, only one goes on to
        // bindService.
        synchronized (this) {
            if (this.bound) {
                return;
            } else {
                this.bound = true;
            }
        }
        Intent service = new Intent(context, ApptimizeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection object gets the
        // connect callbacks.
        context.bindService(service, this.connection, Context.BIND_AUTO_CREATE);
    }

    private void bindAndWait() throws InterruptedException {
        this.bind();
        // The await has no timeout; it returns only after register() counts down or the thread is
        // interrupted.
        this.connected.await();
    }

    final void register() {
        // Sends a what=2 registration with the pid and reply messenger. It makes at most three
        // attempts, pausing 30 ms after each retryable RemoteException on API 15 and above. Any
        // other RemoteException is logged and ends the loop.
        Bundle args = new Bundle();
        args.putInt(STRINGS[11], this.pid);
        Message registration = Message.obtain();
        registration.what = 2;
        // replyTo lets the service answer through replyMessenger, which feeds IncomingHandler.
        registration.replyTo = this.replyMessenger;
        registration.setData(args);
        boolean delay = true;
        int attempts = 0;
        while (delay && attempts < 3) {
            delay = false;
            try {
                remote.send(registration);
            } catch (RemoteException ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && RemoteErrorTypes
                        .retryableType.isAssignableFrom(ex.getClass()))
                {
                    delay = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ex2) {
                        // the next attempt starts at once
                    }
                } else {
                    ApptimizeLog.error(TAG, STRINGS[10], ex);
                }
            }
            attempts++;
        }
        // Release callers waiting in bindAndWait(), whether or not the registration went through
        this.connected.countDown();
    }

    final void onReady() {
    }

    final void sendMessage(Message msg) {
        // Each attempt first waits for a live registration. A DeadObjectException calls reset and
        // retries, so the next bindAndWait binds again and waits for a new register(). For
        // example, with dead-object failures on all three attempts, the message is dropped without
        // a log.
        boolean delay = true;
        int attempts = 0;
        while (delay && attempts < 3) {
            delay = false;
            try {
                this.bindAndWait();
                remote.send(msg);
            } catch (DeadObjectException ex) {
                reset();
                delay = true;
            } catch (RemoteException ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && RemoteErrorTypes
                        .retryableType.isAssignableFrom(ex.getClass()))
                {
                    delay = true;
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ex2) {
                        // the next attempt starts at once
                    }
                } else {
                    ApptimizeLog.error(TAG, STRINGS[6], ex);
                }
            } catch (InterruptedException ex) {
                ApptimizeLog.error(TAG, STRINGS[7], ex);
            }
            attempts++;
        }
    }

    //- BaseClient overrides.
    //----------------------

    @Override
    public void trackEvent(final String event, final String category,
                           final long value, final Object[] args) {

        // Args are validated before any Bundle is built; the array then travels in the Bundle as a
        // Serializable.
        ArrayUtils.validate(args);

        final Bundle data = new Bundle();
        data.putString(STRINGS[19], event);
        data.putString(STRINGS[17], category);
        data.putLong(STRINGS[20], value);
        data.putInt(STRINGS[21], this.pid);
        data.putSerializable(STRINGS[18], args);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        // When AppState handles events locally, the message goes straight to it on the calling
        // thread. Otherwise SendEventTask delivers it from the executor thread.
        if (state.handlesLocally()) {
            state.handleTrackEvent(msg);
        } else {
            this.executor.execute(new SendEventTask(this, msg));
        }
    }

    @Override
    public void recordEvent(final String event, final String category,
                            final long value, final Object[] args) {

        ArrayUtils.validate(args);

        final Bundle data = new Bundle();
        data.putString(STRINGS[14], event);
        data.putString(STRINGS[13], category);
        data.putLong(STRINGS[15], value);
        data.putInt(STRINGS[16], this.pid);
        data.putSerializable(STRINGS[12], args);

        Message msg = Message.obtain();
        // what=3 marks a record, while trackEvent uses what=1; the two also use separate key
        // strings.
        msg.what = 3;
        msg.setData(data);

        if (state.handlesLocally()) {
            state.handleRecordEvent(msg);
        } else {
            this.executor.execute(new RecordEventTask(this, msg));
        }
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestStatus() {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = android.os.Process.myPid();
        // replyTo is set so the service's status reply reaches IncomingHandler.
        msg.replyTo = this.replyMessenger;
        this.executor.execute(new StatusRequestTask(this, msg));
    }

    @Override
    public void sendDisconnect() {
        Message msg = Message.obtain();
        msg.what = 5;
        // Unlike the event messages, the pid travels in arg1 rather than in a Bundle.
        msg.arg1 = android.os.Process.myPid();
        this.executor.execute(new DisconnectTask(this, msg));
    }

    @Override
    public void shutdown() {
        // Only the first call queues the what=6 message; later calls do nothing.
        if (!this.stopped) {
            this.stopped = true;
            final Message msg = Message.obtain();
            msg.what = 6;
            this.executor.execute(new ShutdownTask(this, msg));
        }
    }

    final void scheduleChecksumReport(Message msg) {
        // Debounces checksum reports per tag. If the sender's sum differs from the freshly updated
        // local one, any pending report is cancelled and a new one is scheduled 2000 ms out. If
        // the sums match, the pending report is cancelled and forgotten. For example, three
        // mismatching messages within two seconds leave only the last report to run.
        final Bundle data = msg.getData();
        final String tag = data.getString(STRINGS[9]);
        final long oldSum = data.getLong(STRINGS[8]);
        ExperimentChecksums checksums = this.state.getChecksums(tag);
        ExperimentState exp = checksums.getState();
        // Locking the experiment state keeps update and the checksum read together.
        synchronized (exp) {
            exp.update();
            long newSum = exp.getChecksum();
            if (oldSum != newSum) {
                Future task = this.scheduledTasks.get(tag);
                if (task != null) {
                    // cancel(false) lets a report that has already started run to the end.
                    task.cancel(false);
                }
                task = ExecutorHolder.scheduler.schedule(
                        new ChecksumReportTask(this, tag, oldSum, newSum),
                        2000L, TimeUnit.MILLISECONDS);
                this.scheduledTasks.put(tag, task);
            } else {
                Future task = this.scheduledTasks.get(tag);
                if (task != null) {
                    task.cancel(false);
                    this.scheduledTasks.remove(tag);
                }
            }
        }
    }

    private void handleValueCheck(Message msg) {
        // Recomputes the checksum for the key and args under the tag's checksums. On a mismatch it
        // logs and dispatches a CHECKSUM_MISMATCH event, except for the single key held in
        // STRINGS[5], which is never reported.
        final Bundle data = msg.getData();
        String tag = data.getString(STRINGS[0]);
        String key = data.getString(STRINGS[3]);
        long reportedSum = data.getLong(STRINGS[1]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[2]);
        ExperimentChecksums checksums = this.state.getChecksums(tag);
        long ourSum = checksums.computeChecksum(key, args);
        if (reportedSum != ourSum) {
            if (!key.equals(STRINGS[5])) {
                final String pattern = STRINGS[4];
                final String arguments = Arrays.toString(args);
                ApptimizeLog.info(TAG,
                        String.format(pattern, key, tag, arguments, reportedSum, ourSum));
                dispatcher.dispatch(
                        EventType.CHECKSUM_MISMATCH,
                        new ValueMismatchEvent(this, tag, key, args, reportedSum, ourSum));
            }
        }
    }

    /**
     * Static entry point so package code holding only the bridge can reach the private handler.
     */
    static void handleValueCheck(ServiceBridge bridge, Message msg) {
        bridge.handleValueCheck(msg);
    }
}
