/*
 * Decides which API keys to check against the server, applies the configuration it gets back, and
 * keeps a periodic refresh task running. create builds the loader, registers it with the client
 * identity and the refresh gate, and sets the task's interval. If the stored timestamp is still
 * within that interval, create counts down the ready latch before starting the task. The
 * constructor binds named hooks to private methods by reflection through a change feed and an
 * invoker pipeline. The latch count, the gate state and the cached configuration then steer both
 * key selection in verifyKeys and the refresh interval in resolveInterval.
 */
package com.apptimize;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader implements RefreshTarget, BatchLoader {
    static final String TAG = ConfigLoader.class.getSimpleName();
    /**
     * Decoded once in the static block and then indexed by position: these entries are the log
     * messages and the names under which hooks are registered or marked.
     */
    private static final String[] STRINGS;
    private final ApiClient requestSender;
    private final ExperimentManager settings;
    private final Scheduler clock;
    private final CountDownLatch readyLatch;
    private final StateCache listener;
    private final String configuredKey;
    private final String keyHash;
    private final TaskHandle refreshTimer;
    /**
     * Not final because they are assigned inside the try block; if a reflective lookup fails they
     * stay null.
     */
    private ChangeFeed changeFeed;
    private BoundMethodInvoker pipeline;
    private final ClientIdentity cacheStore;
    private ApptimizeRuntime environment;
    private final boolean useCachedOnly;
    private final RefreshGate gate;
    private final Long refreshIntervalOverride;

    static {
        // Each entry is transformed character by character and interned, so every later use shares
        // one instance per distinct string.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XOR-ed with a five-value rotating key
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 85;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Falls back to Constants.defaultConfigKey when the properties give no region value.
     */
    private String readKey(Properties properties) {
        String key = ApptimizeCore.getRegion(properties);

        if (key == null) {
            key = Constants.defaultConfigKey;
        }

        return key;
    }

    private ConfigLoader(final ApiClient requestSender,
                         final ExperimentManager settings,
                         Properties properties,
                         final CountDownLatch readyLatch,
                         final StateCache listener,
                         final RefreshGate gate,
                         final ClientIdentity cacheStore,
                         final ApptimizeRuntime environment,
                         final boolean useCachedOnly) {
        this.requestSender = requestSender;
        this.settings = settings;
        this.clock = environment.getScheduler();
        this.readyLatch = readyLatch;
        this.listener = listener;
        this.gate = gate;
        this.cacheStore = cacheStore;
        this.environment = environment;
        this.useCachedOnly = useCachedOnly;
        this.refreshIntervalOverride = ApptimizeCore.getRefreshInterval(properties);
        this.configuredKey = readKey(properties);

        // The hash is left null only when there is no configured key and the build flag is off.
        // Otherwise the key is wrapped as the first of four lists, with the other three empty, and
        // combined.
        if (this.configuredKey == null && !BuildFlags.enabled) {
            this.keyHash = null;
        } else {
            List propertyKeys = new ArrayList<>();
            propertyKeys.add(this.configuredKey);
            this.keyHash = ArrayUtils.combine(propertyKeys, new ArrayList(), new ArrayList(), new ArrayList());
        }

        // getDeclaredMethod finds the private hooks by exact name and no parameters, so renaming
        // logState, checkReady or checkExpiry makes this throw NoSuchMethodException, which is
        // only logged.
        try {
            this.changeFeed =
                    new ConfigLoaderChangeFeedBuilder(this)
                            .add(STRINGS[10], ConfigLoader.class.getDeclaredMethod("logState"))
                            .build(environment.getDispatcher());

            this.pipeline =
                    new ConfigLoaderInvokerBuilder(this)
                            .add(STRINGS[7], ConfigLoader.class.getDeclaredMethod("checkReady"))
                            .add(STRINGS[9], ConfigLoader.class.getDeclaredMethod("checkExpiry"))
                            .build(environment.getDispatcher());
        } catch (final NoSuchMethodException e) {
            ApptimizeLog.error(TAG, STRINGS[8], e);
        }

        // The task is created here but not started; create starts it only after the interval has
        // been resolved.
        this.refreshTimer = this.clock.schedule(new KeyRefreshTask(this, environment), settings.getStoredId());
        this.pipeline.mark(STRINGS[6]);
    }

    /**
     * Reports the latch count, so zero means the loader has been marked ready at least once.
     */
    @Override
    public long pendingCount() {
        return readyLatch.getCount();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onReset() {

    }

    /**
     * Counts the latch down and publishes the new count under a fixed label. Calling it when the
     * count is already zero changes nothing but still reports.
     */
    final void markReady() {
        readyLatch.countDown();
        changeFeed.report(STRINGS[13], pendingCount());
    }

    /**
     * Lets queued dispatcher work finish first, so the latch is read only after pending tasks have
     * had a chance to count it down.
     */
    private void checkReady() {
        environment.getDispatcher().drain();

        if (readyLatch.getCount() <= 0L) {
            markReady();
        }
    }

    public static ConfigLoader create(final ApiClient requestSender,
                                      final ExperimentManager settings,
                                      Properties properties,
                                      final CountDownLatch readyLatch,
                                      final StateCache listener,
                                      final RefreshGate gate,
                                      final ClientIdentity cacheStore,
                                      final ApptimizeRuntime environment,
                                      final boolean useCachedOnly) {
        final ConfigLoader loader =
                new ConfigLoader(
                        requestSender,
                        settings,
                        properties,
                        readyLatch,
                        listener,
                        gate,
                        cacheStore,
                        environment,
                        useCachedOnly);

        // Registration and gate wiring happen before resolveInterval, which needs checkGate and
        // the cached configuration.
        cacheStore.register(loader);
        loader.registerListener(gate);

        long interval = loader.resolveInterval();
        final Long lastUpdated = settings.getStoredId();

        // The stored value is compared with scheduler time, so it is treated as a millisecond
        // timestamp. For example, with a stored value of 1000, an interval of 500 and a current
        // time of 1200, 1200 < 1500 holds and the latch is counted down, because the cached data
        // is still fresh.
        if (lastUpdated != null) {
            if (environment.getScheduler().now() < (lastUpdated + interval)) {
                readyLatch.countDown();
            }
        }

        loader.refreshTimer.start();
        return loader;
    }

    public void startRefresh() {
        refreshTimer.resume();
    }

    /**
     * When the dispatcher is active, the refresh runs at once and the method returns, unless the
     * build flag is set. Otherwise, or with the flag set, the pipeline is marked with a resume
     * label instead.
     */
    public void handleResume() {
        if (environment.getDispatcher().isActive()) {
            refreshTimer.runNow();
            if (!BuildFlags.enabled) {
                return;
            }
        }

        pipeline.mark(STRINGS[14]);
    }

    /**
     * Chooses keys in this order: the configured key, then the cached-only keys, and then, while
     * the latch is still pending, the primary keys if the gate is not ready or no timestamp is
     * stored, and the pending keys otherwise. Once the latch is done, all keys are used. When the
     * flag is set, the breaks are skipped, so later branches overwrite the earlier choice.
     */
    final boolean verifyKeys() {
        boolean flag = BuildFlags.enabled;
        ApptimizeLog.trace(TAG, STRINGS[16]);

        List<String> keys;
        String hash;
        selectKeys:
        {
            if (configuredKey != null) {
                keys = new ArrayList<>();
                keys.add(configuredKey);
                hash = keyHash;
                if (!flag) {
                    break selectKeys;
                }
            }
            // Locks settings and then cacheStore; other code taking both locks has to use the same
            // order to avoid a deadlock.
            synchronized (settings) {
                synchronized (cacheStore) {
                    selectCached:
                    {
                        if (useCachedOnly) {
                            keys = cacheStore.getConfig().getCachedKeys();
                            if (!flag) {
                                break selectCached;
                            }
                        }
                        if (readyLatch.getCount() > 0L) {
                            if (!checkGate() || settings.getStoredId() == null) {
                                keys = cacheStore.getConfig().getPrimaryKeys();
                                if (!flag) {
                                    break selectCached;
                                }
                            }
                            keys = cacheStore.getConfig().getPendingKeys();
                            if (flag) {
                                keys = cacheStore.getConfig().getKeys();
                            }
                        } else {
                            keys = cacheStore.getConfig().getKeys();
                        }
                    }
                    // Keys drawn from the cached configuration are verified with that
                    // configuration's hash, not with the hash built from the configured key.
                    hash = cacheStore.getConfig().getKeyHash();
                }
            }
        }

        // Tries keys in order and stops at the first that verifies. With the flag set, it gives up
        // after the first failure instead of trying the rest.
        for (final String apikey : keys) {
            if (requestVerification(apikey, hash)) {
                ApptimizeLog.debug(TAG, STRINGS[19] + apikey + STRINGS[18]);
                return true;
            }
            ApptimizeLog.debug(TAG, STRINGS[15] + apikey);
            if (flag) {
                break;
            }
        }
        ApptimizeLog.info(TAG, STRINGS[17] + keys);
        return false;
    }

    /**
     * Clears the cached configuration and triggers a refresh once the stored data is older than 72 hours.
     */
    void checkExpiry() {
        final Long lastUpdated = settings.getStoredId();

        // 72 hours is 259,200,000 ms.
        long cacheDelay = TimeUnit.HOURS.toMillis(72);

        if (lastUpdated != null && lastUpdated + cacheDelay < clock.now()) {
            final StoredConfig cacheResult = cacheStore.getConfig();

            // An empty cache is left alone, so no refresh is forced merely because of age.
            if (cacheResult.isEmpty()) {
                return;
            }

            ApptimizeLog.info(TAG, STRINGS[0] + 72L + STRINGS[3]);

            ApptimizeLog.info(TAG, STRINGS[1] + cacheResult);

            ApptimizeLog.info(TAG, STRINGS[2]);
            cacheStore.reset();

            ApptimizeLog.info(TAG, STRINGS[5] + cacheStore.getConfig());

            ApptimizeLog.info(TAG, STRINGS[4]);
            // Forces an immediate refresh so the cleared configuration is reloaded without waiting
            // for the next interval.
            refreshTimer.runNow();
            return;
        }
    }

    private boolean requestVerification(final String apiKey, final String keyHash) {
        ApptimizeLog.debug(TAG, STRINGS[20]);
        // The flag starts false, so the method returns true only if the callback holding it has
        // set it by the time checkKey returns.
        final AtomicBoolean responseReceived = new AtomicBoolean(false);
        String deviceGUID = null;
        ProviderInfo providerInfo = settings.getProviderInfo();
        // A device id is sent only when the stored provider is the default provider; otherwise
        // null is passed.
        if (providerInfo != null && providerInfo.getProviderId() != null
                && IdProvider.getDefaultId().equals(providerInfo.getProviderId())) {
            deviceGUID = providerInfo.getDeviceId();
        }

        requestSender.checkKey(apiKey, deviceGUID, new KeyCheckCallback(this, responseReceived, keyHash));
        return responseReceived.get();
    }

    final void handleResponse(final JSONObject config, final HttpURLConnection connection, final String keyHash) {
        ApptimizeLog.detail(TAG, STRINGS[25]);
        FileLogger.write("", config);

        ApptimizeLog.log(TAG, STRINGS[22] + config.toString());

        try {
            // The state cache sees the configuration first; when it reports tracking enabled, the
            // configuration is not applied to the experiment manager.
            if (listener != null) {
                listener.applyConfig(config);
                if (listener.getTrackingEnabled()) {
                    return;
                }
            }
            final ExperimentsConfig configObj = ExperimentsConfig.fromJson(config, environment);
            // A response header supplies the timestamp stored with the applied configuration and
            // key hash.
            final String timestamp = connection.getHeaderField(STRINGS[24]);
            settings.applyConfigNow(configObj, keyHash, timestamp);
        } catch (final JSONException e) {
            ApptimizeLog.log(TAG, STRINGS[23], e);
        } catch (final ConfigException e) {
            ApptimizeLog.log(TAG, STRINGS[26], e);
        }
    }

    /**
     * Uses the override when present. Otherwise it uses the active interval when the gate is ready
     * or absent, and the idle interval when it is not. With the flag set, the result always ends
     * as the idle interval. For example, an override of 60000 sets the task to 60000 ms.
     */
    public long resolveInterval() {

        boolean flag = BuildFlags.enabled;

        synchronized (cacheStore) {

            long millis;

            chosen:
            {
                if (refreshIntervalOverride != null) {
                    millis = refreshIntervalOverride;
                    if (!flag) {
                        break chosen;
                    }
                }

                if (checkGate()) {
                    millis = cacheStore.getConfig().getActiveInterval();
                    if (flag) {
                        millis = cacheStore.getConfig().getIdleInterval();
                    }
                } else {
                    millis = cacheStore.getConfig().getIdleInterval();
                }
            }

            // Applied to the task under the cacheStore lock, so the interval matches the
            // configuration that was just read.
            refreshTimer.setInterval(millis);

            return millis;
        }
    }

    final void logInit() {
        ApptimizeLog.detail(TAG, STRINGS[12]);
    }

    final void flushPending() {
        ApptimizeLog.debug(TAG, STRINGS[21]);
        settings.uploadPending();
    }

    final void logState() {
        ApptimizeLog.debug(TAG, STRINGS[11]);
    }

    /**
     * A null gate is allowed and means the loader is never attached as a refresh target.
     */
    private void registerListener(final RefreshGate gate) {
        if (gate != null) {
            gate.setRefreshTarget(this);
        }
    }

    /**
     * A missing gate counts as ready.
     */
    private boolean checkGate() {
        return gate == null || gate.isReady();
    }

    /**
     * Both gate callbacks only recompute and reapply the interval; the activity argument is
     * ignored.
     */
    @Override
    public void refresh() {
        resolveInterval();
    }

    @Override
    public void refreshForActivity(final Activity activity) {
        resolveInterval();
    }
}
