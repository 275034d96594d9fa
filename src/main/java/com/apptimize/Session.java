/*
 * Applies experiment configurations and works out the enrolled variants. applyConfig records a new
 * ClientState, persists it when asked, tells every ConfigSink provider and then resolves. resolve
 * builds an ExperimentSnapshot and pushes the feature flags and groups into their stores. When the
 * enrolled set or the state changed, it runs a ResultsNotifier. Preview configurations wait in a
 * queue until applyQueuedConfig passes the newest one to ExperimentManager without persisting it.
 * current, snapshot, activeIds and the queue are guarded by the instance lock. deliverUpdate calls
 * the callback outside that lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the applied configuration and assigns the user to variants: a forced variant wins, then one that a matching
 * targeting rule names; otherwise the bucketing id hashes into the variants' percentages, and a variant that a
 * non-matching rule names is refused. Outside them the user is not enrolled and gets the default values.
 */
public class Session {
    /** Thread on which SessionCallback hears about updates. */
    static final ExecutorService listenerHandler = Executors.newSingleThreadExecutor();
    private static final String TAG = Session.class.getSimpleName();

    private final ClientStateStore clientStore;
    /**
     * Raw list: resolve and applyConfig pick out ConfigSink and ValueProvider entries with
     * instanceof and skip everything else.
     */
    private final List providers;
    private final ExperimentManager manager;
    private final FeatureFlagStore flagStore;
    private final ApptimizeRuntime runtime;
    private final SettingsStore settings;
    private final List<ExperimentsConfig> queued = new ArrayList<>();
    private SessionCallback callback;
    /**
     * Loaded in the constructor and possibly null; while it is null or not holding an
     * ExperimentsConfig, resolve does nothing.
     */
    private ClientState current;
    private ExperimentSnapshot snapshot;
    /**
     * Variant ids enrolled by the last resolve. The next resolve compares against them to decide
     * whether to notify.
     */
    private Set<Long> activeIds = new HashSet<>();

    Session(ClientStateStore clientStore, LocalStore primaryStore, LocalStore secondaryStore, List providers, ExperimentManager manager,
            ClientIdentity clientIdentity, FeatureFlagStore flagStore, String installId, String appKey, ApptimizeRuntime runtime, SettingsStore settings) {
        this.clientStore = clientStore;
        this.providers = providers;
        this.manager = manager;
        this.flagStore = flagStore;
        this.runtime = runtime;
        this.settings = settings;
        this.current = clientStore.loadClientState();
    }

    synchronized void setCallback(SessionCallback callback) {
        this.callback = callback;
    }

    /**
     * Resolves against the ClientState already held without replacing it, and runs done while the
     * lock is still held.
     */
    synchronized void load(ResultsV3 results, Set<Long> forcedIds, EvalContext context, Runnable done) {
        resolve(results, forcedIds, context);
        done.run();
    }

    synchronized void applyConfig(ExperimentsConfig config, String keyHash, String timestamp, boolean persist, ResultsV3 results, Set<Long> forcedIds, EvalContext context) {
        // The state is stamped with the current time and the user id at the moment of applying.
        current = new ClientState(System.currentTimeMillis(), config, forcedIds, runtime.getUserIdProvider().getUserId());
        if (persist) {
            clientStore.saveClientState(current);
        }
        ApptimizeLog.debug(TAG, "Applied configuration revision " + config.getRevision());
        for (Object provider : providers) {
            if (provider instanceof ConfigSink) {
                ((ConfigSink) provider).onConfigApplied(config);
            }
        }
        // Runs after current is replaced, because resolve reads its configuration from current
        // rather than from the config argument.
        resolve(results, forcedIds, context);
    }

    void applyConfigNow(ExperimentsConfig config, String keyHash, String timestamp, ResultsV3 results, Set<Long> forcedIds, EvalContext context) {
        applyConfig(config, keyHash, timestamp, true, results, forcedIds, context);
    }

    /** Queues a preview configuration until applyQueuedConfig. */
    synchronized void enqueue(ExperimentsConfig config) {
        queued.add(config);
    }

    /** Applies the newest queued configuration without persisting it. */
    synchronized void applyQueuedConfig() {
        if (queued.isEmpty()) {
            return;
        }
        // Only the last queued config is applied and the rest are discarded: after three enqueues,
        // only the third reaches the manager, and the false argument means it is not persisted.
        ExperimentsConfig latest = queued.get(queued.size() - 1);
        queued.clear();
        manager.applyConfigAsync(latest, null, null, false);
    }

    /** The app went to the background: upload what was collected. */
    void onIdle() {
        manager.resultsUploader.scheduleUpload();
    }

    synchronized ClientState getCurrentClientState() {
        return current;
    }

    synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }

    synchronized Set<Long> getActiveExperimentIds() {
        // Returns a copy, so callers cannot change the set that the next resolve compares against.
        return new HashSet<>(activeIds);
    }

    void deliverUpdate(ResultsV3 results) {
        SessionCallback target;
        // The callback is read under the lock but called outside it, so the manager's update
        // handling does not run while this session is locked.
        synchronized (this) {
            target = callback;
        }
        if (target != null) {
            target.onUpdated(results);
        }
    }

    private void resolve(ResultsV3 results, Set<Long> forcedIds, EvalContext context) {
        // When there is nothing to resolve, the snapshot and activeIds keep their previous values.
        if (current == null || !(current.getLoadRequest() instanceof ExperimentsConfig)) {
            return;
        }
        ExperimentsConfig config = (ExperimentsConfig) current.getLoadRequest();
        // The LinkedHashMap keeps configuration order, so the first variant of each list is the
        // first one listed for that experiment. choose uses it for the hash key, and resolve uses
        // it for default values.
        Map<Long, List<ExperimentVariant>> experiments = new LinkedHashMap<>();
        for (ExperimentVariant variant : config.getVariants()) {
            experiments.computeIfAbsent(variant.getExperimentId(), id -> new ArrayList<>()).add(variant);
        }
        // A rule whose audiences all match the context targets its variants; otherwise it refuses them.
        Set<Long> targeted = new HashSet<>();
        Set<Long> refused = new HashSet<>();
        for (TargetingRule rule : config.getRules()) {
            boolean matched = true;
            for (TargetingCondition audience : rule.getAudiences()) {
                // &= evaluates every audience without short-circuiting, and a rule with no
                // audiences matches. A variant named by both a matching and a non-matching rule
                // ends up in both sets; choose checks targeted first.
                matched &= audience.matches(context);
            }
            for (TargetingCondition variant : rule.getVariants()) {
                (matched ? targeted : refused).add(variant.getVariantId());
            }
        }
        String seed = runtime.getUserIdProvider().getBucketingId();
        Set<Long> enrolled = new HashSet<>();
        Map<String, Long> ids = new HashMap<>();
        Map<String, ExperimentValue> enrolledValues = new HashMap<>();
        Map<String, ExperimentValue> defaultValues = new HashMap<>();
        List<ViewPathRule> specs = new ArrayList<>();
        for (List<ExperimentVariant> variants : experiments.values()) {
            ExperimentVariant chosen = choose(variants, forcedIds, targeted, refused, seed);
            if (chosen == null) {
                // When the user is not enrolled, the first variant's values become defaults
                // through asDefault.
                for (Map.Entry<String, ExperimentValue> entry : variants.get(0).getValues().entrySet()) {
                    defaultValues.put(entry.getKey(), entry.getValue().asDefault());
                }
                continue;
            }
            enrolled.add(chosen.getVariantId());
            for (Map.Entry<String, ExperimentValue> entry : chosen.getValues().entrySet()) {
                // When two experiments set the same key, the one later in configuration order
                // overwrites both the value and the variant id.
                enrolledValues.put(entry.getKey(), entry.getValue());
                ids.put(entry.getKey(), chosen.getVariantId());
            }
            // Only variants with actions produce a ViewPathRule, combining the resolved resources
            // with one Param per value.
            if (!chosen.getActions().isEmpty()) {
                List<Resource> resources = ResourceRef.resolveAll(Collections.singletonList(chosen.toSpec()));
                // The variant's values are the property values its visual changes set on the matched views.
                for (Map.Entry<String, ExperimentValue> entry : chosen.getValues().entrySet()) {
                    resources.add(new Param(entry.getKey(), entry.getValue().getValue()));
                }
                specs.add(new ViewPathRule(chosen.getActions(), resources));
            }
        }
        Map<String, Boolean> flags = new HashMap<>();
        for (FeatureFlag feature : config.getFeatures()) {
            flags.put(feature.getName(), feature.isEnabled());
        }
        flagStore.setFlags(flags);
        settings.setGroups(config.getGroups());
        if (results != null) {
            // lastVersion is updated only when results are given; load and applyConfig may pass
            // null.
            settings.lastVersion = Long.valueOf(results.getVersion());
        }
        Map<String, Object> providerValues = new HashMap<>();
        for (Object provider : providers) {
            if (provider instanceof ValueProvider) {
                providerValues.put(((ValueProvider<?>) provider).getName(), ((ValueProvider<?>) provider).getValue());
            }
        }
        // A change means there was no snapshot yet, the ClientState object was replaced (compared
        // by reference) or the enrolled ids differ. The snapshot itself is replaced in every case.
        boolean changed = snapshot == null || snapshot.getClientState() != current || !enrolled.equals(activeIds);
        snapshot = new ExperimentSnapshot(current, ids, enrolledValues, defaultValues, specs, providerValues);
        activeIds = enrolled;
        if (changed) {
            // The notifier runs synchronously while the caller still holds this session's lock.
            new ResultsNotifier(this, results).run();
        }
    }

    private static ExperimentVariant choose(List<ExperimentVariant> variants, Set<Long> forcedIds, Set<Long> targeted, Set<Long> refused, String seed) {
        for (ExperimentVariant variant : variants) {
            // A forced id wins first, taking the earliest forced variant in list order.
            if (forcedIds != null && forcedIds.contains(variant.getVariantId())) {
                return variant;
            }
        }
        for (ExperimentVariant variant : variants) {
            if (targeted.contains(variant.getVariantId())) {
                return variant;
            }
        }
        ExperimentVariant first = variants.get(0);
        String key = seed + ":" + first.getExperimentId() + ":" + first.getCycle();
        // Masking the sign bit keeps the hash non-negative, and the remainder divided by 100 gives
        // a point in [0, 100) with two decimals. A masked hash of 123456 gives 3456, so the point
        // is 34.56.
        double point = ((key.hashCode() & 0x7fffffff) % 10000) / 100.0;
        double upper = 0;
        // Percentages add up to upper bounds: with 50, 30 and 20 the bounds are 50, 80 and 100, so
        // 34.56 picks the first variant and 62.0 the second. A refused variant at that point
        // yields null rather than another variant. If the percentages sum below the point, the
        // user is not enrolled.
        for (ExperimentVariant variant : variants) {
            upper += variant.getPercent();
            if (point < upper) {
                return refused.contains(variant.getVariantId()) ? null : variant;
            }
        }
        return null;
    }
}
