package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class ActivityTaskRunner {
    static final String TAG = ActivityTaskRunner.class.getSimpleName();
    private static final String[] strings;

    // Decode the obfuscated string table
    static {
        final String[] encoded = new String[] { "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int shiftBits;
                switch (j % 5) {
                    case 0:
                        shiftBits = 78;
                        break;
                    case 1:
                        shiftBits = 54;
                        break;
                    case 2:
                        shiftBits = 64;
                        break;
                    case 3:
                        shiftBits = 7;
                        break;
                    default:
                        shiftBits = 71;
                        break;
                }
                chars[j] = (char) (chars[j] ^ shiftBits);
            }
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Current activity and the work waiting for it.
     */
    private final ActivityTaskQueue queue = new ActivityTaskQueue(this);

    /**
     * Serial execution queue
     */
    private final TaskExecutor taskQueue = new TaskExecutor(ExecutorHolder.singleThreadExecutor);

    /**
     * Thread presently performing UI operations
     */
    private Thread runningThread = null;

    /**
     * Whether or not we are currently dispatching tasks
     */
    private boolean busy = false;

    /**
     * Activity whose tasks are currently being drained
     */
    private Activity activity = null;

    /**
     * Control flag: when non-zero, fast paths fall through and the drain loop stops after one pass.
     */
    public static int looping;

    public void resumeActivity(Activity activity) {
        queue.setActivity(activity);
        scheduleDrain();
    }

    public void pauseActivity(Activity activity) {
        queue.clearActivity(activity);
    }

    public void postToView(View view, Runnable work) {
        if(ApptimizeSupport.isMainThread()){
            runSafely(wrapTask(work));
            if(ActivityTaskRunner.looping == 0) return;
        }
        view.post(wrapTask(work));
    }

    private Runnable wrapTask(Runnable work) {
        return new ActivityTask(this, work);
    }

    /**
     * Runs the work with the running thread set to the current thread.
     * @param work
     */
    synchronized void runLocked(Runnable work) {
        // Set + Restore running thread
        final Thread oldThread = runningThread;
        runningThread = Thread.currentThread();
        try {
            work.run();
        } finally {
            runningThread = oldThread;
        }
    }

    public synchronized void runSafely(Runnable work) {
        // Set + restore UI thread + busy state
        final Thread oldThread = runningThread;
        runningThread = Thread.currentThread();

        final boolean oldBusy = busy;
        busy = true;

        try {
            Dispatcher.run(TAG, work);
        } finally {
            runningThread = oldThread;
            busy = oldBusy;
        }
    }

    /**
     * Runs a runnable on the serial queue.
     */
    public void postTask(Runnable work) {
        queue(new PostedTask(this, work));
    }

    /**
     * Submits a task to (possibly) be dispatched immediately
     *
     * If we are already dispatching on this thread, the work runs immediately.
     * Otherwise it waits for the current activity.
     */
    public void submit(Runnable work) {
        enqueue(new SubmittedTask(this, work));
    }

    public void enqueue(ActivityWork work){
        if(busy && runningThread == Thread.currentThread()){
            work.run(queue.getActivity());
            if(ActivityTaskRunner.looping == 0) return;
        }

        queue.add(work);
        scheduleDrain();
    }

    /**
     * Asks the current activity to drain the waiting tasks on its UI thread.
     */
    private void scheduleDrain() {
        final Activity scheduledOn = queue.getActivity();
        if (scheduledOn == null) {
            ApptimizeLog.warn(TAG, strings[0]);
            return;
        }

        scheduledOn.runOnUiThread(new UiTask(this, scheduledOn));
    }

    /**
     * Dispatch all of the tasks waiting for the current context
     */
    synchronized void drainFor(Activity scheduledOn) {
        final int loopFlag = ActivityTaskRunner.looping;

        if (queue.getActivity() != scheduledOn) {
            ApptimizeLog.info(TAG, strings[5]);
            return;
        }

        // Set UI thread
        final Thread oldThread = runningThread;
        runningThread = Thread.currentThread();

        boolean oldBusy = busy;
        busy = true;

        Activity oldActivity = activity;
        activity = scheduledOn;

        try {
            ActivityWork work = queue.pollFor(scheduledOn);
            do {
                if (work == null) {
                    return;
                }
                Dispatcher.run(TAG, new DrainTask(this, work, scheduledOn));
                work = queue.pollFor(scheduledOn);
            } while (loopFlag == 0);
        } finally {
            // Restore old (presumably null) UI thread
            runningThread = oldThread;
            busy = oldBusy;
            activity = oldActivity;
        }
    }

    /**
     * Runs the task on the serial executor.
     */
    public void queue(final Runnable task) {
        taskQueue.execute(task);
    }

    /**
     * Runs the work with the current activity, on its UI thread.
     */
    public void post(Runnable work) {
        submit(work);
    }

    /**
     * Runs the work on the serial queue.
     */
    public void schedule(Runnable work) {
        postTask(work);
    }

    public void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void checkThread() {
        if (BuildFlags.threadChecks) {
            synchronized (this) {
                if (runningThread != Thread.currentThread()) {
                    ApptimizeLog.critical(TAG, strings[4]);
                    throw new IllegalStateException(strings[3]);
                }
            }
        }
    }

    public synchronized void detachActivity(Activity activity) {
        if (queue.getActivity() != activity) {
            ApptimizeLog.critical(TAG, strings[7]);
            throw new IllegalStateException(strings[6]);
        }
    }

    public synchronized void checkState() {
        checkThread();
        if (!busy) {
            ApptimizeLog.critical(TAG, strings[2]);
            throw new IllegalStateException(strings[1]);
        }
    }

    // Builder

    public TaskBuilder newBuilder() {
        return new TaskBuilder(this);
    }
}
