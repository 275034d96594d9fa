/*
 * Routes SDK calls to an ExperimentManager, resolves variable values and test variants, and reads
 * configuration Properties. Most instance methods delegate to the experiment manager, and each
 * attribute change then asks the preview client, when one exists, to send keys. getVariableValue
 * and runTestByName look up an ExperimentValue by name, check it against what the caller expects,
 * record the access, and otherwise fall back to a default value or to baseline. The static helpers
 * read, validate, trim and map property values, and throw ApptimizeException through sneakyThrow
 * on bad input.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    /**
     * Message fragments and property keys, each built by decode when the class initialises. Call
     * sites pick entries by fixed index, so reordering the entries changes which text every call
     * site uses.
     */
    private static final String[] STRINGS = {
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
    };
    /**
     * The simple class name, used as the tag for every log call in this class.
     */
    private static final String TAG = ApptimizeCore.class.getSimpleName();
    public static String label = decode(toChars(""));
    private final ApptimizeOptions options;
    private final Context context;
    private final String appKey;
    private final PreviewClient previewClient;
    /**
     * Both stores expose a queue, and flushPending flushes them together, the primary store first.
     */
    private final LocalStore primaryStore;
    private final LocalStore secondaryStore;
    private final ExperimentManager experimentManager;
    private final Properties properties;
    private final ApptimizeRuntime runtime;

    /**
     * Stores every collaborator exactly as given, with no null checks. Only previewClient is
     * null-checked later, in the attribute setters; the other fields are dereferenced directly.
     */
    public ApptimizeCore(ExperimentManager experimentManager,
                         PreviewClient previewClient, ApptimizeRuntime runtime,
                         Context context, String appKey,
                         LocalStore primaryStore, LocalStore secondaryStore,
                         ApptimizeOptions options, Properties properties) {
        boolean toggled = ApptimizeRuntime.toggle;
        this.experimentManager = experimentManager;
        this.previewClient = previewClient;
        this.runtime = runtime;
        this.context = context;
        this.appKey = appKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
        this.properties = properties;
        if (toggled) {
            ApptimizeLog.toggle = !ApptimizeLog.toggle;
        }
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public PreviewClient getPreviewClient() {
        return previewClient;
    }

    public ApptimizeConfig getConfig() {
        return runtime.getConfig();
    }

    public void setUserId(String userId) {
        experimentManager.setUserId(userId);
    }

    public void addNumber(String numberName, double number) {
        experimentManager.addNumber(numberName, number);
    }

    public void setNumber(String numberName, double number) {
        experimentManager.setNumber(numberName, number);
    }

    /**
     * A null eventData makes the HashMap copy constructor throw NullPointerException. Because of
     * the copy, later changes the caller makes to its own map do not reach the manager.
     */
    public void trackEvent(String eventName, EventType eventType, Map<String, Object> eventData) {
        // Copy eventData before handing it to the store.
        HashMap<String, Object> eventDataCopy = new HashMap<String, Object>(eventData);
        experimentManager.trackEvent(eventName, eventType, eventDataCopy);
    }

    /**
     * Returns the experiment's value only when one is found and it matches the variable's type
     * and, for enum variables, its enum class. Each mismatch logs a notice, reports VALUE_MISMATCH
     * to the runtime monitor and returns the variable's default without recording access.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        boolean testDebug = ApptimizeRuntime.toggle;
        T defaultValue = VariableAccessor.getDefaultValue(var);

        String variableName = VariableAccessor.getName(var);
        // A null result means no experiment targets this variable. That case is logged at info
        // level only and is not reported as a mismatch.
        ExperimentValue experimentValue = experimentManager.findExperiment(variableName);
        if (experimentValue == null) {
            ApptimizeLog.info(TAG,
                    STRINGS[60] + FormatHelper.formatName(variableName) + STRINGS[66]);
            return defaultValue;
        }
        // Types are compared with equals called on the experiment's type, so getType on the
        // ExperimentValue must not return null.
        if (!experimentValue.getType().equals(VariableAccessor.getType(var))) {
            ApptimizeLog.notice(TAG,
                    STRINGS[63] + FormatHelper.formatName(variableName) + STRINGS[62] + experimentValue.getType() + STRINGS[59]);
            runtime.getMonitor().report(EventKeys.VALUE_MISMATCH);
            return defaultValue;
        }
        String varEnumClass = VariableAccessor.getEnumClass(var);
        // An enum variable needs a StringExperimentValue whose enum class equals its own. Any
        // other ExperimentValue kind is rejected in the else branch, even when its type matched
        // above.
        if (varEnumClass != null) {
            if (experimentValue instanceof StringExperimentValue) {
                String expEnumClass = ((StringExperimentValue) experimentValue).getEnumClass();
                if (!varEnumClass.equals(expEnumClass)) {
                    ApptimizeLog.notice(TAG,
                            STRINGS[65] + FormatHelper.formatName(variableName) +
                                    STRINGS[61] + expEnumClass +
                                    STRINGS[57]);
                    runtime.getMonitor().report(EventKeys.VALUE_MISMATCH);
                    return defaultValue;
                }
            } else {
                ApptimizeLog.notice(TAG,
                        STRINGS[55] + FormatHelper.formatName(variableName) + STRINGS[64]);
                runtime.getMonitor().report(EventKeys.VALUE_MISMATCH);
                return defaultValue;
            }
        }
        // Access is recorded only after every check has passed, so rejected lookups never reach
        // recordAccess.
        experimentManager.recordAccess(variableName);
        T value;
        if (experimentValue.usesDefault()) {
            value = defaultValue;
            if (testDebug) {
                value = (T) experimentValue.getValue();
            }
        } else {
            // The cast is unchecked, so a value of the wrong runtime type surfaces as a
            // ClassCastException at the caller's assignment, not here.
            value = (T) experimentValue.getValue();
        }
        // The string concatenation prints "null" for a null value instead of throwing.
        ApptimizeLog.trace(TAG,
                STRINGS[56] + FormatHelper.formatName(variableName) + STRINGS[58] + (value + ""));
        if (ApptimizeLog.toggle) {
            ApptimizeRuntime.toggle = !testDebug;
        }
        return value;
    }

    /**
     * This method and the three scope methods below share one pattern: change state in the
     * manager, then call sendKeys on the preview client if it is non-null.
     */
    public void setAttribute(String attributeName, Object attributeValue) {
        experimentManager.setAttribute(attributeName, attributeValue);
        PreviewClient previewClient = getPreviewClient();
        if (previewClient != null) {
            previewClient.sendKeys();
        }
    }

    public void setScopedAttribute(AttributeScope scope, String attributeName,
                                   Object attributeValue) {
        experimentManager.setScopedAttribute(scope, attributeName, attributeValue);
        PreviewClient previewClient = getPreviewClient();
        if (previewClient != null) {
            previewClient.sendKeys();
        }
    }

    public void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        experimentManager.setScopedAttributes(scope, attributes);
        PreviewClient previewClient = getPreviewClient();
        if (previewClient != null) {
            previewClient.sendKeys();
        }
    }

    public void applyScope(AttributeScope scope) {
        experimentManager.applyScope(scope);
        PreviewClient previewClient = getPreviewClient();
        if (previewClient != null) {
            previewClient.sendKeys();
        }
    }

    public Map<String, Object> getScopeAttributes(AttributeScope scope) {
        return experimentManager.getScopeAttributes(scope);
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfo() {
        return experimentManager.getExperimentInfo();
    }

    public Map<Long, Map<String, Object>> getVariantsById() {
        return experimentManager.getVariantsById();
    }

    public String getDeviceId() {
        return experimentManager.getDeviceId();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentManager.addExperimentRunListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.addExperimentsProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.removeExperimentsProcessedListener(listener);
    }

    /**
     * Allow-list for validateProperties. It is wrapped as unmodifiable, so it cannot change after
     * the class initialises.
     */
    static final Set<String> knownPropertyKeys;

    static {
        Set<String> keys = new HashSet<String>();
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        keys.add(decode(toChars("")));
        knownPropertyKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Walks every property name, including names that exist only in defaults. It fails on the
     * first name that is not in knownPropertyKeys or whose value is null, and trims each accepted
     * value.
     */
    public static void validateProperties(Properties properties) {
        boolean testDebug = ApptimizeRuntime.toggle;
        Enumeration<?> keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String propertyKey = (String) keys.nextElement();
            String propertyValue = properties.getProperty(propertyKey);
            // getProperty returns null for an entry whose value is not a String, so a non-string
            // value fails here just like an unknown key.
            if (propertyValue == null || !knownPropertyKeys.contains(propertyKey)) {
                throw sneakyThrow(new ApptimizeException(STRINGS[41] + propertyKey));
            }
            // setProperty writes into this object's own table, so a key found only in defaults
            // gets its trimmed value copied in.
            properties.setProperty(propertyKey, propertyValue.trim());
            if (testDebug) {
                break;
            }
        }
    }

    /**
     * Translates the accepted values of one property into the strings getEnvironment returns. Any
     * value outside its keys is rejected by lookupMappedValue.
     */
    static final Map<String, String> environmentValues;

    static {
        Map<String, String> values = new HashMap<String, String>();
        values.put(decode(toChars("")), decode(toChars("")));
        values.put(decode(toChars("")), decode(toChars("")));
        values.put(decode(toChars("")), decode(toChars("")));
        values.put(decode(toChars("")), decode(toChars("")));
        environmentValues = Collections.unmodifiableMap(values);
    }

    /**
     * If the key at STRINGS[67] is present, the raw value under STRINGS[69] is returned with no
     * mapping. Otherwise the STRINGS[68] value is translated through environmentValues, or null is
     * returned when that key is absent. containsKey sees only entries set directly, while
     * getProperty also searches defaults.
     */
    public static String getEnvironment(Properties properties) {
        if (properties.containsKey(STRINGS[67])) {
            return properties.getProperty(STRINGS[69]);
        }
        return lookupMappedValue(properties, STRINGS[68], environmentValues);
    }

    /**
     * Same role as environmentValues, for the property that getRegion reads.
     */
    static final Map<String, String> regionValues;

    static {
        Map<String, String> values = new HashMap<String, String>();
        values.put(decode(toChars("")), decode(toChars("")));
        values.put(decode(toChars("")), decode(toChars("")));
        values.put(decode(toChars("")), decode(toChars("")));
        values.put(decode(toChars("")), decode(toChars("")));
        regionValues = Collections.unmodifiableMap(values);
    }

    /**
     * Works the same way as getEnvironment: the STRINGS[40] check returns the STRINGS[38] value
     * raw, and otherwise the STRINGS[39] value goes through regionValues.
     */
    public static String getRegion(Properties properties) {
        if (properties.containsKey(STRINGS[40])) {
            return properties.getProperty(STRINGS[38]);
        }
        return lookupMappedValue(properties, STRINGS[39], regionValues);
    }

    /**
     * Returns null when the key at STRINGS[43] is not set directly; otherwise it returns the value
     * under STRINGS[44].
     */
    public static String getProxyHost(Properties properties){
        return properties.containsKey(STRINGS[43]) ?
                properties.getProperty(STRINGS[44]) : null;
    }

    /**
     * For example, if the map holds a→b, a stored value a returns b, a value c throws with both
     * the key and c in the message, and an absent key returns null. A non-string stored value
     * reads as null, is not in the map, and so throws.
     */
    private static String lookupMappedValue(Properties properties, String key, Map<String, String> map) {
        if (!properties.containsKey(key)) {
            return null;
        }
        String ret = properties.getProperty(key);
        if (!map.containsKey(ret)) {
            throw sneakyThrow(new ApptimizeException(STRINGS[36] + key + STRINGS[35] + ret));
        }
        return map.get(ret);
    }

    /**
     * Returns null unless a region resolves. getRegion runs first, so an unmapped region value
     * throws here even when no refresh rate is set.
     */
    public static Long getRefreshInterval(Properties properties) {
        if (ApptimizeCore.getRegion(properties) == null) {
            return null;
        }

        final long min_refresh_period = 3000;

        String refreshRateStr = properties.getProperty(STRINGS[32]);
        if (refreshRateStr != null) {
            Long refreshInterval;
            try {
                // Long.parseLong does not trim, so padded text fails unless validateProperties has
                // trimmed it first. Negative numbers parse and are then raised to the floor.
                refreshInterval = Long.parseLong(refreshRateStr);
            } catch (NumberFormatException nfe) {
                throw sneakyThrow(new ApptimizeException(STRINGS[33]));
            }
            // don't refresh too often
            if (refreshInterval != null && refreshInterval < min_refresh_period) {
                // For example, "200" becomes 3000 and logs a warning, while "5000" is returned
                // unchanged.
                refreshInterval = min_refresh_period;
                ApptimizeLog.warn(TAG, STRINGS[34]);
            }
            return refreshInterval;
        }
        return null;
    }

    /**
     * Follows the same steps as getRefreshInterval, with its own key and messages and the same
     * 3000 floor. An unparsable value throws, and "100" becomes 3000.
     */
    public static Long getUploadInterval(Properties properties) {
        if (ApptimizeCore.getRegion(properties) == null) {
            return null;
        }

        final long min_upload_period = 3000;

        String uploadRateStr = properties.getProperty(STRINGS[53]);
        if (uploadRateStr != null) {
            Long uploadInterval;
            try {
                uploadInterval = Long.parseLong(uploadRateStr);
            } catch (NumberFormatException nfe) {
                throw sneakyThrow(new ApptimizeException(STRINGS[52]));
            }
            // don't upload too often
            if (uploadInterval != null && uploadInterval < min_upload_period) {
                uploadInterval = min_upload_period;
                ApptimizeLog.warn(TAG, STRINGS[54]);
            }
            return uploadInterval;
        }
        return null;
    }

    /**
     * Has three outcomes: null when unset, true only for "true" in any letter case, and false for
     * any other text.
     */
    public static Boolean getDebugMode(Properties properties) {
        String debugModeStr = properties.getProperty(STRINGS[70]);
        return (debugModeStr != null) ? Boolean.valueOf(debugModeStr) : null;
    }

    public static String getAppId(Properties properties) {
        return properties.getProperty(STRINGS[42]);
    }

    /**
     * Returns false when unset; otherwise Boolean.valueOf of the raw text. isDebugEnabled below
     * uses the same rule for its own key.
     */
    public static boolean isCacheEnabled(Properties properties) {
        String noClientCacheStr = properties.getProperty(STRINGS[37]);
        return (noClientCacheStr != null) ? Boolean.valueOf(noClientCacheStr) : false;
    }

    public static boolean isDebugEnabled(Properties properties) {
        String disableExceptionTyped = properties.getProperty(STRINGS[45]);
        return (disableExceptionTyped != null) ? Boolean.valueOf(disableExceptionTyped) : false;
    }


    /**
     * If the primary flush throws, the secondary queue is not flushed.
     */
    public void flushPending() {
        primaryStore.getQueue().flush();
        secondaryStore.getQueue().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Builds a VariantTest that names the variant directly, with no lookup. It passes this core's
     * manager, so a run that reaches the invoke step records access.
     */
    public RuntimeException runVariantTest(ApptimizeTest apptimizeTest, String testName, String variantName) {
        VariantTest variant = new VariantTest(testName, variantName, false, null, null);
        return invokeTest(apptimizeTest, variant, testName, experimentManager);
    }

    /**
     * Looks up the experiment under a name joined from testName and runs the matching variant. If
     * the lookup throws, baseline runs directly, and any RuntimeException from baseline is
     * returned rather than thrown.
     */
    public RuntimeException runTestByName(String testName, ApptimizeTest apptimizeTest) {
        VariantTest variant = null;
        try {
            String idName = FormatHelper.joinName(STRINGS[50], null, testName);
            ExperimentValue testValue = getExperimentManager().findExperiment(idName);
            boolean checkType = true;
            // When no experiment is found, variant stays null on every path below. invokeTest then
            // uses its default method name.
            if (testValue == null) {
                ApptimizeLog.info(TAG, STRINGS[48] + testName + STRINGS[51]);
                checkType = ApptimizeRuntime.toggle;
            }
            if (checkType) {
                // A found value of any other ExperimentValue kind is only traced, and variant
                // stays null.
                if (testValue instanceof VariantTest) {
                    variant = (VariantTest) testValue;
                } else {
                    ApptimizeLog.trace(TAG, STRINGS[46] + testName + STRINGS[47]);
                }
            }
        } catch (Exception e) {
            ApptimizeLog.warnWithCause(TAG, STRINGS[49], e);
            try {
                apptimizeTest.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }
        // Reached only when the lookup did not throw; invokeTest handles its own failures.
        return invokeTest(apptimizeTest, variant, testName, getExperimentManager());
    }

    /**
     * Uses reflection to call the public no-argument method on apptimizeTest named after the
     * variant, or STRINGS[6] when variant is null. Baseline runs instead when that method is
     * missing, declares a checked exception, or cannot be accessed. Any RuntimeException met along
     * the way is returned rather than thrown, so the caller decides whether to rethrow it.
     */
    public static RuntimeException invokeTest(ApptimizeTest apptimizeTest, VariantTest variant, String testName, ExperimentManager experimentManager) {
        boolean isTestDebug = ApptimizeRuntime.toggle;
        String variantName = STRINGS[6];
        try {
            if (variant != null) {
                variantName = variant.getVariantName();
            }
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, and here only with
                // no parameters.
                method = apptimizeTest.getClass().getMethod(variantName);
            } catch (NoSuchMethodException e) {
                // Try an alternative spelling of the variant name.
                String alternativeName = null;
                String reportedName = variantName;
                // One alternative spelling is tried. In the first branch the log reports the
                // original name; in the second it reports the alternative.
                if (variantName.contains(STRINGS[5])) {
                    alternativeName = variantName.replace(STRINGS[20], STRINGS[15]);
                } else if (variantName.contains(STRINGS[8])) {
                    alternativeName = variantName.replace(STRINGS[4], STRINGS[12]);
                    reportedName = alternativeName;
                }
                if (alternativeName != null) {
                    try {
                        method = apptimizeTest.getClass().getMethod(alternativeName);
                        // variantName changes only when the alternative lookup succeeds, so the
                        // later logs name the method actually used.
                        variantName = alternativeName;
                    } catch (NoSuchMethodException e2) {
                        // ignored
                    }
                }
                if (method == null) {
                    ApptimizeLog.notice(TAG, STRINGS[30] + reportedName + STRINGS[11] + testName + STRINGS[3]);
                    // If the test method did not exist, run baseline code.
                    variantName = STRINGS[1];
                    apptimizeTest.baseline();
                    return null;
                }
            }
            if (variant != null) {
                ApptimizeLog.trace(TAG, STRINGS[2] + testName + STRINGS[24] + variantName + STRINGS[16]);
            }
            // Any declared type that is not a RuntimeException subclass takes the baseline path,
            // and that includes Error subclasses.
            Class<?>[] exceptions = method.getExceptionTypes();
            for (Class<?> type : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(type)) {
                    ApptimizeLog.notice(TAG, STRINGS[26] + variantName + STRINGS[10] + testName + STRINGS[19]);
                    // If the test method declares a checked exception, run baseline code.
                    variantName = STRINGS[25];
                    apptimizeTest.baseline();
                    return null;
                }
                if (isTestDebug) {
                    break;
                }
            }

            // Access is recorded under a joined name only when there is a variant and a non-null
            // manager. The baseline fallbacks above return before this point.
            if (variant != null) {
                if (experimentManager != null) {
                    String eventName = FormatHelper.joinName(STRINGS[31], null, testName);
                    experimentManager.recordAccess(eventName);
                }
            }

            try {
                // invoke passes no arguments, which matches the zero-parameter lookup.
                method.invoke(apptimizeTest);
                return null;
            } catch (IllegalAccessException e) {
                ApptimizeLog.error(TAG, STRINGS[28] + variantName + STRINGS[29] + testName + STRINGS[22], e);
                // If the test method cannot be accessed, run baseline code.
                variantName = STRINGS[9];
                apptimizeTest.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the variant arrive wrapped. A RuntimeException cause is
                // unwrapped and returned, while a checked cause or an Error is only logged and
                // null is returned.
                if (e.getCause() instanceof RuntimeException) {
                    ApptimizeLog.error(TAG, STRINGS[18] + variantName + STRINGS[17] + testName + STRINGS[23], e);
                    return (RuntimeException) e.getCause();
                } else {
                    ApptimizeLog.error(TAG, STRINGS[7] + variantName + STRINGS[27] + testName + STRINGS[14], e);
                }
                return null;
            }
        } catch (RuntimeException e) {
            // Catches RuntimeExceptions from anywhere above, including those from baseline in the
            // fallback paths, and returns them. A null apptimizeTest lands here as a
            // NullPointerException.
            ApptimizeLog.error(TAG, STRINGS[21] + variantName + STRINGS[13] + testName + STRINGS[0], e);
            return e;
        }
    }

    // Masks the first char of a one-char input; other inputs are returned as they are.
    private static char[] toChars(String s) {
        // toCharArray returns a fresh array, so the masking never changes s itself.
        char[] chars = s.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x25;
        return chars;
    }

    // XORs every char with a five-value repeating key and interns the result.
    private static String decode(char[] chars) {
        // Changes chars in place. The key depends only on the position modulo 5, so the same input
        // always gives the same string.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown as is, even if it is a
        // checked exception. The method never returns normally; its RuntimeException return type
        // only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
