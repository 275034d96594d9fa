/*
 * Tests the configuration loader on one SDK started once per class, with the ExperimentsTest
 * configuration and its single quotes turned into double quotes. The age helper stores the current
 * client state again with an earlier fetch time, so expiry and interval choices can be tested
 * without waiting. The loader helper builds a fresh ConfigLoader that shares the running SDK's
 * request sender and experiment manager but takes its own properties, ready latch and gate. The
 * field helper reads private fields by reflection. The last test works on its own StateCache.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configuration loader's timer, expiry and ready latch, and the state cache, on a started SDK. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    static SdkTestSupport sdk;

    @Before
    public void start() throws Exception {
        // Static and set once, so later tests in the class reuse the started SDK.
        if (sdk == null) {
            sdk = new SdkTestSupport("loader-key", ExperimentsTest.CONFIG.replace('\'', '"')).start("loader-key");
        }
    }

    /**
     * Reads a declared field by reflection; a null target reads a static field, as the STRINGS and
     * strings lookups below do.
     */
    static Object field(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Stores the current configuration again as if it had been fetched ageMillis ago. */
    static long age(long ageMillis) throws Exception {
        ExperimentManager experimentManager = Apptimize.core.getExperimentManager();
        ClientStateStore clientStateStore = (ClientStateStore) field(ExperimentManager.class, experimentManager, "clientStateStore");
        ClientState state = clientStateStore.loadClientState();
        // The stored time is now minus the age; 73 hours, for example, puts it 262,800,000 ms in
        // the past.
        long storedAt = System.currentTimeMillis() - ageMillis;
        clientStateStore.saveClientState(state.withLoadRequest(state.getLoadRequest(), storedAt));
        // The stored id the manager reports is that timestamp, which lets the tests detect a new
        // fetch by the id changing.
        assertEquals(Long.valueOf(storedAt), experimentManager.getStoredId());
        return storedAt;
    }

    static ConfigLoader loader(Properties properties, CountDownLatch ready, RefreshGate gate) throws Exception {
        // Reuses the running loader's request sender, so a new loader talks to the same server.
        ApiClient client = (ApiClient) field(ConfigLoader.class, Apptimize.configLoader, "requestSender");
        return ConfigLoader.create(client, Apptimize.core.getExperimentManager(), properties, ready, null, gate,
                new ClientIdentity(Apptimize.environment, null), Apptimize.environment, false);
    }

    @Test
    public void storedDataOlderThan72HoursIsFetchedAgainAndFreshDataReleasesTheLatchAtOnce() throws Exception {
        // 73 hours is past the 72-hour limit, so checkExpiry should start a fetch; the loop polls
        // every 50 ms for up to 20 seconds for the stored id to change.
        long stale = age(TimeUnit.HOURS.toMillis(73));
        Apptimize.configLoader.checkExpiry();
        long deadline = System.currentTimeMillis() + 20000;
        while (Apptimize.core.getExperimentManager().getStoredId() == stale && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNotEquals("expired configuration not fetched again", Long.valueOf(stale),
                Apptimize.core.getExperimentManager().getStoredId());
        // The fetched configuration still enrolls the user in the variant whose welcomeText is
        // Welcome back!.
        assertEquals("Welcome back!", ApptimizeVar.createString("welcomeText", "Hi").value());

        // 71 hours is under the limit, so half a second later the stored timestamp must be
        // unchanged.
        long kept = age(TimeUnit.HOURS.toMillis(71));
        Apptimize.configLoader.checkExpiry();
        Thread.sleep(500);
        assertEquals(Long.valueOf(kept), Apptimize.core.getExperimentManager().getStoredId());

        // Data younger than the refresh interval: ready without waiting for a fetch.
        age(TimeUnit.MINUTES.toMillis(1));
        CountDownLatch ready = new CountDownLatch(1);
        loader(new Properties(), ready, new ForegroundGate());
        // The latch is already at zero when create returns, with no fetch awaited.
        assertEquals(0, ready.getCount());
    }

    @Test
    public void intervalIsTheActiveOneWhileTheGateIsOpenUnlessThePropertiesSetOne() throws Exception {
        age(TimeUnit.MINUTES.toMillis(1));
        ForegroundGate gate = new ForegroundGate();
        ConfigLoader loader = loader(new Properties(), new CountDownLatch(1), gate);
        // No Activity has started on this gate, so the idle interval applies.
        assertEquals(StoredConfig.IDLE_INTERVAL, loader.resolveInterval());
        gate.onActivityStarted();
        loader.refresh();
        assertEquals(StoredConfig.ACTIVE_INTERVAL, loader.resolveInterval());
        gate.onActivityStopped();
        // Stopping the only started Activity closes the gate again.
        assertEquals(StoredConfig.IDLE_INTERVAL, loader.resolveInterval());

        // The property names are the core's own strings, whatever they read.
        String[] names = (String[]) field(ApptimizeCore.class, null, "STRINGS");
        Properties properties = new Properties();
        // Keys are taken from the core's string table; the entry set to 600000 wins over the
        // active interval even while the gate is open.
        properties.setProperty(names[40], "region");
        properties.setProperty(names[38], "region");
        properties.setProperty(names[32], "600000");
        ForegroundGate open = new ForegroundGate();
        open.onActivityStarted();
        assertEquals(600000L, loader(properties, new CountDownLatch(1), open).resolveInterval());
    }

    @Test
    public void listedUserTurnsTrackingOnAndTheCacheFileIsOneShot() throws Exception {
        // Uses StateCache's own static key strings, so the configuration keys match whatever it
        // reads.
        String[] keys = (String[]) field(StateCache.class, null, "strings");
        StateCache cache = new StateCache(RuntimeEnvironment.getApplication(), Apptimize.environment, true, true);
        cache.setTrackingEnabled(false);
        JSONArray others = new JSONArray().put("someone-else");
        // With tracking off, lists that hold only another user leave it off.
        cache.applyConfig(new JSONObject().put(keys[2], others).put(keys[1], others));
        assertFalse(cache.getTrackingEnabled());
        JSONArray listed = new JSONArray().put(IdProvider.getUserId());
        // Once both lists hold this user's id, applyConfig turns tracking on.
        cache.applyConfig(new JSONObject().put(keys[2], listed).put(keys[1], listed));
        assertTrue(cache.getTrackingEnabled());

        java.io.File file = (java.io.File) field(StateCache.class, cache, "cacheFile");
        boolean written = cache.writeCache("1");
        // writeCache may fail; when it reports success the content reads back, otherwise a read
        // gives null.
        assertEquals(written ? "1" : null, cache.readCacheContent());
        cache.deleteCache();
        // After deleteCache the file is gone and a read gives null.
        assertFalse(file.exists());
        assertEquals(null, cache.readCacheContent());
    }
}
