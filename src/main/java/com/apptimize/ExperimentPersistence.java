package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentPersistence {
    static final String TAG = ExperimentPersistence.class.getSimpleName();
    final String appKey;
    ApptimizeRuntime runtime;
    final SocketConnection dispatcher;
    final String deviceId;
    private final ConfigLoader configLoader;
    private boolean enabled;
    private final EventQueue<JSONObject> eventQueue;
    private final ExperimentManager2 hub;
    private boolean paused;
    final String sdkVersion;
    EventSink2 sink;
    private boolean stopped;
    private boolean suspended;
    public static boolean debugMode;
    private static final String[] STRINGS = new String[69];

    // Decodes the string table.
    static {
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode("");
        }
    }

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

    public ExperimentPersistence(String deviceId, String appKey, String sdkVersion, SocketConnection dispatcher, ExperimentManager2 hub, ConfigLoader configLoader, ApptimizeRuntime runtime, boolean suspended) {
        boolean debug = debugMode;
        this.eventQueue = new EventQueue<>(10);
        this.paused = false;
        this.enabled = true;
        this.stopped = false;
        this.deviceId = deviceId;
        this.appKey = appKey;
        this.sdkVersion = sdkVersion;
        this.dispatcher = dispatcher;
        this.hub = hub;
        this.configLoader = configLoader;
        this.runtime = runtime;
        this.suspended = suspended;
        hub.subscribe(new Subscriber(this, null));
        if (ApptimizeLog.toggleFlag) {
            debugMode = !debug;
        }
    }

    public synchronized void flush() {
        if (!this.stopped && !this.suspended && !this.enabled) {
            this.dispatcher.setListener(new MessageHandler(this), true);
        } else {
            this.dispatcher.setListener(new MessageHandler(this), false);
        }
    }

    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized boolean isPaused() {
        return this.paused;
    }

    public void register(ActivityObserver observer) {
        observer.addListener(new RegisterTask(this, null));
    }

    public void setSink(EventSink2 sink) {
        this.sink = sink;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            flushNow();
            if (!debugMode) {
                return;
            }
        }
        resumeSending();
    }

    public synchronized void setSuspended(boolean suspended) {
        if (this.suspended != suspended) {
            this.suspended = suspended;
            if (suspended) {
                flushNow();
                if (!debugMode) {
                    return;
                }
            }
            resumeSending();
        }
    }

    public synchronized void stop() {
        this.stopped = true;
        flushNow();
    }

    private void flushNow() {
        this.dispatcher.terminate();
    }

    private synchronized void resumeSending() {
        if (!this.stopped && !this.suspended && !this.enabled) {
            this.dispatcher.connect();
        }
    }

    public void handleCommand(JSONObject message, ApptimizeRuntime runtime) {
        String command = message.optString(STRINGS[25]);
        if (command == null) {
            ApptimizeLog.error(TAG, STRINGS[44]);
            this.dispatcher.close();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[37])) {
            this.hub.flushEvents();
            if (this.sink == null) {
                return;
            }
            this.sink.refresh();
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
        if (command.equals(STRINGS[24])) {
            if (this.sink == null) {
                ApptimizeLog.warn(TAG, STRINGS[46]);
                if (!debugMode) {
                    return;
                }
            }
            this.sink.receive(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[33])) {
            if (this.sink == null) {
                ApptimizeLog.warn(TAG, STRINGS[31]);
                if (!debugMode) {
                    return;
                }
            }
            this.sink.apply(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[49])) {
            if (this.sink == null) {
                ApptimizeLog.warn(TAG, STRINGS[52]);
                if (!debugMode) {
                    return;
                }
            }
            this.sink.update(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[26])) {
            if (this.sink == null) {
                ApptimizeLog.warn(TAG, STRINGS[54]);
                if (!debugMode) {
                    return;
                }
            }
            this.sink.merge(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[47])) {
            if (this.sink == null) {
                ApptimizeLog.warn(TAG, STRINGS[42]);
                if (!debugMode) {
                    return;
                }
            }
            this.sink.load(message);
            this.sink.refresh();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[41])) {
            setPaused(true);
            Session3.begin();
            drainQueue();
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[38])) {
            if (this.sink == null) {
                ApptimizeLog.warn(TAG, STRINGS[53]);
                if (!debugMode) {
                    return;
                }
            }
            this.sink.process(message);
            if (!debugMode) {
                return;
            }
        }
        if (command.equals(STRINGS[43])) {
            try {
                ScreenEvent screenEvent = ScreenEvent.fromJson(message.getJSONObject(STRINGS[34]), runtime);
                this.hub.queueEvent(screenEvent);
                sendBatch(screenEvent.getEvents(), new EvalContext(this.hub.getConfig(), this.hub.getAttributes(), this.hub.getDefaultAttributes(), this.hub.getFeatureFlags(), this.hub.getHistory(), this.hub.getGroups(), Defaults2.DEFAULT, -1));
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
            if (message.optInt(STRINGS[29]) == 8) {
                stop();
                String suffix = "";
                if (!STRINGS[32].equals(this.dispatcher.getUrl())) {
                    suffix = STRINGS[45] + this.dispatcher.getUrl();
                }
                ApptimizeLog.info(TAG, STRINGS[27] + suffix + STRINGS[28]);
                if (!debugMode) {
                    return;
                }
            }
            ApptimizeLog.debug(TAG, STRINGS[30] + message);
            this.dispatcher.close();
            if (!debugMode) {
                return;
            }
        }
        ApptimizeLog.debug(TAG, STRINGS[23] + message);
        this.dispatcher.close();
    }

    public boolean isReady() {
        return this.dispatcher.isOpen();
    }

    public void enqueue(JSONObject object) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(STRINGS[63], STRINGS[62]);
            wrapper.put(STRINGS[61], object);
            this.dispatcher.send(wrapper);
        } catch (JSONException e) {
            ApptimizeLog.warnException(TAG, STRINGS[60], e);
        }
    }

    public void dispatch(JSONObject object) {
        if (isPaused()) {
            enqueue(object);
            if (!debugMode) {
                return;
            }
        }
        this.eventQueue.add(object);
    }

    private void drainQueue() {
        Iterator<JSONObject> it = this.eventQueue.getAll().iterator();
        while (it.hasNext()) {
            enqueue(it.next());
            if (debugMode) {
                return;
            }
        }
    }

    public void handleLog(JSONObject object) {
        try {
            String string = object.getString(STRINGS[15]);
            ApptimizeLog.verbose(TAG, STRINGS[16] + string);
        } catch (JSONException e) {
            ApptimizeLog.warnException(TAG, STRINGS[14], e);
        }
    }

    private void handleUnsupported(JSONObject object) {
        throw new UnsupportedOperationException(STRINGS[59]);
    }

    private void refresh() {
        this.hub.flushEvents();
    }

    public void sendEvent(String name, EventType eventType, Map<String, Object> map) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[0], STRINGS[2]);
            object.put(STRINGS[1], name);
            object.put(STRINGS[4], eventType.getKey());
            object.put(STRINGS[5], new JSONObject(map));
            enqueue(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[3]);
        }
    }

    public void sendMessage(String text) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[9], STRINGS[7]);
            object.put(STRINGS[8], text);
            dispatch(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[6]);
        }
    }

    public void sendTiming(long time) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[67], STRINGS[65]);
            object.put(STRINGS[66], time);
            dispatch(object);
            FileLogger.logStack(STRINGS[68]);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[64]);
        }
    }

    public void sendBatch(List<TimestampedJsonSource> list, EvalContext context) {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[56], STRINGS[55]);
            JSONArray array = new JSONArray();
            for (TimestampedJsonSource source : list) {
                Long timestamp = source.getTimestamp();
                if (timestamp != null || debugMode) {
                    array.put(new EventItem2(this, timestamp, source, context));
                }
                if (debugMode) {
                    break;
                }
            }
            object.put(STRINGS[57], array);
            enqueue(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[58]);
        }
    }

    public void sendKeys() {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[17], STRINGS[19]);
            JSONArray array = new JSONArray();
            for (String key : this.hub.getAttributesFor(AttributeScope.DEFAULT).keySet()) {
                array.put(key);
                if (debugMode) {
                    break;
                }
            }
            object.put(STRINGS[18], array);
            this.dispatcher.send(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[20]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject object = new JSONObject();
            object.put(STRINGS[13], STRINGS[12]);
            JSONArray array = new JSONArray();
            for (List<ApptimizeVar> list : VariableRegistry.getVariables().values()) {
                Iterator<ApptimizeVar> it = list.iterator();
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
            this.dispatcher.send(object);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[10]);
        }
    }
}
