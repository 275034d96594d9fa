/*
 * Unit tests, with no Android runtime, of view-path rule matching and of property validation. A
 * RuleSet is filled through addRules and queried one ViewPathStep at a time, and the step helper
 * builds each step from a view class and an id.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class RulesTest {
    private static ViewPathStep step(Class<?> type, String id) {
        return new ViewPathStep(new ComponentDescriptor(type, null, id));
    }

    @Test
    public void aRuleSetBuiltFromEmptyMatchesTheNextStepOfItsPathsAndRefusesOthers() {
        Param title = new Param("title", 1);
        RuleSet root = RuleSet.empty();
        root.addRules(Collections.singletonList(new ViewPathRule(
                Arrays.asList(step(LinearLayout.class, null), step(TextView.class, "title")), Collections.<Resource>singletonList(title))));

        RuleSet matched = root.match(step(TextView.class, "title"), null);
        assertEquals(Collections.singletonList(title), matched.getPolicies());
        // A TextView step with the wrong id, or a LinearLayout step even though one opens the
        // path, yields an empty set from the root.
        assertTrue(root.match(step(TextView.class, "other"), null).isEmpty());
        assertTrue(root.match(step(LinearLayout.class, "title"), null).isEmpty());
        // Button extends TextView, so a Button step with id title matches the TextView step of the
        // path.
        assertEquals(Collections.singletonList(title), root.match(step(Button.class, "title"), null).getPolicies());
    }

    @Test
    public void rulesAddedLaterAreKeptWhateverTheVerboseSwitch() {
        Param title = new Param("title", 1);
        Param label = new Param("label", 2);
        ViewPathRule titleRule = new ViewPathRule(
                Collections.singletonList(step(TextView.class, "title")), Collections.<Resource>singletonList(title));
        RuleSet root = RuleSet.empty();
        // verbose is a static switch, so the finally block puts it back for later tests even if
        // addRules throws.
        ApptimizeLog.verbose = true;
        try {
            root.addRules(Collections.singletonList(titleRule));
            root.addRules(Arrays.asList(titleRule,
                    new ViewPathRule(Collections.singletonList(step(Button.class, "label")), Collections.<Resource>singletonList(label))));
        } finally {
            ApptimizeLog.verbose = false;
        }
        // Adding titleRule twice must not disturb the label rule. A Button with id label matches
        // only that rule, since its id differs from title.
        assertEquals(Collections.singletonList(label), root.filterMatches(step(Button.class, "label"), null).getPolicies());
    }

    @Test
    public void propertiesWithAnUnknownKeyAreRefused() {
        Properties properties = new Properties();
        properties.setProperty("no such setting", "1");
        try {
            ApptimizeCore.validateProperties(properties);
            // fail() throws an AssertionError, which the RuntimeException catch does not take, so
            // the test fails if no exception is thrown.
            fail();
        } catch (RuntimeException e) {
            // Catching RuntimeException and then checking the type pins the thrown exception to
            // ApptimizeException.
            assertTrue(e instanceof ApptimizeException);
        }
    }
}
