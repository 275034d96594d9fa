/*
 * Exercises RuntimeActionConverter's static helpers on plain action objects, with no Robolectric
 * runner. addContainer keeps only actions that carry a value, keyed by action id. addVariable
 * keeps only actions that yield a named variable and records the action id as that name's trigger.
 * extractVariables pulls wanted names out of an ActionRecord, and createVariables refuses an
 * action subclass it does not recognise.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/** RuntimeActionConverter (nothing in the SDK calls it yet): runtime actions into played containers and named variables. */
public class RuntimeActionConverterTest {
    /**
     * One instance serves every call in a test, so assertSame can prove that a container holds the
     * very MetricValues it was given.
     */
    final MetricValues metrics = new MetricValues();

    @Test
    public void actionsWithAValueBecomeContainersAndOnlyNamedVariablesAreRecordedWithTheirTrigger() {
        Map<Long, ActionPlayContainer> containers = new HashMap<Long, ActionPlayContainer>();
        RuntimeActionConverter.addContainer(new RuleDestination(new BooleanAction(5, true), "flag", metrics), containers);
        // A StringAction with a null value yields no container, so the key set holds only action
        // id 5.
        RuntimeActionConverter.addContainer(new RuleDestination(new StringAction(6, null), "title", metrics), containers);
        assertEquals(Collections.singleton(5L), containers.keySet());
        ActionPlayContainer played = containers.get(5L);
        assertEquals("flag", played.action.getName());
        assertSame(metrics, played.metrics);
        // The played action's first variable carries the BooleanAction's value.
        assertEquals(true, ((BooleanVariable) played.action.getVariables().get(0)).getValue());

        Map<String, NamedVariable> variables = new HashMap<String, NamedVariable>();
        Map<String, Long> triggers = new HashMap<String, Long>();
        RuntimeActionConverter.addVariable(new RuleDestination(new IntegerAction(7, 3), "count", metrics), variables, triggers);
        // Neither this JsonAction over build data nor the DoubleAction with a null value adds a
        // variable or a trigger, so only count is left, mapped to action id 7.
        RuntimeActionConverter.addVariable(new RuleDestination(new JsonAction(8, Collections.singletonList(new BuildData(
                new BuildData.Content(Collections.singletonList(new JsonData("layout", "{}")))))), "json", metrics), variables, triggers);
        RuntimeActionConverter.addVariable(new RuleDestination(new DoubleAction(9, null), "ratio", metrics), variables, triggers);
        assertEquals(Collections.singleton("count"), variables.keySet());
        assertEquals(3, variables.get("count").getValue());
        assertEquals(Collections.singletonMap("count", 7L), triggers);
    }

    @Test
    public void extractVariablesKeepsOnlyKnownNamesWithAnActionAndAnUnknownActionTypeIsRefused() {
        // Of these three pairs, other is not among the wanted names and unset has no action, so
        // only ratio survives.
        ActionRecord record = new ActionRecord(new VariableBundle(Arrays.asList(
                new VariablePair("ratio", new DoubleAction(1, 1.5)),
                new VariablePair("other", new BooleanAction(2, false)),
                new VariablePair("unset", null))));
        Map<String, NamedVariable> found = RuntimeActionConverter.extractVariables(record,
                new HashSet<String>(Arrays.asList("ratio", "unset")));
        assertEquals(Collections.singleton("ratio"), found.keySet());
        assertEquals(1.5, found.get("ratio").getValue());
        // A record whose payload is not a VariableBundle gives an empty map rather than an error.
        assertTrue(RuntimeActionConverter.extractVariables(new ActionRecord("not a bundle"),
                Collections.singleton("ratio")).isEmpty());
        try {
            // An anonymous RuntimeAction subclass matches no known action type, so createVariables
            // must throw IllegalArgumentException; reaching the next line fails the test.
            RuntimeActionConverter.createVariables(new RuntimeAction(3) { }, "x");
            throw new AssertionError("unknown action type accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
