/*
 * Acts as the server side of a Messenger exchange between processes. Clients register a reply
 * Messenger under an id that pruneDeadProcesses checks against running process ids. The server
 * then sends them updates and pause notices, and replays stored broadcast bundles to clients that
 * register later. Incoming updates from other processes are compared with this process's own
 * checksum for the experiment, and a mismatch is dispatched as a VARIANT_MISMATCH event. Before
 * each broadcast or update, clients whose pid is no longer running are dropped. A single claim
 * slot is granted to one request id at a time through onClaim and onRelease.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessengerBroadcaster extends MessageBridge {
    static final String tag;
    static { tag = MessengerBroadcaster.class.getSimpleName(); };


    private final Context context;
    private final BridgeEventReporter dispatcher;
    private final AppState appState;
    private final int pid;
    /**
     * These ids are compared with running process pids in pruneDeadProcesses, so they are treated
     * as process ids.
     */
    private Set<Integer> clientIds = new HashSet<Integer>();
    private Map<Integer, Messenger> clientMessengers = new HashMap<Integer, Messenger>();
    /**
     * Holds the latest broadcast bundle for each recipient-plus-request-id key; every newly
     * registered client gets all of them replayed, unless paused.
     */
    private Map<String, Bundle> pendingBundles = new HashMap<String, Bundle>();
    private Messenger serverMessenger = null;
    private LooperHolder looperHolder;
    /**
     * Only pause sets this flag, and nothing in the class clears it.
     */
    private boolean paused = false;
    /**
     * Maps each experiment name to the pids that sent updates for it since the last sendUpdate for
     * that name.
     */
    private Map<String, Set<Integer>> subscribers = new HashMap<String, Set<Integer>>();
    /**
     * Zero means the claim slot is free; any other value is the arg1 of the request that holds it.
     */
    private int currentRequest = 0;

    private final static String[] strings;
    static {
        String[] tmp = new String[14];
        tmp[0] = decode("");
        tmp[1] = decode("");
        tmp[2] = decode("");
        tmp[3] = decode("");
        tmp[4] = decode("");
        tmp[5] = decode("");
        tmp[6] = decode("");
        tmp[7] = decode("");
        tmp[8] = decode("");
        tmp[9] = decode("");
        tmp[10] = decode("");
        tmp[11] = decode("");
        tmp[12] = decode("");
        tmp[13] = decode("");
        strings = tmp;
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Each character is XORed with 70, 69, 30, 82 or 94, chosen by its position modulo 5. The
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public MessengerBroadcaster(AppState appState, Context context, BridgeEventReporter dispatcher) {
        this.appState = appState;
        this.context = context;
        this.dispatcher = dispatcher;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The Messenger is created on the first call, with a BroadcastHandler on the looper from
        // LooperHolder. Later calls return the same Messenger.
        if (serverMessenger == null) {
            looperHolder = LooperHolder.getInstance();
            serverMessenger =
                    new Messenger(new BroadcastHandler(this, looperHolder.getLooper()));
        }
        return serverMessenger;
    }

    private Set<Integer> getSubscribers(String trackName) {
        // A missing entry is created and stored, so callers can add to the returned set and the
        // change persists.
        if (!subscribers.containsKey(trackName))
            subscribers.put(trackName, new HashSet<Integer>());
        return subscribers.get(trackName);
    }

    private void sendSafely(Messenger messenger, Message msg) {
        // A non-zero AppState.breakFlag stops loops after their first pass
        int breakFlag = AppState.breakFlag;
        boolean retry = true;
        // Makes up to three attempts. It retries only on API 15 and above, and only when the
        // RemoteException is of RemoteErrorTypes.retryableType, sleeping 30 ms before the next
        // try. Other failures are logged and dropped, so no exception reaches the caller. If the
        // third attempt also fails in a retryable way, the loop simply ends.
        for (int attempt = 0; retry && attempt < 3; attempt++) {
            retry = false;
            try {
                messenger.send(msg);
            } catch (RemoteException sendError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && RemoteErrorTypes.retryableType.isAssignableFrom(sendError.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException interrupted) {
                        if (breakFlag != 0) {
                            ApptimizeLog.warn(tag, strings[6], sendError);
                        }
                    }
                } else {
                    ApptimizeLog.warn(tag, strings[6], sendError);
                }
            }
            if (breakFlag != 0) {
                break;
            }
        }
    }

    public void onRegister(Message request) {
        int breakFlag = AppState.breakFlag;
        // Registering the same id again replaces its stored Messenger; the id set keeps one entry.
        int clientId = request.getData().getInt(strings[13]);
        clientIds.add(clientId);
        clientMessengers.put(clientId, request.replyTo);

        Message response = Message.obtain();
        response.what = 4;
        // The what = 4 reply always goes first. When paused, a what = 5 message follows and, with
        // breakFlag 0, the method returns before replaying anything.
        sendSafely(request.replyTo, response);

        if (paused) {
            Message pause = Message.obtain();
            pause.what = 5;
            sendSafely(request.replyTo, pause);
            if (breakFlag == 0) {
                return;
            }
        }

        // Each stored bundle goes out as a what = 2 message, so a late client still receives
        // broadcasts sent before it registered.
        Set<Map.Entry<String, Bundle>> replay = pendingBundles.entrySet();
        for (Map.Entry<String, Bundle> e : replay) {
            Message update = Message.obtain();
            update.what = 2;
            update.setData(e.getValue());
            sendSafely(request.replyTo, update);
            if (breakFlag != 0) {
                break;
            }
        }
    }

    @Override
    public void handleUpdate(Message message) {
        Bundle data = message.getData();
        String experimentName = data.getString(strings[11]);
        String trackName = data.getString(strings[9]);
        long variantId = data.getLong(strings[12]);
        Object[] extraInfo = (Object[]) data.getSerializable(strings[8]);
        ExperimentChecksums checksums = appState.getChecksums(experimentName);
        int fromPid = data.getInt(strings[7]);
        // The sender's pid is recorded before the comparison, so the size check below counts the
        // sender too.
        getSubscribers(experimentName).add(fromPid);

        // Only updates from other processes are compared. A mismatch is reported only when the
        // sender is the experiment's sole subscriber and its variant id differs from this
        // process's checksum. For example, pid 200 sends 7 while this process computes 9, so
        // subscribers {200} leads to a report. Adding this process's pid then makes the count 2,
        // which suppresses further reports until sendUpdate clears the set.
        if (fromPid != pid) {
            long ourVariantId = checksums.computeChecksum(trackName, extraInfo);
            if (getSubscribers(experimentName).size() == 1 && variantId != ourVariantId) {
                getSubscribers(experimentName).add(pid);

                ApptimizeLog.info(tag, String.format(strings[10], trackName,
                        experimentName, Arrays.toString(extraInfo), variantId, ourVariantId));
                dispatcher.dispatch(
                        EventType.VARIANT_MISMATCH,
                        new VariantMismatchEvent(this, experimentName, trackName,
                                extraInfo, variantId, ourVariantId));
            }
        }
        // The checksum state is updated for every incoming update, including ones from this
        // process.
        checksums.getState().update();
    }

    @Override
    public void broadcast(Message message) {
        int breakFlag = AppState.breakFlag;
        // The copy gets what = 2 while the caller's message stays unchanged. The copy goes only to
        // clients still alive after pruning.
        Message update = Message.obtain(message);
        update.what = 2;

        pruneDeadProcesses();
        Set<Map.Entry<Integer, Messenger>> clients = clientMessengers.entrySet();
        for (Map.Entry<Integer, Messenger> e : clients) {
            sendSafely(e.getValue(), update);
            if (breakFlag != 0) {
                break;
            }
        }

        Bundle bundle = message.getData();
        String requestId = bundle.getString(strings[2]);
        // The key joins the two bundle strings; for example, recipient "a" and request id "5" give
        // "a5". A newer broadcast with the same key replaces the stored bundle, and a missing
        // entry adds the text null to the key.
        String recipient = bundle.getString(strings[3]) + "" + requestId;
        pendingBundles.put(recipient, bundle);
    }

    final void onClaim(Message request) {
        Message response = Message.obtain();
        response.what = 3;
        response.arg1 = 0;
        // The slot is granted when it is free or already held by the same id. Example: with the
        // slot free, claim 12 is granted; claim 13 then gets arg1 0, and claim 12 again gets arg1
        // 1.
        if (currentRequest == request.arg1 || currentRequest == 0) {
            currentRequest = request.arg1;
            response.arg1 = 1;
        }
        sendSafely(request.replyTo, response);
    }

    final void onRelease(Message request) {
        // Only the current holder's id frees the slot; release requests with any other id are
        // ignored.
        if (currentRequest == request.arg1)
            currentRequest = 0;
    }

    final void pause() {
        int breakFlag = AppState.breakFlag;
        // Only the first call sends what = 5 to current clients. Clients that register later get
        // the pause notice from onRegister instead.
        if (!paused) {
            paused = true;
            Message pause = Message.obtain();
            pause.what = 5;
            Set<Map.Entry<Integer, Messenger>> clients = clientMessengers.entrySet();
            for (Map.Entry<Integer, Messenger> client : clients) {
                sendSafely(client.getValue(), pause);
                if (breakFlag != 0) {
                    break;
                }
            }
        }
    }

    private void pruneDeadProcesses() {
        int breakFlag = AppState.breakFlag;
        ActivityManager am = (ActivityManager) context.getSystemService(strings[5]);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null. In that case the method logs and leaves every
        // client registered.
        if (processes == null) {
            ApptimizeLog.info(tag, strings[4]);
            return;
        }
        Set<Integer> validPids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            validPids.add(process.pid);
            if (breakFlag != 0) {
                break;
            }
        }
        // Removing through the iterator lets the loop drop entries without a
        // ConcurrentModificationException; each dead id is removed from both the id set and the
        // Messenger map.
        Iterator<Integer> clients = clientIds.iterator();
        while (clients.hasNext()) {
            Integer client = clients.next();
            if (!validPids.contains(client)) {
                clients.remove();
                clientMessengers.remove(client);
            }
            if (breakFlag != 0) {
                break;
            }
        }
    }

    private boolean isSubscribed(int clientId, String name) {
        // True only when clientId is the one pid in the experiment's set. Looking up an unknown
        // name creates an empty entry for it.
        return getSubscribers(name).size() == 1 && getSubscribers(name).contains(clientId);
    }

    @Override
    public void sendUpdate(String experimentName, long variantId) {
        int breakFlag = AppState.breakFlag;
        pruneDeadProcesses();
        Bundle data = new Bundle();
        data.putString(strings[0], experimentName);
        data.putLong(strings[1], variantId);

        Message update = Message.obtain();
        update.what = 1;
        update.setData(data);

        Set<Map.Entry<Integer, Messenger>> participants = clientMessengers.entrySet();
        for (Map.Entry<Integer, Messenger> e : participants) {
            // With breakFlag 0, this process's own pid and the client that alone reported this
            // experiment are skipped. For example, with clients 100 (self), 300 and 400 and
            // subscribers {300}, only 400 receives the what = 1 update.
            if (e.getKey().equals(pid) && breakFlag == 0 || isSubscribed(e.getKey(), experimentName) && breakFlag == 0)
                continue;
            sendSafely(e.getValue(), update);
            if (breakFlag != 0) {
                break;
            }
        }
        // Clearing the set resets mismatch reporting, so the next incoming update for this
        // experiment can be reported again.
        getSubscribers(experimentName).clear();
    }
}
