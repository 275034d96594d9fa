/*
 * Converts runtime actions from rule destinations into ActionPlayContainer entries that wrap a
 * V3Action with typed build variables. addContainer and addVariable both go through
 * createContainer, then createAction, then createVariables. A null from any step makes them return
 * without touching the caller's maps. extractVariables uses createVariables on its own to rebuild
 * named variables from a VariableBundle, limited to names the caller already knows.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeActionConverter {
  private static final String[] messages;

  /**
   * The container is stored under the action id with Map.put, so an earlier entry with the same id
   * is replaced; a null container leaves the map unchanged.
   */
  public static void addContainer(RuleDestination ruleDestination, Map<Long, ActionPlayContainer> containers) {
    long actionTriggerID = ruleDestination.action.getId();

    ActionPlayContainer actionPlayContainer = createContainer(ruleDestination);
    if (actionPlayContainer == null) {
      return;
    }
    containers.put(actionTriggerID, actionPlayContainer);
  }

  /**
   * Both maps are keyed by the variable name, so a later destination with the same name overwrites
   * the earlier value and its trigger id.
   */
  public static void addVariable(RuleDestination ruleDestination, Map<String, NamedVariable> variables, Map<String, Long> variableTriggers) {
    long actionTriggerID = ruleDestination.action.getId();

    ActionPlayContainer actionPlayContainer = createContainer(ruleDestination);
    // Returns early when conversion failed or the action carries no variables.
    if (actionPlayContainer == null || actionPlayContainer.action.getVariables().isEmpty()) {
      return;
    }

    // Only the first variable is used, and only if it is a NamedVariable; otherwise neither map
    // changes.
    BuildVariable builtVariable = actionPlayContainer.action.getVariables().get(0);

    if (builtVariable instanceof NamedVariable) {
      NamedVariable variableInstance = (NamedVariable)builtVariable;
      variables.put(variableInstance.getName(), variableInstance);
      variableTriggers.put(variableInstance.getName(), actionTriggerID);
    }
  }

  /**
   * Returns null when createAction does, which happens when createVariables returns null.
   */
  public static ActionPlayContainer createContainer(RuleDestination ruleDestination) {
    V3Action v3Action = createAction(ruleDestination.action, ruleDestination.variableName);
    if (v3Action == null) {
      return null;
    }

    return new ActionPlayContainer(v3Action, ruleDestination.metrics);
  }

  private static V3Action createAction(RuntimeAction runtimeAction, String buildVariableName) {
    long actionID = runtimeAction.getId();
    // The version string is messages[0] followed by the decimal id, so id 42 gives messages[0] +
    // "42".
    String version = messages[0] + String.valueOf(actionID);
    List<BuildVariable> actionBuiltVariables = createVariables(runtimeAction, buildVariableName);

    if (actionBuiltVariables == null) {
      return null;
    }

    // The id and name come from the destination; the remaining arguments are the same for every
    // converted action.
    return new V3Action(ActionSource.DEFAULT, ActionTargeting.DEFAULT, actionID, null, buildVariableName, version, actionBuiltVariables, null, 1, 1);
  }

  /**
   * Dispatches on the concrete action type. Scalar types give a one-element immutable list named
   * buildVariableName, or null when the boxed value is null. JSON actions give one JsonVariable
   * per entry across all build data, which may be empty. Any other type throws.
   */
  public static List<BuildVariable> createVariables(RuntimeAction runtimeAction, String buildVariableName) {
    if (runtimeAction instanceof BooleanAction) {
      BooleanAction boolAction = (BooleanAction)runtimeAction;
      return Collections.singletonList(
              new BooleanVariable(buildVariableName, boolAction.getValue(), false, ActionSource.DEFAULT, ActionTargeting.DEFAULT));
    } else if (runtimeAction instanceof StringAction) {
      String value = ((StringAction)runtimeAction).getValue();
      // Returning null instead of a list tells callers to skip this action.
      if (value == null) {
        return null;
      }
      return Collections.singletonList(new StringVariable(buildVariableName, value, false, ActionSource.DEFAULT, ActionTargeting.DEFAULT));
    } else if (runtimeAction instanceof IntegerAction) {
      Integer value = ((IntegerAction)runtimeAction).getValue();
      if (value == null) {
        return null;
      }
      return Collections.singletonList(new IntegerVariable(buildVariableName, value, false, ActionSource.DEFAULT, ActionTargeting.DEFAULT));
    } else if (runtimeAction instanceof DoubleAction) {
      Double value = ((DoubleAction)runtimeAction).getValue();
      if (value == null) {
        return null;
      }
      return Collections.singletonList(new DoubleVariable(buildVariableName, value, false, ActionSource.DEFAULT, ActionTargeting.DEFAULT));
    } else if (runtimeAction instanceof JsonAction) {
      JsonAction jsonAction = (JsonAction)runtimeAction;
      // Unlike the scalar branches, this list is mutable and does not use buildVariableName.
      List<BuildVariable> jsonVariables = new ArrayList<BuildVariable>();
      for (BuildData buildData : jsonAction.getBuildData()) {
        for (JsonData jsonData : buildData.content.entries) {
          jsonVariables.add(new JsonVariable(jsonData, ActionSource.DEFAULT, ActionTargeting.DEFAULT));
        }
      }
      return jsonVariables;
    } else {
      // No caller in this class catches this, so an unsupported type propagates out of
      // addContainer, addVariable and extractVariables.
      throw new IllegalArgumentException(messages[1]);
    }
  }

  /**
   * Returns an empty map unless the content is a VariableBundle. Pairs whose name is not in
   * buildVariableNames, whose action is null, or that build no NamedVariable are skipped. A
   * repeated name keeps the last pair.
   */
  public static Map<String, NamedVariable> extractVariables(ActionRecord action, Set<String> buildVariableNames) {
    // Only deserialize the build variables we already know about
    Map<String, NamedVariable> buildVariables = new HashMap<String, NamedVariable>();
    if (action.getContent() instanceof VariableBundle) {
      for (VariablePair pair : ((VariableBundle)action.getContent()).getPairs()) {
        if (!buildVariableNames.contains(pair.getName())) {
          continue;
        }
        RuntimeAction runtimeAction = pair.getAction();
        if (runtimeAction == null) {
          continue;
        }

        List<BuildVariable> builtVariables = createVariables(runtimeAction, pair.getName());
        if (builtVariables == null || builtVariables.isEmpty()) {
          continue;
        }
        // Only the first variable is kept; for a JSON action any further entries are dropped.
        BuildVariable builtVariable = builtVariables.get(0);
        if (builtVariable == null || !(builtVariable instanceof NamedVariable)) {
          continue;
        }
        NamedVariable variable = (NamedVariable)builtVariable;
        buildVariables.put(variable.getName(), variable);
      }
    }
    return buildVariables;
  }

  static {
    // Strings are stored XOR-encoded with a five-step rotating key
    String[] encoded = new String[] {"", ""};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      // The key depends on pos % 5; for example, pos 7 gives 7 % 5 = 2, so key 20.
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 36;
            break;
          case 1:
            key = 109;
            break;
          case 2:
            key = 20;
            break;
          case 3:
            key = 38;
            break;
          default:
            key = 107;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      // Interning makes equal decoded strings share one instance.
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }
}
