/*
 * Keeps one sync link to a URL alive through a small state machine held in the state field and
 * guarded by this object's monitor. connect starts a session, either through the runtime's
 * multi-process client or at once, and the transport's open callback moves the link to CONNECTED
 * and tells the SyncListener that sync began. Incoming text or binary frames are parsed as JSON
 * and passed to the listener only while CONNECTED, and send writes JSON out as UTF-8 bytes under
 * the same rule. Failures and closes schedule a reopen three seconds later, unless terminate has
 * set DISCONNECTED, which ends the session instead.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
    static final String tag = SocketConnection.class.getSimpleName();

    /**
     * Built once in the constructor around OpenSocketTask, from the runtime's timer provider.
     */
    final DelayedTask openTask;
    private final ApptimizeRuntime runtime;
    private final Transport socket;
    private final String url;
    private SyncListener listener;
    private final Listener transportCallback;
    /**
     * Holds the pending reopen timer; scheduleReconnect cancels and replaces it and
     * onReconnectFired clears it, so at most one reopen is waiting.
     */
    private Timer reconnectTimer = null;
    private final TimerProvider timerProvider;
    /**
     * DISCONNECTED is both the starting state and the terminated state: connect proceeds only from
     * it, and scheduleReconnect treats it as a request not to reconnect.
     */
    ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Set by markReconnecting or handleError so that repeated failures while DISCONNECTING log
     * only once; cleared when the link opens.
     */
    private boolean reconnectPending = false;

    public SocketConnection(final String url, SocketFactory socketFactory,
                            ApptimizeRuntime runtime) {
        boolean debugMode = PreviewClient.debugMode;
        transportCallback = new SocketCallback(this);
        this.url = url;
        this.runtime = runtime;
        this.timerProvider = runtime.getTimerProvider();

        // The transport is created with no extra headers.
        List headers = Collections.emptyList();
        TransportListener transportListener = new TransportListener(this);
        this.socket = socketFactory.createTransport(URI.create(url), transportListener, headers);
        openTask = runtime.getTimerProvider().createDelayedTask(new OpenSocketTask(this));
        // In debug mode each construction flips the global log toggle, so building two connections
        // restores its earlier value.
        if (debugMode) {
            ApptimizeLog.toggled = !ApptimizeLog.toggled;
        }
    }

    public void setListener(SyncListener listener, boolean connectImmediately) {
        synchronized (this) {
            // A listener can be set only once; a second call throws before touching the
            // connection.
            if (this.listener != null)
                throw new IllegalStateException(messages[5]);
            this.listener = listener;

            // connect runs under the same lock, so the listener is in place before any session
            // starts.
            if (connectImmediately) {
                connect();
            }
        }
    }

    final void openSocket() {
        synchronized (this) {
            // Only the reconnect timer is expected to get here; any other state is logged but
            // still proceeds unless the connection was terminated.
            if (state != ConnectionState.RECONNECTING) {
                ApptimizeLog.warn(tag, messages[12] + state);
            }
            if (state == ConnectionState.DISCONNECTED) {
                ApptimizeLog.debug(tag, messages[13]);
                return;
            }

            // DISCONNECTING marks an open in flight: onConnectionOpened expects it, and close from
            // it schedules another attempt.
            state = ConnectionState.DISCONNECTING;
            socket.open();
        }
    }

    final void onConnectionOpened() {
        synchronized (this) {
            // Terminated while opening, so the new socket is closed at once instead of being used.
            if (state == ConnectionState.DISCONNECTED) {
                socket.close();
                return;
            }
            if (state == ConnectionState.CLOSED) {
                return;
            }
            if (state != ConnectionState.DISCONNECTING) {
                ApptimizeLog.warn(tag, messages[0] + state);
            }
            reconnectPending = false;
            state = ConnectionState.CONNECTED;
            FileLogger.enable();
        }
        // The listener is called outside the lock, and setListener must have run before the socket
        // opens.
        ApptimizeLog.info(tag, messages[1]);
        listener.onSyncStarted();
    }

    void onTextMessage(String message) {
        synchronized (this) {
            // Frames that arrive in any state other than CONNECTED are logged and dropped.
            if (state != ConnectionState.CONNECTED) {
                ApptimizeLog.debug(tag, messages[3] + message);
                return;
            }
        }

        // Parsing and delivery run outside the lock, so the listener may call back into this
        // object; a malformed frame is logged and skipped and the link stays open.
        try {
            final JSONObject update = new JSONObject(message);
            FileLogger.write("", update);
            listener.onSyncResult(update);
        } catch (JSONException error) {
            ApptimizeLog.error(tag, messages[2], error);
        }
    }

    void onBinaryMessage(byte[] payload) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                ApptimizeLog.debug(tag, messages[10]);
                return;
            }
        }

        try {
            // The payload is read as UTF-8 JSON; an IOException from that conversion is logged
            // only at trace level.
            final JSONObject packet = new JSONObject(ArrayUtils.toUtf8String(payload));
            FileLogger.write("", packet);
            listener.onSyncResult(packet);
        } catch (IOException e) {
            ApptimizeLog.trace(tag, messages[11]);
        } catch (JSONException error) {
            ApptimizeLog.error(tag, messages[9], error);
        }
    }

    /**
     * Only records that a reconnect is wanted and logs it; scheduleReconnect makes the state
     * change and sets the timer. When it is reached from close, the state is already CLOSED, so it
     * returns at once.
     */
    private synchronized void markReconnecting() {
        if (state == ConnectionState.CLOSED) {
            return;
        }
        if (state == ConnectionState.DISCONNECTED) {
            return;
        }
        // A reconnect is already pending for this attempt.
        if (reconnectPending && state == ConnectionState.DISCONNECTING) {
            return;
        }
        reconnectPending = true;

        String str;
        if (state == ConnectionState.DISCONNECTING) {
            if (PreviewClient.debugMode) {
                str = messages[6];
            } else {
                str = messages[7];
            }
        } else {
            str = messages[6];
        }
        ApptimizeLog.verbose(tag, str
                + messages[8]);
    }

    /**
     * errCode and errString are not used here. The listener is captured under the lock and
     * onSyncFinished runs in the finally block, so it fires on both the terminate path and the
     * reconnect path, and also if scheduling throws.
     */
    void scheduleReconnect(int errCode, String errString) {
        SyncListener syncListener = null;
        try {
            synchronized (this) {
                syncListener = listener;

                if (state == ConnectionState.DISCONNECTED) {
                    // Terminated: do not reconnect.
                    stopSession();
                    return;
                }
                markReconnecting();
                state = ConnectionState.RECONNECTING;
                // Cancelling the earlier timer keeps only the newest reopen: two failures one
                // second apart give a single open three seconds after the second.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = timerProvider.createTimer();
                // After 3000 ms, ReconnectFireTask leads to onReconnectFired.
                reconnectTimer.schedule(new ReconnectFireTask(this), 3000);
            }
        } finally {
            if (syncListener != null) {
                syncListener.onSyncFinished();
            }
        }
    }

    final void onReconnectFired() {
        synchronized (this) {
            // Cleared first so that a later scheduleReconnect does not cancel a timer that has
            // already fired.
            reconnectTimer = null;
            openSocket();
        }
    }

    private synchronized void handleError(Exception exception) {
        // After close or terminate the error is expected and logged as a notice; during an open
        // attempt only the first error is logged; in any other state it is severe.
        if (state == ConnectionState.CLOSED || state == ConnectionState.DISCONNECTED) {
            ApptimizeLog.notice(tag, messages[18], exception);
        } else if (state == ConnectionState.DISCONNECTING) {
            if (reconnectPending) {
                return;
            }
            reconnectPending = true;
            ApptimizeLog.verbose(tag, messages[19]);
        } else {
            ApptimizeLog.severe(tag, messages[20], exception);
        }
    }

    /**
     * The error is classified before close changes the state; in the other order it would see the
     * state close leaves behind, such as CLOSED.
     */
    void onFailure(Exception exception) {
        handleError(exception);
        close();
    }

    public boolean isOpen() {
        return state == ConnectionState.CONNECTED;
    }

    public void close() {
        // Stays true when neither branch below runs, and in debug mode it is never cleared, so
        // there the message logs on every call that gets past the first check.
        boolean unhandledState = true;
        boolean debugMode = PreviewClient.debugMode;

        synchronized (this) {
            if (state == ConnectionState.DISCONNECTED) {
                return;
            }
            // Closing during an open attempt sets CLOSED and then goes straight into
            // scheduleReconnect, which leaves the state RECONNECTING, so the CONNECTED branch
            // below is skipped; the listener's onSyncFinished runs with the lock held.
            if (state == ConnectionState.DISCONNECTING) {
                FileLogger.disable();
                state = ConnectionState.CLOSED;
                scheduleReconnect(-1234567, messages[15]);
                if (!debugMode) {
                    unhandledState = false;
                }
            }
            // Closing a live link closes the socket but schedules no reopen here.
            if (state == ConnectionState.CONNECTED) {
                FileLogger.disable();
                state = ConnectionState.CLOSED;
                socket.close();
                if (!debugMode) {
                    unhandledState = false;
                }
            }

            if (unhandledState) {
                ApptimizeLog.debug(tag, messages[14]);
            }
        }
    }

    public void terminate() {
        synchronized (this) {
            FileLogger.disable();
            // Works from any state; a later scheduleReconnect sees DISCONNECTED and ends the
            // session rather than reopening.
            socket.close();
            // This is how we indicate that we don't want to reconnect.
            state = ConnectionState.DISCONNECTED;
        }
    }

    public void connect() {
        synchronized (this) {
            // Only a fresh or terminated connection may start; otherwise the call is a logged
            // no-op.
            if (state != ConnectionState.DISCONNECTED) {
                ApptimizeLog.warn(tag,
                        messages[4]);
                return;
            }

            state = ConnectionState.CONNECTING;
            startSession();
        }
    }

    final void startSession() {
        // Runs under connect's lock.
        BaseClient client = runtime.getClient();
        if (client != null) {
            // Several processes: the service grants the link to one of them.
            client.setListener(transportCallback);
            client.requestStatus();
            return;
        }
        // One process only: the link is ours at once (no multi-process client to claim it from).
        transportCallback.onActivated();
    }

    /**
     * Without a multi-process client there is no session to release.
     */
    final void stopSession() {
        BaseClient client = runtime.getClient();
        if (client != null) {
            client.sendDisconnect();
        }
    }

    public void send(JSONObject message) {
        synchronized (this) {
            // The state check holds the lock, but the write below runs after the lock is released.
            if (state != ConnectionState.CONNECTED) {
                ApptimizeLog.warn(tag, messages[16] + message.toString());
                return;
            }
        }
        FileLogger.write("", message);
        try {
            byte[] bytes = ArrayUtils.toUtf8Bytes(message.toString());
            socket.sendBytes(bytes);
        } catch (IOException e) {
            ApptimizeLog.error(tag, messages[17], e);
        }
    }

    String getUrl() {
        return url;
    }

    /**
     * Log texts looked up by index, 0 to 20; each entry passes through decode once when the class
     * loads.
     */
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")
    };

    // Reverses the XOR obfuscation of the message table (five-character repeating key).
    private static String decode(String encoded) {
        // Running the same transform twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x77;
                    break;
                case 1:
                    key = 0x02;
                    break;
                case 2:
                    key = 0x77;
                    break;
                case 3:
                    key = 0x33;
                    break;
                default:
                    key = 0x0a;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern makes equal results share one String instance.
        return new String(chars).intern();
    }

}
