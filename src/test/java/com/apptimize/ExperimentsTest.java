/*
 * Tests how a fresh app sees a four-experiment configuration written with single quotes, which
 * start() turns into double quotes before one SDK is started for the whole class. Listeners for
 * experiment runs and for processed configurations are registered before that start, so they hear
 * the first processing. CheckoutTest is a code-block test whose variant methods record their names
 * in call order, and whose variation3 throws. The tests cover variables, code-block tests,
 * experiment info and participation uploads, forced variants, the listeners and the stored
 * configuration.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The experiments of a configuration of two experiments, as a new app sees them from Apptimize.setup on. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    /**
     * Each user is placed in the 100-percent variant, variant1, variation1 or blue; experiment
     * 103's only variant has percent 0, so nobody is enrolled there. buttonScale is 2 in variant1,
     * an integer in a double variable.
     */
    static final String CONFIG = "{'revision': 3, 'uploadTargets': ['%SERVER%/api/upload'], 'experiments': ["
            + "{'id': 101, 'name': 'Welcome text', 'variants': ["
            + "{'id': 1011, 'name': 'original', 'percent': 0, 'values': {'welcomeText': {'type': 'string', 'value': 'Hello'}, 'buttonScale': {'type': 'double', 'value': 1.0}}},"
            + "{'id': 1012, 'name': 'variant1', 'percent': 100, 'values': {'welcomeText': {'type': 'string', 'value': 'Welcome back!'}, 'buttonScale': {'type': 'double', 'value': 2}},"
            + " 'actions': [{'class': 'android.widget.TextView'}]}]},"
            + "{'id': 102, 'name': 'Checkout flow', 'variants': ["
            + "{'id': 1021, 'name': 'baseline', 'percent': 0, 'values': {'Checkout flow': {'type': 'test'}}},"
            + "{'id': 1022, 'name': 'variation1', 'percent': 100, 'values': {'Checkout flow': {'type': 'test'}}}]},"
            + "{'id': 103, 'name': 'Nobody enrolled', 'variants': [{'id': 1031, 'name': 'variation1', 'percent': 0, 'values': {'Nobody enrolled': {'type': 'test'}}}]},"
            + "{'id': 104, 'name': 'Banner', 'variants': [{'id': 1041, 'name': 'blue', 'percent': 100, 'values': {'bannerColor': {'type': 'string', 'value': 'blue'}}}]}]}";

    static SdkTestSupport sdk;
    /**
     * runs collects experiment/variant/firstRun strings from the run listener; processed opens
     * once a configuration has been processed.
     */
    static final List<String> runs = new CopyOnWriteArrayList<>();
    static final CountDownLatch processed = new CountDownLatch(1);

    /**
     * Only baseline and variation1 are variants of the configured test; variation2 and variation3
     * are reached through runVariantTest below.
     */
    public static class CheckoutTest extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void variation2() throws Exception {
            ran.add("variation2");
        }

        public void variation3() {
            throw new IllegalStateException("variation3 failed");
        }
    }

    @Before
    public void start() throws Exception {
        if (sdk == null) {
            // Registered before the SDK starts so the first processing and first runs are heard.
            Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) -> runs.add(experiment + "/" + variant + "/" + firstRun));
            Apptimize.addOnExperimentsProcessedListener(processed::countDown);
            sdk = new SdkTestSupport("exp-key", CONFIG.replace('\'', '"')).start("exp-key");
        }
    }

    @Test
    public void variablesGiveTheEnrolledValueElseTheDefault() {
        ApptimizeVar<String> text = ApptimizeVar.createString("welcomeText", "Hi");
        assertEquals("Welcome back!", text.value());
        // The stored integer 2 reads back as the double 2.0.
        assertEquals(Double.valueOf(2.0), ApptimizeVar.createDouble("buttonScale", 1.0).value());
        assertEquals("none", ApptimizeVar.createString("noSuchVariable", "none").value());
        // A second declaration of a name and type answers with the first one (VariableSupplier).
        assertSame(text, ApptimizeVar.createString("welcomeText", "other"));

        ShadowLog.clear();
        // Reading buttonScale as an integer, and welcomeText under an extra type name, both give
        // the declared default, each logging one VALUE_MISMATCH, two in all.
        ApptimizeVar<Integer> wrongType = ApptimizeVar.createInteger("buttonScale", 7);
        assertEquals(Integer.valueOf(7), Apptimize.core.getVariableValue(wrongType));
        ApptimizeVar<String> notAnEnum = new ApptimizeVar<>("welcomeText", "A", "string", "com.example.Mood");
        assertEquals("A", Apptimize.core.getVariableValue(notAnEnum));
        long mismatches = ShadowLog.getLogs().stream().filter(l -> l.msg.contains(EventKeys.VALUE_MISMATCH.toString())).count();
        assertEquals(2, mismatches);
    }

    @Test
    public void codeBlockTestRunsTheEnrolledVariantElseBaseline() {
        CheckoutTest test = new CheckoutTest();
        // The enrolled test runs variation1, while an unknown name and the test nobody is in both
        // run baseline; every call returns null.
        assertNull(Apptimize.core.runTestByName("Checkout flow", test));
        assertNull(Apptimize.core.runTestByName("No such test", test));
        assertNull(Apptimize.core.runTestByName("Nobody enrolled", test));
        assertEquals(Arrays.asList("variation1", "baseline", "baseline"), test.ran);
    }

    @Test
    public void declaringAVariableRecordsNoParticipation() {
        ApptimizeVar.createString("bannerColor", "red");
        assertFalse(Apptimize.core.getExperimentInfo().get("Banner").userHasParticipated());
    }

    @Test
    public void invokeTestFallsBackToBaselineOrReturnsTheVariantsFailure() {
        CheckoutTest test = new CheckoutTest();
        assertNull(Apptimize.core.runVariantTest(test, "Checkout flow", "variation9"));
        // An unknown variant and variation2, which the configuration lacks, both run baseline;
        // variation2's own method is never called.
        assertNull(Apptimize.core.runVariantTest(test, "Checkout flow", "variation2"));
        assertEquals(Arrays.asList("baseline", "baseline"), test.ran);
        // A variant whose method throws has its exception returned, not thrown.
        RuntimeException failure = Apptimize.core.runVariantTest(test, "Checkout flow", "variation3");
        assertEquals("variation3 failed", failure.getMessage());
    }

    @Test
    public void experimentInfoListsBothExperimentsAndRecordsAndSendsEnrolment() throws Exception {
        ExperimentManager manager = Apptimize.core.getExperimentManager();
        Map<String, ApptimizeTestInfo> info = Apptimize.core.getExperimentInfo();
        // Nobody enrolled is missing from the info, yet its variant 1031 is still listed by id.
        assertEquals(new HashSet<>(Arrays.asList("Welcome text", "Checkout flow", "Banner")), info.keySet());
        assertEquals("variation1", info.get("Checkout flow").getEnrolledVariantName());
        assertEquals(new HashSet<>(Arrays.asList(1011L, 1012L, 1021L, 1022L, 1031L, 1041L)), Apptimize.core.getVariantsById().keySet());
        // The callback and the supplier answer with the same variant map and device id as the
        // core.
        assertEquals(Apptimize.core.getVariantsById(), new ExperimentsCallback(new ApptimizeOptions()).get());
        assertEquals(Apptimize.core.getDeviceId(), new IdentifierSupplier().get());
        assertEquals(1, manager.getExperimentsSnapshot().size());

        // Activating variant 1012 marks Welcome text as participated, and the next upload should
        // carry a participation record for it.
        manager.activateExperimentById(1012L);
        assertTrue(Apptimize.core.getExperimentInfo().get("Welcome text").userHasParticipated());
        manager.resultsUploader.scheduleUpload();
        boolean sent = false;
        // Polls the saved upload bodies up to 80 times, 100 ms apart, about 8 seconds in all.
        for (int i = 0; i < 80 && !sent; i++) {
            for (File file : sdk.uploads.listFiles()) {
                sent |= new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"participation\":{\"variant\":1012");
            }
            Thread.sleep(sent ? 0 : 100);
        }
        assertTrue(sent);
        // The timed upload runs its event work on the guard thread, as EventUploader checks.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("Expected to run on apptimize-guard")));
    }

    @Test
    public void variantActivationForcesAVariantById() {
        ApptimizeVar<String> text = ApptimizeVar.createString("welcomeText", "Hi");
        // Forcing 1011 switches the variable to Hello; removing the id in finally restores the
        // enrolment that later tests expect.
        new VariantActivation(1011L).run();
        try {
            assertEquals("Hello", text.value());
            assertEquals("original", Apptimize.core.getExperimentInfo().get("Welcome text").getEnrolledVariantName());
        } finally {
            Apptimize.core.getExperimentManager().removeActiveId(1011L);
        }
        assertEquals("Welcome back!", text.value());
    }

    @Test
    public void listenersHearOfProcessedConfigurationsAndOfRunningTests() throws Exception {
        // The listener registered before start must fire within 10 seconds.
        assertTrue(processed.await(10, TimeUnit.SECONDS));
        // Two runs of one test: the first is reported with firstRun true, the second with false;
        // the loop polls because the report may come later.
        Apptimize.core.runTestByName("Checkout flow", new CheckoutTest());
        Apptimize.core.runTestByName("Checkout flow", new CheckoutTest());
        long deadline = System.currentTimeMillis() + 5000;
        while (!runs.contains("Checkout flow/variation1/false") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(runs.toString(), runs.contains("Checkout flow/variation1/true"));
        assertTrue(runs.toString(), runs.contains("Checkout flow/variation1/false"));
    }

    @Test
    public void configurationIsFetchedWithTheAppKeyStoredAndReadBack() {
        // The configuration request path ends with the app key.
        assertTrue(sdk.serverLog.toString().contains("GET /api/config/exp-key"));
        assertEquals(0, Apptimize.configReadyLatch.getCount());
        ExperimentManager manager = Apptimize.core.getExperimentManager();
        assertNotNull(manager.getStoredId());
        // A new ClientStateStore on the same SQLite file reads back the saved revision 3 and a
        // non-empty variant list.
        ClientState stored = new ClientStateStore(DatabaseHelper.create(Apptimize.core.getContext(), StoreNames.primary, ExecutorHolder.workerPool),
                Apptimize.environment, false).loadClientState();
        assertEquals(3, stored.getLoadRequest().getRevision());
        assertFalse(((ExperimentsConfig) stored.getLoadRequest()).getVariants().isEmpty());
    }
}
