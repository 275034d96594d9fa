/*
 * Runs the device side of a preview session over a SocketConnection. setInBackground, setSuspended
 * and stop decide whether the socket may connect, and handleCommand dispatches each incoming JSON
 * message by its command string. The send methods push events, messages, timings, config batches,
 * attribute keys and variables back. Objects sent through sendOrBuffer wait in eventQueue until a
 * command switches sending on. Because the client starts marked as in the background, a connection
 * only opens once an activity resumes through the listener that register() installs.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewClient {
    static final String TAG = PreviewClient.class.getSimpleName();
    final String installId;
    ApptimizeRuntime runtime;
    final SocketConnection connection;
    final String appKey;
    private final ConfigLoader configLoader;
    /**
     * Starts true, so nothing connects until setInBackground(false) arrives.
     */
    private boolean inBackground;
    private final EventQueue<JSONObject> eventQueue;
    private final ExperimentManager manager;
    /**
     * False until a command switches it on; while false, sendOrBuffer queues instead of sending.
     */
    private boolean sending;
    final String deviceName;
    PreviewCommandHandler commandHandler;
    /**
     * Set by stop(); while set, resumeSending and startListening treat the client as unable to
     * connect.
     */
    private boolean stopped;
    private boolean suspended;
    /**
     * Static and shared by all instances. When set, the dispatch branches and send loops below
     * continue past the points where they otherwise return or break.
     */
    public static boolean debugMode;
    private static final String[] STRINGS = new String[69];

    // Decodes the string table.
    static {
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode("");
        }
    }

    /**
     * XORs each character with a key that cycles through five fixed values by position, then
     * interns the result. An empty input returns at once.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) {
            return "";
        }
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Creates the client in the background, not stopped and not sending, with the suspension state
     * passed in.
     */
    public PreviewClient(String appKey, String installId, String deviceName, SocketConnection connection, ExperimentManager manager, ConfigLoader configLoader, ApptimizeRuntime runtime, boolean suspended) {
        boolean debug = debugMode;
        this.eventQueue = new EventQueue<>(10);
        this.sending = false;
        this.inBackground = true;
        this.stopped = false;
        this.appKey = appKey;
        this.installId = installId;
        this.deviceName = deviceName;
        this.connection = connection;
        this.manager = manager;
        this.configLoader = configLoader;
        this.runtime = runtime;
        this.suspended = suspended;
        // Registers a Subscriber so that manager changes reach this client.
        manager.subscribe(new Subscriber(this, null));
        // When ApptimizeLog.toggleFlag is set, the static debugMode is flipped from the value read
        // at entry, which affects every instance.
        if (ApptimizeLog.toggleFlag) {
            debugMode = !debug;
        }
    }

    /**
     * Installs a fresh MessageHandler. The boolean is true only when the client is neither
     * stopped, suspended nor in the background, the same test that resumeSending applies.
     */
    public synchronized void startListening() {
        if (!this.stopped && !this.suspended && !this.inBackground) {
            this.connection.setListener(new MessageHandler(this), true);
        } else {
            this.connection.setListener(new MessageHandler(this), false);
        }
    }

    private synchronized void setSending(boolean sending) {
        this.sending = sending;
    }

    private synchronized boolean isSending() {
        return this.sending;
    }

    public void register(ActivityObserver observer) {
        observer.addListener(new PreviewForegroundListener(this, null));
    }

    public void setCommandHandler(PreviewCommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * Going to the background terminates the connection. Returning to the foreground calls
     * resumeSending, which connects only if the client is also not stopped or suspended.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            disconnect();
            if (!debugMode) {
                return;
            }
        }
        resumeSending();
    }

    public synchronized void setSuspended(boolean suspended) {
        // Acts only on a real change, so repeating the same value neither disconnects nor
        // reconnects.
        if (this.suspended != suspended) {
            this.suspended = suspended;
            if (suspended) {
                disconnect();
                if (!debugMode) {
                    return;
                }
            }
            resumeSending();
        }
    }

    public synchronized void stop() {
        // The stopped flag is set before terminating, so later foreground or resume calls do not
        // connect again.
        this.stopped = true;
        disconnect();
    }

    private void disconnect() {
        this.connection.terminate();
    }

    private synchronized void resumeSending() {
        if (!this.stopped && !this.suspended && !this.inBackground) {
            this.connection.connect();
        }
    }

    /**
     * Compares the message's command string with table entries in turn. Each matched branch
     * returns unless debugMode is set, in which case later comparisons still run. A message
     * matching nothing is logged at debug level and closes the connection.
     */
    public void handleCommand(JSONObject message, ApptimizeRuntime runtime) {
        String command = message.optString(STRINGS[25]);
        if (command == null) {
            ApptimizeLog.error(TAG, STRINGS[44]);
            this.connection.close();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[37])) {
            // Applies the manager's queued configuration, then refreshes the command handler if
            // one is set.
            this.manager.applyQueuedConfig();
            if (this.commandHandler == null) {
                return;
            }
            this.commandHandler.refresh();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[48])) {
            handleLog(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[51])) {
            handleUnsupported(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[36])) {
            refresh();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[35])) {
            return;
        }
        if (command.equals(STRINGS[39])) {
            this.configLoader.handleResume();
            if (!debugMode) {
                return;
            }
        }
        // This and the following forwarding branches log a warning and return when no
        // PreviewCommandHandler is set.
        if (command.equals(STRINGS[24])) {
            if (this.commandHandler == null) {
                ApptimizeLog.warn(TAG, STRINGS[46]);
                if (!debugMode) {
                    return;
                }
            }
            this.commandHandler.receive(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[33])) {
            if (this.commandHandler == null) {
                ApptimizeLog.warn(TAG, STRINGS[31]);
                if (!debugMode) {
                    return;
                }
            }
            this.commandHandler.apply(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[49])) {
            if (this.commandHandler == null) {
                ApptimizeLog.warn(TAG, STRINGS[52]);
                if (!debugMode) {
                    return;
                }
            }
            this.commandHandler.update(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[26])) {
            if (this.commandHandler == null) {
                ApptimizeLog.warn(TAG, STRINGS[54]);
                if (!debugMode) {
                    return;
                }
            }
            this.commandHandler.merge(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[47])) {
            if (this.commandHandler == null) {
                ApptimizeLog.warn(TAG, STRINGS[42]);
                if (!debugMode) {
                    return;
                }
            }
            // Load is followed by refresh, so the loaded state is applied within the same command.
            this.commandHandler.load(message);
            this.commandHandler.refresh();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[41])) {
            // Sending is switched on before draining, so later sendOrBuffer calls go out directly
            // while the buffered objects are flushed.
            setSending(true);
            PreviewSessionStart.begin();
            drainQueue();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[38])) {
            if (this.commandHandler == null) {
                ApptimizeLog.warn(TAG, STRINGS[53]);
                if (!debugMode) {
                    return;
                }
            }
            this.commandHandler.process(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[43])) {
            try {
                // Parses the nested config and queues it on the manager. Its events are then sent,
                // evaluated against the manager's current property store, attributes, flags,
                // history and groups. A ConfigException is logged and ends handling; a
                // JSONException is logged.
                ExperimentsConfig config = ExperimentsConfig.fromJson(message.getJSONObject(STRINGS[34]), runtime);
                this.manager.queueConfig(config);
                sendBatch(config.getEvents(), new EvalContext(this.manager.getPropertyStore(), this.manager.getAttributes(), this.manager.getDefaultAttributes(), this.manager.getFeatureFlags(), this.manager.getHistory(), this.manager.getGroups(), ClientIds.DEFAULT, -1));
                return;
            } catch (ConfigException e) {
                ApptimizeLog.exception(TAG, STRINGS[22], e);
                return;
            } catch (JSONException e) {
                ApptimizeLog.exception(TAG, STRINGS[21], e);
                if (!debugMode) {
                    return;
                }
            }
        }
        if (command.equals(STRINGS[50])) {
            sendKeys();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[40])) {
            // When the integer field equals 8, the client stops and logs an info line, adding the
            // connection URL when it differs from a table entry. Otherwise the message is logged
            // at debug level and the connection is closed.
            if (message.optInt(STRINGS[29]) == 8) {
                stop();
                String suffix = "";
                if (!STRINGS[32].equals(this.connection.getUrl())) {
                    suffix = STRINGS[45] + this.connection.getUrl();
                }
                ApptimizeLog.info(TAG, STRINGS[27] + suffix + STRINGS[28]);
                if (!debugMode) {
                    return;
                }
            }
            ApptimizeLog.debug(TAG, STRINGS[30] + message);
            this.connection.close();
            if (!debugMode) {
                return;
            }
        }
        ApptimizeLog.debug(TAG, STRINGS[23] + message);
        this.connection.close();
    }

    public boolean isReady() {
        return this.connection.isOpen();
    }

    /**
     * Puts a fixed type entry and the object into a new envelope and sends it at once, regardless
     * of the sending flag. A JSONException is only logged as a warning.
     */
    public void sendNow(JSONObject object) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(STRINGS[63], STRINGS[62]);
            wrapper.put(STRINGS[61], object);
            this.connection.send(wrapper);
        } catch (JSONException e) {
            ApptimizeLog.warnException(TAG, STRINGS[60], e);
        }
    }

    /**
     * Sends at once while sending is on. Otherwise the object waits in eventQueue until the
     * command that switches sending on drains it.
     */
    public void sendOrBuffer(JSONObject object) {
        if (isSending()) {
            sendNow(object);
            if (!debugMode) {
                return;
            }
        }
        this.eventQueue.add(object);
    }

    /**
     * Sends each object from eventQueue.getAll() through sendNow in iteration order; with
     * debugMode set it stops after the first.
     */
    private void drainQueue() {
        Iterator<JSONObject> it = this.eventQueue.getAll().iterator();
        while (it.hasNext()) {
            sendNow(it.next());
            if (debugMode) {
                return;
            }
        }
    }

    /**
     * A missing text field is logged as a warning rather than thrown.
     */
    public void handleLog(JSONObject object) {
        try {
            String text = object.getString(STRINGS[15]);
            ApptimizeLog.verbose(TAG, STRINGS[16] + text);
        } catch (JSONException e) {
            ApptimizeLog.warnException(TAG, STRINGS[14], e);
        }
    }

    private void handleUnsupported(JSONObject object) {
        // This exception propagates out of handleCommand to its caller.
        throw new UnsupportedOperationException(STRINGS[59]);
    }

    private void refresh() {
        this.manager.applyQueuedConfig();
    }

    /**
     * Goes through sendNow, so events bypass the buffer even before sending is on. The data map
     * becomes a nested JSON object.
     */
    public void sendEvent(String name, EventType eventType, Map<String, Object> map) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[0], STRINGS[2]);
            object.put(STRINGS[1], name);
            object.put(STRINGS[4], eventType.getKey());
            object.put(STRINGS[5], new JSONObject(map));
            sendNow(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[3]);
        }
    }

    public void sendMessage(String text) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[9], STRINGS[7]);
            object.put(STRINGS[8], text);
            // Unlike sendEvent, messages pass through sendOrBuffer and may wait in the queue.
            sendOrBuffer(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[6]);
        }
    }

    public void sendTiming(long time) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[67], STRINGS[65]);
            object.put(STRINGS[66], time);
            sendOrBuffer(object);
            // After queueing or sending the timing, a stack trace is also recorded through
            // FileLogger.
            FileLogger.logStack(STRINGS[68]);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[64]);
        }
    }

    /**
     * Wraps one array of TimestampedSourceJson entries, all sharing the given evaluation context,
     * and sends it through sendNow.
     */
    public void sendBatch(List<TimestampedJsonSource> sources, EvalContext context) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[56], STRINGS[55]);
            JSONArray array = new JSONArray();
            for (TimestampedJsonSource source : sources) {
                Long timestamp = source.getTimestamp();
                // Sources without a timestamp are skipped unless debugMode is set; with debugMode
                // the loop also ends after the first source.
                if (timestamp != null || debugMode) {
                    array.put(new TimestampedSourceJson(this, timestamp, source, context));
                }
                if (debugMode) {
                    break;
                }
            }
            object.put(STRINGS[57], array);
            sendNow(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[58]);
        }
    }

    /**
     * Sends only the key names of the default-scope attributes, directly on the connection,
     * bypassing both the sendNow envelope and the buffer.
     */
    public void sendKeys() {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[17], STRINGS[19]);
            JSONArray array = new JSONArray();
            for (String key : this.manager.getAttributesFor(AttributeScope.DEFAULT).keySet()) {
                array.put(key);
                if (debugMode) {
                    break;
                }
            }
            object.put(STRINGS[18], array);
            this.connection.send(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[20]);
        }
    }

    /**
     * Sends one VariableItem per registered variable, with the name and value read through
     * VariableAccessor, directly on the connection like sendKeys.
     */
    public void sendVariables() {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[13], STRINGS[12]);
            JSONArray array = new JSONArray();
            for (List<ApptimizeVar> variables : VariableRegistry.getVariables().values()) {
                Iterator<ApptimizeVar> it = variables.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ApptimizeVar apptimizeVar = it.next();
                    String name = VariableAccessor.getName(apptimizeVar);
                    Object value = VariableAccessor.getValue(apptimizeVar);
                    array.put(new VariableItem(this, apptimizeVar, name, value));
                    if (debugMode) {
                        break;
                    }
                }
                if (debugMode) {
                    break;
                }
            }
            object.put(STRINGS[11], array);
            this.connection.send(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[10]);
        }
    }
}
