/*
 * Starts the SDK once for the whole class with two experiments and two targeting rules, with age
 * 30 as a pending user attribute and plan gold as a pending default attribute. Experiment 201
 * gives its gold variant 0 percent, so offer reads gold offer only while the first rule's plan
 * audience matches. Experiment 202's beta variant is returned only while beta is true and age
 * equals 30. SDK state carries over between tests, so any test that changes an attribute restores
 * it in finally.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting rules of the configuration choose or refuse variants by the user's attributes and their defaults. */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    // A rule's action list sits under the key TargetingRule reads it from (a blank one in these files).
    static final String CONFIG = "{'revision': 1, 'experiments': ["
            + "{'id': 201, 'name': 'Plan offer', 'variants': ["
            + "{'id': 2011, 'name': 'original', 'percent': 100, 'values': {'offer': {'type': 'string', 'value': 'standard'}}},"
            + "{'id': 2012, 'name': 'gold', 'percent': 0, 'values': {'offer': {'type': 'string', 'value': 'gold offer'}}}]},"
            + "{'id': 202, 'name': 'Beta screen', 'variants': ["
            + "{'id': 2021, 'name': 'beta', 'percent': 100, 'values': {'betaColor': {'type': 'string', 'value': 'blue'}}}]}],"
            + " 'rules': ["
            + "{'audiences': [{'attribute': 'plan', 'value': 'gold'}], 'variants': [{'id': 2012}], '': []},"
            + "{'audiences': [{'attribute': 'beta', 'value': true}, {'attribute': 'age', 'value': 30.0}], 'variants': [{'id': 2021}], '': []}]}";

    /**
     * Static so that setup runs once per JVM, however many test instances JUnit creates, matching
     * Apptimize's static state.
     */
    static boolean started;

    @Before
    public void start() throws Exception {
        if (!started) {
            started = true;
            // These are set before start, so the first test already sees plan gold without calling
            // setAttribute.
            Apptimize.pendingAttributes = Collections.<String, Object>singletonMap("age", 30);
            Apptimize.pendingDefaultAttributes = Collections.<String, Object>singletonMap("plan", "gold");
            // Swapping the single quotes in CONFIG for double quotes turns it into JSON.
            new SdkTestSupport("rules-key", CONFIG.replace('\'', '"')).start("rules-key");
        }
    }

    @Test
    public void aDefaultAttributeGivenAtStartChoosesTheTargetedVariant() {
        assertEquals("gold offer", ApptimizeVar.createString("offer", "none").value());
    }

    @Test
    public void aUserAttributeOverridesTheDefaultAndTheRuleThenRefusesItsVariant() {
        ApptimizeVar<String> offer = ApptimizeVar.createString("offer", "none");
        // A user value for plan hides the default gold, so the rule misses and the 100 percent
        // original variant gives standard.
        Apptimize.core.setAttribute("plan", "silver");
        try {
            assertEquals("standard", offer.value());
        } finally {
            // Setting null removes the user value, so the default plan gold applies again.
            Apptimize.core.setAttribute("plan", null);
        }
        assertEquals("gold offer", offer.value());
    }

    @Test
    public void aVariantIsRefusedUntilEveryAudienceOfItsRuleMatches() {
        ApptimizeVar<String> color = ApptimizeVar.createString("betaColor", "none");
        // Before beta is set only the age audience matches, so the variable's own default none
        // comes back.
        assertEquals("none", color.value());
        Apptimize.core.setAttribute("beta", true);
        try {
            assertEquals("blue", color.value());
            // An age of 31 no longer equals the rule's 30.0, so the variant is refused again even
            // with beta true; the int 30 set at start did match it.
            Apptimize.core.setAttribute("age", 31);
            assertEquals("none", color.value());
        } finally {
            Apptimize.core.setAttribute("beta", null);
            Apptimize.core.setAttribute("age", 30);
        }
    }
}
