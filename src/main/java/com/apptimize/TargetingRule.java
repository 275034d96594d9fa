/*
 * Immutable targeting rule that is read from and written back to JSON. fromJson reads an
 * identifier and a display name with fallbacks, an audience filter, a variant list and a required
 * action array, and toJson writes the same parts back. toSpec turns the rule into a resource
 * reference scoped by its name and identifier. accept and getChildren let a ConfigVisitor treat it
 * as a leaf. Any failure in parsing or serialization propagates as the original throwable without
 * being wrapped.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TargetingRule implements ConfigNode, ConfigElement {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private final String identifier;
    private final String displayName;
    private final AudienceFilter audience;
    private final ItemList variants;
    private final List<ViewPathStep> actions;

    TargetingRule(String identifier, String displayName, AudienceFilter audience, ItemList variants, List<ViewPathStep> actions) {
        this.identifier = identifier;
        this.displayName = displayName;
        this.audience = audience;
        this.variants = variants;
        // The unmodifiable wrapper is a view of the caller's list rather than a copy; a null list
        // throws here.
        this.actions = Collections.unmodifiableList(actions);
    }

    public static TargetingRule fromJson(JSONObject rootObject, ApptimizeRuntime runtime) {
        try {
            String identifierFromJSON = rootObject.optString(STRINGS[8]);
            // A missing or empty identifier falls back to STRINGS[6], and a missing or empty name
            // falls back to STRINGS[4] below.
            String identifier = identifierFromJSON == null || "".equals(identifierFromJSON) ? STRINGS[6] : identifierFromJSON;

            String nameFromJSON = rootObject.optString(STRINGS[7]);
            String name = nameFromJSON == null || "".equals(nameFromJSON) ? STRINGS[4] : nameFromJSON;

            AudienceFilter audience = AudienceFilter.fromJson(rootObject, runtime);

            ItemList variants = ItemList.fromJson(rootObject, runtime);

            JSONArray actions = rootObject.optJSONArray(STRINGS[5]);
            // A missing or non-array actions entry makes the whole rule invalid.
            if (actions == null) {
                throw new ConfigException(STRINGS[3]);
            }
            return new TargetingRule(identifier, name, audience, variants, ViewPathStep.fromJsonArray(actions));
        } catch (Throwable thrown) {
            // Catches everything, including the ConfigException above, and rethrows it unchanged;
            // the outer throw only lets the statement end the method under Java's reachability
            // rules.
            throw sneakyThrow(thrown);
        }
    }

    public JSONObject toJson() {
        try {
            JSONObject targetingRuleJson = new JSONObject();

            // Add in audiences and variants
            audience.toJson(targetingRuleJson);
            variants.toJson(targetingRuleJson);

            // Add in the rest.
            targetingRuleJson.put(STRINGS[0], identifier);
            targetingRuleJson.put(STRINGS[2], displayName);
            if (this.actions != null) {
                targetingRuleJson.put(STRINGS[1], ViewPathStep.toJsonArray(actions));
            }
            return targetingRuleJson;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a one-entry scope pairing displayName with identifier, in that order, and shares the
     * same unmodifiable actions list.
     */
    public ResourceRef toSpec() {
        List<ValueEntry> scope = new ArrayList<ValueEntry>();
        scope.add(new ValueEntry(this.displayName, this.identifier));

       return new ResourceRef(scope, actions);
    }

    @Override
    public List<TargetingCondition> getVariants() {
        return variants.getItems();
    }

    @Override
    public List<TargetingCondition> getAudiences() {
        return audience.getRules();
    }
    @Override
    public boolean accept(ConfigVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Always empty, so visitors never descend below a rule.
     */
    @Override
    public List<ConfigElement> getChildren() {
        return Collections.emptyList();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Empty input yields ""; other results are interned.
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
