/*
 * Coordinates experiment state: user and default attributes and the stored active ids go to a
 * Session, which loads and applies configs against an EvalContext built from the manager's stores.
 * onExperimentsUpdated and onExperimentsUnchanged take a ResultsV3 and send participation batches,
 * record snapshots and schedule refreshes, saves or uploads. Participations, metrics and tracked
 * events go to the legacy store and the EventUploader, listeners hear of them, and
 * resultsUploader.onDataChanged is called; uploadPending later sends state and drained events in
 * one request. storedActiveIds, participatedIds and the session are touched inside code
 * synchronized on the manager, and many entry points return early once shutdown() has set
 * isShutdown.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    /**
     * Ids kept across launches in ClientState. addActiveId, removeActiveId and clearActiveIds
     * change this set, re-run the load and write it back through persistActiveIds.
     */
    private Set<Long> storedActiveIds;
    /**
     * Posts adjustActiveCount onto the runtime's handler; it stays null if the constructor's
     * method lookup fails.
     */
    private BoundMethodInvoker activeCountInvoker;
    final boolean explicitEnablingRequired;
    private final boolean thirdPartyEventExportingEnabled;
    final EventUploader eventUploader;
    final ResultsUploader resultsUploader;

    /**
     * These are copy-on-write lists, so each loop over them sees the list as it was when iteration
     * began, even if a listener is added meanwhile.
     */
    List<MetricsSink> metricsSinks;
    List<Apptimize.OnExperimentsProcessedListener> processedListeners;
    private List<ParticipationListener> participationListeners;
    /**
     * Ids whose participation has already been claimed since the last onExperimentsUpdated, which
     * clears the set. A false result from add() marks a repeat activation.
     */
    private final Set<Long> participatedIds;
    private final ClientStateStore clientStateStore;
    private final Context context;
    private final UserIdProvider userIdProvider;
    private final Session session;
    private final FeatureFlagStore featureFlagStore;
    private final ApptimizeStore legacyStore;
    private final ResultsCollector resultsCollector;
    private final ExperimentResolver experimentResolver;
    private final SessionStore sessionStore;
    private final PropertyStore propertyStore;
    private ApptimizeRuntime sdkContext;
    private ClientIdentity clientIdentity;
    private final MetricsCollector participationMetrics;
    private final String installId;
    private final TaskExecutor taskExecutor;
    /**
     * Static methods found by initReflection. Either may stay null when the class or a method is
     * absent, and notifyReflectiveListeners then returns at once.
     */
    private Method eventMethod;
    private Method tagsMethod;
    /**
     * Only one run listener is held; setting a new one replaces the old.
     */
    private Apptimize.OnExperimentRunListener runListener;
    /**
     * Net count applied on the handler thread by adjustActiveCount; when it returns to zero,
     * session.onIdle is called.
     */
    private int activeCount;
    /**
     * Volatile because several entry points check it before taking the manager lock.
     */
    volatile boolean isShutdown;
    static final String TAG;
    /**
     * Filled once by the static initializer. Entries are referred to by index throughout the class
     * as log texts, map keys and reflective class and method names.
     */
    private static final String[] STRINGS;

    public ExperimentManager(ClientStateStore clientStateStore, EventUploader eventUploader, SessionStore sessionStore, ApptimizeStore legacyStore, ResultsCollector resultsCollector, FeatureFlagStore featureFlagStore, ExperimentResolver experimentResolver, MetricsCollector participationMetrics, Apptimize.OnExperimentRunListener onExperimentRunListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, PropertyStore propertyStore, String appKey, String installId, Map<String, Object> attributes, Map<String, Object> defaultAttributes, LocalStore primaryStore, LocalStore secondaryStore, ConfigSink configSink, ResultsUploader resultsUploader, Context context, ApptimizeRuntime sdkContext, ClientIdentity clientIdentity, boolean explicitEnablingRequired, boolean thirdPartyEventExportingEnabled) {
        boolean single = EventItem.single;
        this.activeCount = 0;
        this.isShutdown = false;
        this.metricsSinks = new CopyOnWriteArrayList<>();
        this.processedListeners = new CopyOnWriteArrayList<>();
        this.participationListeners = new CopyOnWriteArrayList<>();
        this.participatedIds = new HashSet<>();
        this.eventMethod = null;
        this.tagsMethod = null;
        // The user id provider comes from the runtime, so setUserId and getDeviceId work on the
        // runtime's provider.
        this.userIdProvider = sdkContext.getUserIdProvider();
        this.clientStateStore = clientStateStore;
        this.eventUploader = eventUploader;
        this.sessionStore = sessionStore;
        this.legacyStore = legacyStore;
        this.resultsCollector = resultsCollector;
        this.featureFlagStore = featureFlagStore;
        this.experimentResolver = experimentResolver;
        this.participationMetrics = participationMetrics;
        this.propertyStore = propertyStore;
        this.installId = installId;
        this.resultsUploader = resultsUploader;
        this.context = context;
        this.sdkContext = sdkContext;
        this.runListener = onExperimentRunListener;
        // A null listener list leaves the copy-on-write list empty.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.explicitEnablingRequired = explicitEnablingRequired;
        this.clientIdentity = clientIdentity;
        this.thirdPartyEventExportingEnabled = thirdPartyEventExportingEnabled;
        // Wraps the serial executor; applyConfigAsync and the run-listener notices go through it.
        this.taskExecutor = new TaskExecutor(ExecutorHolder.serialExecutor);
        this.initReflection();
        try {
            // Binding adjustActiveCount to the runtime's handler lets off-thread calls be posted
            // there; a missing method is only logged.
            this.activeCountInvoker = new ExperimentManagerInvokerBuilder(this).bind(STRINGS[27], ExperimentManager.class.getDeclaredMethod("adjustActiveCount", Integer.class)).build(sdkContext.getHandler());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.error(TAG, STRINGS[26], e);
        }
        experimentResolver.addListener(new ResolverListener(this));
        // The Session is given the identity provider, the resolver's provider and the config sink,
        // in that order.
        List providers = new ArrayList<>();
        providers.add(new IdentityProvider(clientIdentity));
        providers.add(experimentResolver.getProvider());
        providers.add(configSink);
        this.session = new Session(clientStateStore, primaryStore, secondaryStore, providers, this, clientIdentity, featureFlagStore, installId, appKey, sdkContext, experimentResolver.getSettings());
        resultsUploader.attach(this);
        this.session.setCallback(new SessionCallback(this));
        // A saved ClientState restores the active ids from an earlier run; without one, the set
        // starts empty.
        ClientState storedState = clientStateStore.loadClientState();
        if (storedState != null) {
            this.storedActiveIds = storedState.getStoredActiveIds();
            ApptimizeLog.config(TAG, STRINGS[25] + this.storedActiveIds.toString());
            if (single) {
                ApptimizeLog.enabled = !ApptimizeLog.enabled;
                this.storedActiveIds = new HashSet<>();
            }
        } else {
            this.storedActiveIds = new HashSet<>();
        }
        // The first load runs last, once the session, storedActiveIds and listeners are in place,
        // and merges the attributes passed to the constructor.
        refresh(attributes, defaultAttributes);
    }

    private synchronized void refresh(Map<String, Object> attributes, Map<String, Object> defaultAttributes) {
        // RefreshRunnable is passed on as the step to run after the load.
        refreshWithCallback(attributes, defaultAttributes, new RefreshRunnable(this));
    }

    private synchronized void refreshWithCallback(Map<String, Object> attributes, Map<String, Object> defaultAttributes, Runnable runnable) {
        // The non-short-circuit | runs both merges; with || the default attributes would be
        // skipped whenever the user attributes had changed.
        boolean attributesChanged = this.resultsCollector.merge(AttributeNamespace.USER, attributes) | this.resultsCollector.merge(AttributeNamespace.DEFAULT, defaultAttributes);
        ResultsV3 results = this.legacyStore.getState();
        // The load gets the legacy state, the stored ids and a fresh EvalContext. The callback
        // carries whether attributes changed, along with the same ResultsV3 instance.
        this.session.load(results, this.storedActiveIds, buildEvalContext(), new ResultsCallbackRunnable(this, attributesChanged, results, runnable));
    }

    /**
     * Records the current snapshot when there is one and resends participation records for active
     * ids only if attributes changed. It schedules an upload when the legacy results are newer
     * than the applied version or the uploader still has pending events.
     */
    private synchronized void onExperimentsUnchanged(boolean attributesChanged, ResultsV3 resultsV3) {
        boolean single = EventItem.single;
        ApptimizeLog.fine(TAG, STRINGS[9]);
        ExperimentSnapshot currentSnapshot = getCurrentSnapshot();
        if (currentSnapshot != null) {
            this.participationMetrics.recordSnapshot(currentSnapshot);
        }
        if (attributesChanged) {
            List<Participation> records = new LinkedList<>();
            for (Long id : getActiveIds()) {
                records.add(buildEventData(id.longValue()));
                if (single) {
                    break;
                }
            }
            this.eventUploader.sendIds(getActiveIds(), records);
        }
        // Example: results version 5 with applied version 4 schedules an upload; with both at 5,
        // an upload is scheduled only if events are pending.
        if (resultsV3.getVersion() > this.legacyStore.getAppliedVersion() || this.eventUploader.hasPending()) {
            this.resultsUploader.scheduleUpload();
        }
    }

    synchronized void applyConfig(ExperimentsConfig experimentsConfig, String keyHash, String timestamp, boolean persist) {
        if (this.isShutdown) {
            return;
        }
        // The config is applied with the current legacy state, the stored ids and a newly built
        // EvalContext, so attribute changes merged before this call are seen.
        this.session.applyConfig(experimentsConfig, keyHash, timestamp, persist, this.legacyStore.getState(), this.storedActiveIds, buildEvalContext());
    }

    void applyConfigAsync(ExperimentsConfig experimentsConfig, String keyHash, String timestamp, boolean persist) {
        // Hands the arguments to ApplyConfigRunnable on the task executor instead of applying them
        // on the caller's thread.
        this.taskExecutor.execute(new ApplyConfigRunnable(this, experimentsConfig, keyHash, timestamp, persist));
    }

    public synchronized void applyConfigNow(ExperimentsConfig config, String keyHash, String timestamp) {
        if (this.isShutdown) {
            return;
        }
        this.session.applyConfigNow(config, keyHash, timestamp, this.legacyStore.getState(), this.storedActiveIds, buildEvalContext());
    }

    public synchronized void queueConfig(ExperimentsConfig config) {
        if (this.isShutdown) {
            return;
        }
        // Queued configs wait in the session until applyQueuedConfig applies them; flush also
        // reaches that method.
        this.session.enqueue(config);
    }

    public synchronized void applyQueuedConfig() {
        if (this.isShutdown) {
            return;
        }
        this.session.applyQueuedConfig();
    }

    private synchronized void onExperimentsUpdated(boolean attributesChanged, ResultsV3 resultsV3) {
        boolean single = EventItem.single;
        // Cleared first, so each active experiment can claim participation again under the new
        // state.
        this.participatedIds.clear();
        List<Participation> records = new LinkedList<>();
        // One participation record per active id, built from that id's variant in the current
        // config.
        for (Long id : getActiveIds()) {
            records.add(buildEventData(id.longValue()));
            if (single) {
                break;
            }
        }
        if (attributesChanged) {
            // When attributes changed, a batch goes out with -1 in place of a revision; otherwise
            // the batch carries the current load request's revision.
            this.eventUploader.sendBatch(-1, getActiveIds(), records);
        }
        if (!attributesChanged || single) {
            // This path relies on a client state being loaded, because getCurrentState() is used
            // directly.
            int revision = getCurrentState().getLoadRequest().getRevision();
            this.eventUploader.sendBatch(revision, getActiveIds(), records);
        }
        this.participationMetrics.recordSnapshot(getCurrentSnapshot());
        // The legacy store takes the container map and list from the new results.
        this.legacyStore.update(resultsV3.getContainerMap(), resultsV3.getContainerList());
        Map properties;
        try {
            properties = this.propertyStore.getAll();
        } catch (RuntimeException e) {
            ApptimizeLog.warn(TAG, STRINGS[5], e);
            properties = new HashMap<>();
        }
        // If the merged properties changed anything, the active ids are sent again with the same
        // records.
        if (this.resultsCollector.merge(AttributeNamespace.PROPERTY, properties)) {
            this.eventUploader.sendIds(getActiveIds(), records);
        }
        // After the results uploader is told, a refresh and a save are submitted to the worker
        // pool; they run later, outside this lock.
        this.resultsUploader.onDataChanged();
        scheduleRefresh();
        scheduleSave();
    }

    final synchronized void scheduleRefresh() {
        ExecutorHolder.workerPool.submit(new RefreshTask(this));
    }

    final synchronized void scheduleSave() {
        ExecutorHolder.workerPool.submit(new SaveTask(this));
    }

    final synchronized EvalContext buildEvalContext() {
        // The revision stays 0 until a client state has been loaded.
        int revision = 0;
        if (getCurrentState() != null) {
            revision = getCurrentState().getLoadRequest().getRevision();
        }
        // Attributes, flags, groups and history go in as unmodifiable views, while defaults are
        // passed as the collector returns them.
        return new EvalContext(this.propertyStore, getAttributes(), getDefaultAttributes(), getFeatureFlags(), getHistory(), getGroups(), this.clientIdentity.getIdentity(), revision);
    }

    public synchronized void addActiveId(Long id) {
        if (this.isShutdown) {
            return;
        }
        this.storedActiveIds.add(id);
        // The empty maps supply no new attributes. The reload re-evaluates with the changed id
        // set, and the set is then saved.
        refresh(Collections.emptyMap(), Collections.emptyMap());
        persistActiveIds();
    }

    public synchronized void removeActiveId(Long id) {
        if (this.isShutdown) {
            return;
        }
        this.storedActiveIds.remove(id);
        refresh(Collections.emptyMap(), Collections.emptyMap());
        persistActiveIds();
    }

    public synchronized void clearActiveIds() {
        if (this.isShutdown) {
            return;
        }
        this.storedActiveIds.clear();
        refresh(Collections.emptyMap(), Collections.emptyMap());
        persistActiveIds();
    }

    public synchronized void addDataListener(MetricsSink sink) {
        this.metricsSinks.add(sink);
    }

    public synchronized void addParticipationListener(ParticipationListener listener) {
        this.participationListeners.add(listener);
    }

    public synchronized void persistActiveIds() {
        if (this.isShutdown) {
            return;
        }
        // Ids are written only into an existing ClientState; with none saved yet, they stay in
        // memory and a debug message is logged.
        ClientState state = this.clientStateStore.loadClientState();
        if (state == null) {
            ApptimizeLog.debug(TAG, STRINGS[22]);
            return;
        }
        this.clientStateStore.saveClientState(state.withStoredActiveIds(this.storedActiveIds));
    }

    public synchronized void persistUserId() {
        if (this.isShutdown) {
            return;
        }
        // Same rule as persistActiveIds: nothing is written until a ClientState exists.
        ClientState state = this.clientStateStore.loadClientState();
        if (state == null) {
            ApptimizeLog.debug(TAG, STRINGS[28]);
            return;
        }
        this.clientStateStore.saveClientState(state.withUserId(this.userIdProvider.getUserId()));
    }

    public synchronized Long getStoredId() {
        ClientState state = this.clientStateStore.loadClientState();
        // Null when no client state has been saved.
        return state != null ? state.getId() : null;
    }

    // Off the handler thread the change is posted through activeCountInvoker; on it the counter is applied directly.
    private void adjustActiveCount(Integer delta) {
        ApptimizeLog.verbose(TAG, STRINGS[6] + delta);
        if (!this.sdkContext.getHandler().isCurrentThread()) {
            this.activeCountInvoker.invoke(STRINGS[7], delta);
            if (!EventItem.single) {
                return;
            }
        }
        // Example: +1 followed by -1 moves the count 0 to 1 to 0, and the second call runs
        // session.onIdle. A count that goes below zero does not trigger it.
        this.activeCount += delta.intValue();
        ApptimizeLog.verbose(TAG, STRINGS[8] + this.activeCount);
        if (this.activeCount != 0) {
            return;
        }
        // This method is not synchronized, so the session call takes the manager lock itself.
        synchronized (this) {
            this.session.onIdle();
        }
    }

    public void registerCallback(ActivityObserver activityObserver) {
        activityObserver.addListener(new ActiveCountListener(this));
    }

    public void addEvents(List<ViewPathStep> list) {
        if (this.isShutdown) {
            return;
        }
        // The list goes straight to the uploader; nothing is recorded in the legacy store.
        this.eventUploader.sendList(list);
    }

    public void removeEvents(List<ViewPathStep> list) {
        if (this.isShutdown) {
            return;
        }
        this.eventUploader.onList(list);
    }

    /**
     * Looks a name up in the current snapshot. An enrolled value comes first; otherwise the
     * unenrolled value is returned with a warning. The result is null when neither exists, no
     * snapshot is loaded or the manager is shut down.
     */
    public ExperimentValue findExperiment(String name) {
        if (this.isShutdown) {
            return null;
        }
        Long id = null;
        ExperimentValue result;
        try {
            synchronized (this) {
                ExperimentSnapshot currentSnapshot = getCurrentSnapshot();
                if (currentSnapshot == null) {
                    result = null;
                } else {
                    // The variant id is taken before the value is chosen, so participation is
                    // announced for any name that maps to an id, even when only an unenrolled
                    // value exists.
                    id = currentSnapshot.getVariantIdsByName().get(name);
                    ExperimentValue enrolledValue = currentSnapshot.getEnrolledValues().get(name);
                    if (enrolledValue != null) {
                        result = enrolledValue;
                    } else {
                        ExperimentValue unenrolledValue = currentSnapshot.getUnenrolledValues().get(name);
                        if (unenrolledValue != null) {
                            // VariantTest values get one warning and other value types another.
                            if (unenrolledValue instanceof VariantTest) {
                                ApptimizeLog.warn(TAG, STRINGS[29] + Options.describe(name) + STRINGS[32]);
                            }
                            if (!(unenrolledValue instanceof VariantTest) || EventItem.single) {
                                ApptimizeLog.warn(TAG, STRINGS[31] + Options.describe(name) + STRINGS[30]);
                            }
                        }
                        result = unenrolledValue;
                    }
                }
            }
        } finally {
            // This runs after the synchronized block has been left, so listeners are called
            // without the manager lock, and it runs even when the lookup threw.
            if (id != null) {
                notifyParticipated(id.longValue());
            }
        }
        return result;
    }

    private void notifyParticipated(long testId) {
        boolean single = EventItem.single;
        // A listener that throws stops the remaining listeners and propagates to the caller.
        for (ParticipationListener listener : this.participationListeners) {
            listener.onParticipated(testId);
            if (single) {
                break;
            }
        }
    }

    private void notifyEventListeners(String name, EventType eventType, Map<String, Object> map) {
        boolean single = EventItem.single;
        for (ParticipationListener listener : this.participationListeners) {
            listener.onEvent(name, eventType, map);
            if (single) {
                break;
            }
        }
    }

    /**
     * Only a loaded ExperimentsConfig can supply the variant. Reflective listeners hear only first
     * runs, and the run listener is notified later on the task executor when both it and the
     * variant exist.
     */
    private synchronized void notifyExperimentRun(Long id, boolean firstRun) {
        ExperimentSnapshot snapshot = getCurrentSnapshot();
        if (snapshot == null) {
            return;
        }
        LoadRequest request = snapshot.getClientState().getLoadRequest();
        if (request instanceof ExperimentsConfig) {
            ExperimentVariant variant = ((ExperimentsConfig) request).getVariant(id.longValue());
            if (firstRun) {
                notifyReflectiveListeners(variant);
            }
            if (this.runListener == null || variant == null) {
                return;
            }
            this.taskExecutor.execute(new NotifyRunRunnable(this, variant, firstRun));
        }
    }

    private void notifyRunListener(ExperimentVariant experimentVariant, boolean firstRun) {
        Apptimize.OnExperimentRunListener onExperimentRunListener;
        // The listener is read under the lock but called outside it, so its work does not hold the
        // manager lock.
        synchronized (this) {
            onExperimentRunListener = this.runListener;
        }
        if (onExperimentRunListener != null) {
            onExperimentRunListener.onExperimentRun(experimentVariant.getExperimentName(), experimentVariant.getVariantName(), firstRun);
        }
    }

    /**
     * Only names with an enrolled value count. Participation metrics and the run notice happen on
     * every call; the payload, the legacy-entry removal and the participation attributes happen
     * only on the first call since the last update.
     */
    public synchronized void activateExperimentByName(String experimentName) {
        if (this.isShutdown) {
            return;
        }
        ExperimentSnapshot currentSnapshot = getCurrentSnapshot();
        if (currentSnapshot == null) {
            return;
        }
        Long id = currentSnapshot.getVariantIdsByName().get(experimentName);
        if (id == null) {
            return;
        }
        if (currentSnapshot.getEnrolledValues().containsKey(experimentName)) {
            // recordParticipation reports whether this is a first run, which decides whether
            // reflective listeners are told.
            boolean firstRun = this.participationMetrics.recordParticipation(id.longValue(), getExperimentById(id.longValue()).getPhase());
            notifyExperimentRun(id, firstRun);
            if (this.participatedIds.add(id)) {
                this.legacyStore.deleteEntry(id.longValue());
                this.eventUploader.sendPayload(buildEventData(id.longValue()));
                setParticipationAttributes(id.longValue());
                this.resultsUploader.onDataChanged();
            }
        }
    }

    /**
     * Null when no client state is loaded or its request is not an ExperimentsConfig; callers such
     * as buildEventData use the result directly.
     */
    private ExperimentVariant getExperimentById(long id) {
        ClientState state = this.session.getCurrentClientState();
        if (state == null) {
            return null;
        }
        LoadRequest request = state.getLoadRequest();
        if (!(request instanceof ExperimentsConfig)) {
            return null;
        }
        return ((ExperimentsConfig) request).getVariant(id);
    }

    private Participation buildEventData(long testId) {
        ExperimentVariant variant = getExperimentById(testId);
        // Packs the variant id, cycle and phase of the variant into a Participation record.
        return new Participation(variant.getVariantId(), variant.getCycle(), variant.getPhase());
    }

    private void setParticipationAttributes(long testId) {
        ExperimentVariant variant = getExperimentById(testId);
        // Variants with phase -1 get no participation attributes.
        if (variant.getPhase() == -1) {
            return;
        }
        // Keys are plain digit concatenations: test id 12 in cycle 3 gives "123", and experiment
        // id 7 in cycle 3 gives "73".
        String variantKey = "" + testId + "" + variant.getCycle();
        String experimentKey = "" + variant.getExperimentId() + "" + variant.getCycle();
        // The step is skipped only when both keys are already set; if either is missing, both are
        // written again.
        if (this.resultsCollector.get(AttributeNamespace.PARTICIPATION, variantKey) != null && this.resultsCollector.get(AttributeNamespace.PARTICIPATION, experimentKey) != null) {
            ApptimizeLog.trace(TAG, STRINGS[12]);
            return;
        }
        ApptimizeLog.trace(TAG, STRINGS[13] + variantKey + STRINGS[14] + experimentKey + STRINGS[15] + String.valueOf(variant.getPhase()));
        // PARTICIPATION writes go through setAttributes, which never starts a reload for that
        // namespace.
        setAttributeWith(AttributeNamespace.PARTICIPATION, variantKey, Integer.valueOf(variant.getPhase()));
        setAttributeWith(AttributeNamespace.PARTICIPATION, experimentKey, Integer.valueOf(variant.getPhase()));
        if (EventItem.single) {
            ApptimizeLog.trace(TAG, STRINGS[12]);
        }
    }

    public void activateExperimentById(long testId) {
        if (this.isShutdown) {
            FileLogger.logStack(STRINGS[4] + testId);
            return;
        }
        FileLogger.logStack(STRINGS[2] + testId);
        synchronized (this) {
            // The first locked step only claims the id. A repeat call re-announces a still-active
            // experiment as not a first run, then returns before the try block, so participation
            // listeners are not told again.
            if (!this.participatedIds.add(testId)) {
                FileLogger.logValue(STRINGS[0], Long.valueOf(testId));
                if (getActiveIds().contains(testId)) {
                    FileLogger.logValue(STRINGS[1], Long.valueOf(testId));
                    notifyExperimentRun(Long.valueOf(testId), false);
                }
                return;
            }
        }
        // In the second locked step, the legacy entry is deleted and the uploader is told of a
        // data change whether or not the id is active. The payload, metrics, run notice and
        // attributes apply only to active ids.
        try {
            synchronized (this) {
                this.legacyStore.deleteEntry(testId);
                if (getActiveIds().contains(testId)) {
                    FileLogger.logValue(STRINGS[3], Long.valueOf(testId));
                    this.eventUploader.sendPayload(buildEventData(testId));
                    boolean firstRun = this.participationMetrics.recordParticipation(testId, getExperimentById(testId).getPhase());
                    notifyExperimentRun(Long.valueOf(testId), firstRun);
                    setParticipationAttributes(testId);
                }
                this.resultsUploader.onDataChanged();
            }
        } finally {
            // Participation listeners hear every first claim of an id, even if the id was not
            // active or a step above threw.
            notifyParticipated(testId);
        }
    }

    public void recordMetric(String name, double value) {
        if (this.isShutdown) {
            return;
        }
        synchronized (this) {
            // setMetric stores the value itself, unlike recordAccumulatedMetric, which adds to it;
            // the value also travels as the event parameter.
            this.legacyStore.setMetric(name, value);
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[44], value);
            this.eventUploader.sendWithParams(name, EventType.METRIC, map);
            notifyEventListeners(name, EventType.METRIC, map);
            this.resultsUploader.onDataChanged();
        }
    }

    public void recordCount(String name) {
        if (this.isShutdown) {
            return;
        }
        synchronized (this) {
            // A count is an accumulated metric of 1.0 with no parameters.
            this.legacyStore.addMetric(name, 1.0d);
            HashMap<String, Object> map = new HashMap<>();
            this.eventUploader.sendWithParams(name, EventType.METRIC, map);
            notifyEventListeners(name, EventType.METRIC, map);
            this.resultsUploader.onDataChanged();
        }
    }

    public void trackEventWithType(String name, EventType eventType, Map<String, Object> map) {
        if (this.isShutdown) {
            return;
        }
        if (name == null) {
            // This check comes after the shutdown test, so a null name after shutdown returns
            // quietly instead of throwing.
            throw new NullPointerException(STRINGS[45]);
        }
        // Listeners are called before the manager lock is taken.
        notifyEventListeners(name, eventType, map);
        synchronized (this) {
            // SYSTEM and INTERNAL events are uploaded but not counted. Other types are counted
            // under the type's prefix; for example, a METRIC named purchase is counted as
            // "metric.purchase".
            if (eventType != EventType.SYSTEM && eventType != EventType.INTERNAL) {
                this.legacyStore.addMetric(eventType.getV3Prefix() + buildEventName(name, eventType, map), 1.0d);
            }
            this.eventUploader.sendWithParams(name, eventType, map);
            this.resultsUploader.onDataChanged();
        }
    }

    /**
     * Types other than DETAILED and LABELED keep the plain name. For those two, the counted name
     * is built from values in the map, with a separator added only when something came before, so
     * the map must be non-null for them.
     */
    private static String buildEventName(String name, EventType eventType, Map<String, Object> map) {
        boolean single = EventItem.single;
        if (eventType != EventType.DETAILED && eventType != EventType.LABELED) {
            return name;
        }
        String result = "";
        if (map.containsKey(STRINGS[54])) {
            result = result + map.get(STRINGS[58]);
        }
        // The second source is only consulted when the first one does not match.
        boolean checkSecond = true;
        if (STRINGS[56].equals(map.get(STRINGS[57]))) {
            checkSecond = false;
            if (map.containsKey(STRINGS[47])) {
                if (result.length() > 0) {
                    result = result + STRINGS[51];
                }
                result = result + map.get(STRINGS[55]);
                checkSecond = single;
            }
        }
        if (checkSecond && STRINGS[50].equals(map.get(STRINGS[59])) && map.containsKey(STRINGS[48])) {
            if (result.length() > 0) {
                result = result + STRINGS[60];
            }
            result = result + map.get(STRINGS[53]);
        }
        // Without this key, the parts gathered so far are the name. With it, a further value
        // follows a separator, or stands alone when nothing was gathered before.
        if (!map.containsKey(STRINGS[46])) {
            return result;
        }
        if (result.length() > 0) {
            result = result + STRINGS[61] + map.get(STRINGS[49]) + "";
            if (!single) {
                return result;
            }
        }
        result = result + map.get(STRINGS[52]);
        return result;
    }

    public void recordEventProperties(String name, Map<String, Object> map) {
        if (this.isShutdown) {
            return;
        }
        synchronized (this) {
            // A named event with properties is sent as is, with no legacy-store count and no
            // listener call.
            this.eventUploader.sendEvent(name, map);
            this.resultsUploader.onDataChanged();
        }
    }

    public void recordOccurrence(String name) {
        if (this.isShutdown) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        // Unlike recordCount, listeners here are told before the manager lock is taken.
        notifyEventListeners(name, EventType.METRIC, map);
        synchronized (this) {
            this.legacyStore.addMetric(name, 1.0d);
            this.eventUploader.sendWithParams(name, EventType.METRIC, map);
            this.resultsUploader.onDataChanged();
        }
    }

    public void recordAccumulatedMetric(String name, double value) {
        if (this.isShutdown) {
            return;
        }
        synchronized (this) {
            // Adds to the running total, and the increment also goes out as the event parameter.
            this.legacyStore.addMetric(name, value);
            Map<String, Object> map = new HashMap<>();
            map.put(STRINGS[37], value);
            this.eventUploader.sendWithParams(name, EventType.METRIC, map);
            notifyEventListeners(name, EventType.METRIC, map);
            this.resultsUploader.onDataChanged();
        }
    }

    /**
     * Gathers the state, results, attributes, applied version, drained events and upload targets
     * under the lock, then uploads without it. It returns quietly when there is no client state or
     * no upload target.
     */
    public void uploadPending() {
        if (this.isShutdown) {
            return;
        }
        ClientState state;
        ResultsV3 results;
        Map allAttributes;
        Map attributes;
        long lastVersion;
        List pending;
        List targets;
        synchronized (this) {
            state = this.session.getCurrentClientState();
            if (state == null) {
                ApptimizeLog.info(TAG, STRINGS[23]);
                return;
            }
            results = this.legacyStore.getState();
            allAttributes = this.resultsCollector.getAll();
            attributes = this.resultsCollector.getCurrentAttributes();
            lastVersion = this.legacyStore.getAppliedVersion();
            pending = this.eventUploader.drainQueue();
            targets = state.getLoadRequest().getUploadTargets();
            if (targets == null || targets.size() == 0) {
                ApptimizeLog.info(TAG, STRINGS[24]);
                return;
            }
        }
        // The network upload runs outside the lock; getCurrentSnapshot() takes the lock again only
        // briefly.
        HttpURLConnection connection = this.resultsUploader.upload(targets, state, results, allAttributes, attributes, lastVersion, pending, getCurrentSnapshot());
        // A non-null connection counts as success: the uploaded results become the applied state,
        // and the drained events are flushed over that same connection.
        if (connection != null) {
            this.legacyStore.applyState(results);
            if (!pending.isEmpty()) {
                this.eventUploader.flush(pending, connection);
            }
        }
    }

    public synchronized void shutdown() {
        // The flag is set first, so unsynchronized entry points stop at their next check while the
        // uploader, the store and scheduled uploads are shut down.
        this.isShutdown = true;
        this.eventUploader.shutdown();
        this.legacyStore.close();
        this.resultsUploader.cancel();
    }

    public synchronized List<ViewPathRule> getExperimentsSnapshot() {
        if (this.isShutdown) {
            // A new empty list is returned on shutdown or when nothing is loaded.
            return new ArrayList<>();
        }
        ExperimentSnapshot snapshot = this.session.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<>();
        }
        return snapshot.getSpecs();
    }

    public synchronized ClientState getCurrentState() {
        return this.session.getCurrentClientState();
    }

    public synchronized void setAttribute(String name, Object value) {
        setAttributeWith(AttributeNamespace.USER, name, value);
    }

    public synchronized void setAttributeWith(AttributeNamespace namespace, String name, Object value) {
        // The single pair is wrapped in SingleEntryMap so it takes the same merge path as a map.
        setAttributes(namespace, new SingleEntryMap(this, name, value));
    }

    public synchronized void setAttributes(AttributeNamespace namespace, Map<String, Object> map) {
        if (this.isShutdown) {
            return;
        }
        // A reload follows only when the merge reports a change, the namespace is not
        // PARTICIPATION and an ExperimentsConfig is loaded.
        if (this.resultsCollector.merge(namespace, map)) {
            ClientState state = this.session.getCurrentClientState();
            if (namespace != AttributeNamespace.PARTICIPATION && state != null && (state.getLoadRequest() instanceof ExperimentsConfig)) {
                refreshWithCallback(Collections.emptyMap(), Collections.emptyMap(), new AttributesChangedTask(this));
            }
        }
    }

    public synchronized void resetAttributes(AttributeNamespace namespace) {
        if (this.isShutdown) {
            return;
        }
        // The reset always happens; the reload needs a loaded ExperimentsConfig.
        this.resultsCollector.reset(namespace);
        ClientState state = this.session.getCurrentClientState();
        if (state != null && (state.getLoadRequest() instanceof ExperimentsConfig)) {
            refreshWithCallback(Collections.emptyMap(), Collections.emptyMap(), new ReloadRunnable(this));
        }
    }

    /**
     * Looks up a class by name and two of its methods, taking (String, Map) and (String,
     * String[]). A missing class or method is only logged and ends the lookup, which can leave
     * eventMethod set while tagsMethod is still null.
     */
    private synchronized void initReflection() {
        try {
            Class<?> cls = Class.forName(STRINGS[18]);
            this.eventMethod = cls.getDeclaredMethod(STRINGS[17], String.class, Map.class);
            this.tagsMethod = cls.getDeclaredMethod(STRINGS[19], String.class, String[].class);
            ApptimizeLog.config(TAG, STRINGS[16]);
        } catch (ClassNotFoundException e) {
            ApptimizeLog.config(TAG, STRINGS[21]);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.notice(TAG, STRINGS[20]);
        }
    }

    public synchronized void notifyReflectiveListeners(ExperimentVariant experimentVariant) {
        boolean single = EventItem.single;
        // Three conditions are required: both methods were found and third-party exporting is
        // enabled.
        if (this.eventMethod == null || this.tagsMethod == null || !this.thirdPartyEventExportingEnabled) {
            return;
        }
        try {
            String eventName = STRINGS[40];
            String experimentName = experimentVariant.getExperimentName();
            String variantName = experimentVariant.getVariantName();
            Map<String, Object> params = new HashMap<>();
            params.put(STRINGS[42], experimentVariant.getExperimentName());
            params.put(STRINGS[43], experimentVariant.getVariantName());
            // The combined value joins the names directly; for example, Checkout and Blue give
            // CheckoutBlue.
            params.put(STRINGS[39], experimentName + "" + variantName);
            // The methods are invoked with a null receiver, so they must be static.
            this.eventMethod.invoke(null, eventName, params);
            Map<String, ApptimizeTestInfo> infosMap = getTestInfos();
            ArrayList<String> tags = new ArrayList<>();
            for (String key : infosMap.keySet()) {
                ApptimizeTestInfo apptimizeTestInfo = infosMap.get(key);
                // Tags list every test the user has participated in, in the same joined form.
                if (apptimizeTestInfo.userHasParticipated()) {
                    tags.add(apptimizeTestInfo.getTestName() + "" + apptimizeTestInfo.getEnrolledVariantName());
                }
                if (single) {
                    break;
                }
            }
            this.tagsMethod.invoke(null, eventName, tags.toArray(new String[tags.size()]));
        } catch (IllegalAccessException e) {
            ApptimizeLog.notice(TAG, STRINGS[41]);
        } catch (InvocationTargetException e) {
            ApptimizeLog.notice(TAG, STRINGS[38]);
        }
    }

    /**
     * Builds one entry per active id whose variant is in the loaded ExperimentsConfig, keyed by
     * experiment name. It returns an empty unmodifiable map when nothing is loaded.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        boolean single = EventItem.single;
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();
        ClientState state = this.session.getCurrentClientState();
        if (state == null) {
            return Collections.unmodifiableMap(infos);
        }
        LoadRequest request = state.getLoadRequest();
        if (!(request instanceof ExperimentsConfig)) {
            return Collections.unmodifiableMap(infos);
        }
        ExperimentsConfig experimentsConfig = (ExperimentsConfig) request;
        Map participationTimes = this.participationMetrics.getParticipationTimes();
        for (Long id : getActiveIds()) {
            ExperimentVariant variant = experimentsConfig.getVariant(id.longValue());
            if (variant == null) {
                ApptimizeLog.notice(TAG, STRINGS[10] + id + STRINGS[11]);
                if (!single) {
                    continue;
                }
            }
            Date enrolledDate = null;
            // The enrollment date comes from participation times and the start date from the
            // variant; either stays null when unknown.
            if (participationTimes.containsKey(id)) {
                enrolledDate = new Date(((Long) participationTimes.get(id)).longValue());
            }
            Date startDate = null;
            if (variant.getStartTime() != null) {
                startDate = new Date(variant.getStartTime().longValue());
            }
            String key = "" + id + "" + variant.getCycle();
            // The phase is read from the attribute that setParticipationAttributes stores under
            // the id+cycle key, and is 0 when unset.
            Integer phase = (Integer) this.resultsCollector.get(AttributeNamespace.PARTICIPATION, key);
            if (phase == null) {
                phase = 0;
            }
            ApptimizeTestInfo apptimizeTestInfo = new ApptimizeTestInfo(variant.getExperimentName(), variant.getExperimentId(), variant.getVariantName(), id, startDate, enrolledDate, this.participationMetrics.hasParticipated(id.longValue()), variant.getCycle(), variant.getPhase(), phase);
            // Entries are keyed by experiment name, so a later active variant of an experiment
            // with the same name replaces an earlier one.
            infos.put(variant.getExperimentName(), apptimizeTestInfo);
            if (single) {
                break;
            }
        }
        return Collections.unmodifiableMap(infos);
    }

    public synchronized Map<Long, Map<String, Object>> getVariantsById() {
        boolean single = EventItem.single;
        Map<Long, Map<String, Object>> variantMap = new HashMap<>();
        ClientState state = this.session.getCurrentClientState();
        if (state == null) {
            return Collections.unmodifiableMap(variantMap);
        }
        LoadRequest request = state.getLoadRequest();
        if (!(request instanceof ExperimentsConfig)) {
            return Collections.unmodifiableMap(variantMap);
        }
        // Covers every variant in the config, not only active ones, keyed by variant id.
        for (ExperimentVariant variant : ((ExperimentsConfig) request).getVariants()) {
            Map<String, Object> details = new HashMap<>();
            details.put(STRINGS[33], variant.getVariantId());
            details.put(STRINGS[34], variant.getVariantName());
            details.put(STRINGS[36], variant.getExperimentId());
            details.put(STRINGS[35], variant.getExperimentName());
            variantMap.put(variant.getVariantId(), Collections.unmodifiableMap(details));
            if (single) {
                break;
            }
        }
        return Collections.unmodifiableMap(variantMap);
    }

    public String getInstallId() {
        return this.installId;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener onExperimentRunListener) {
        // Not synchronized, though notifyRunListener reads the field under the lock.
        this.runListener = onExperimentRunListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.processedListeners.add(onExperimentsProcessedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.processedListeners.remove(onExperimentsProcessedListener);
    }

    final synchronized Set<Long> getActiveIds() {
        return this.session.getActiveExperimentIds();
    }

    public synchronized PropertyStore getPropertyStore() {
        return this.propertyStore;
    }

    public synchronized ExperimentSnapshot getCurrentSnapshot() {
        return this.session.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        // Returned as an unmodifiable view, while getDefaultAttributes returns the collector's map
        // unwrapped.
        return Collections.unmodifiableMap(this.resultsCollector.getCurrentAttributes());
    }

    public synchronized Map<String, Object> getDefaultAttributes() {
        return this.resultsCollector.getDefaults();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeScope scope) {
        return this.resultsCollector.getForScope(scope);
    }

    public synchronized Map<String, Object> getAttributesByType(AttributeNamespace namespace) {
        return this.resultsCollector.getForType(namespace);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.featureFlagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(this.experimentResolver.getGroupMembership());
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return Collections.unmodifiableList(this.sessionStore.getEntries());
    }

    // Members under the names ApptimizeCore, ConfigLoader and PreviewClient call.
    public void trackEvent(String name, EventType eventType, Map<String, Object> map) {
        trackEventWithType(name, eventType, map);
    }

    public void addNumber(String name, double value) {
        recordAccumulatedMetric(name, value);
    }

    public void setNumber(String name, double value) {
        recordMetric(name, value);
    }

    public void recordAccess(String name) {
        // Reading an experiment by name counts as activating it.
        activateExperimentByName(name);
    }

    public Map<String, ApptimizeTestInfo> getExperimentInfo() {
        return getTestInfos();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        // Replaces any earlier run listener, because only one is held.
        setRunListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        addProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        removeProcessedListener(listener);
    }

    public void setScopedAttribute(AttributeScope scope, String name, Object value) {
        // The scope maps onto an attribute namespace through AttributeNamespace.of.
        setAttributeWith(AttributeNamespace.of(scope), name, value);
    }

    public void setScopedAttributes(AttributeScope scope, Map<String, Object> map) {
        setAttributes(AttributeNamespace.of(scope), map);
    }

    public void applyScope(AttributeScope scope) {
        // Resets the scope's namespace, then reloads when an ExperimentsConfig is loaded.
        resetAttributes(AttributeNamespace.of(scope));
    }

    public Map<String, Object> getScopeAttributes(AttributeScope scope) {
        return getAttributesByType(AttributeNamespace.of(scope));
    }

    /**
     * Not synchronized itself; each step locks on its own, so the id is set and saved before the
     * reload runs.
     */
    public void setUserId(String userId) {
        if (this.isShutdown) {
            return;
        }
        this.userIdProvider.setUserId(userId);
        persistUserId();
        refresh(Collections.emptyMap(), Collections.emptyMap());
    }

    public String getDeviceId() {
        return this.userIdProvider.getDeviceId();
    }

    public ProviderInfo getProviderInfo() {
        return new ProviderInfo(IdProvider.getDefaultId(), this.userIdProvider.getDeviceId());
    }

    public void store(ExperimentsConfig config, String keyHash, String timestamp) {
        // Applies the config immediately rather than queuing it.
        applyConfigNow(config, keyHash, timestamp);
    }

    public void flush() {
        // Applies configs queued earlier with queueConfig.
        applyQueuedConfig();
    }

    public void subscribe(Subscriber subscriber) {
        addDataListener(subscriber);
    }

    /**
     * Package-level bridges that let other classes reach these private methods on a given manager.
     */
    static void onExperimentsUpdated(ExperimentManager manager, boolean attributesChanged, ResultsV3 results) {
        manager.onExperimentsUpdated(attributesChanged, results);
    }

    static void onExperimentsUnchanged(ExperimentManager manager, boolean attributesChanged, ResultsV3 results) {
        manager.onExperimentsUnchanged(attributesChanged, results);
    }

    static void adjustActiveCount(ExperimentManager manager, Integer delta) {
        manager.adjustActiveCount(delta);
    }

    static void refresh(ExperimentManager manager, Map attributes, Map defaultAttributes) {
        manager.refresh(attributes, defaultAttributes);
    }

    static void notifyRunListener(ExperimentManager manager, ExperimentVariant variant, boolean firstRun) {
        manager.notifyRunListener(variant, firstRun);
    }

    static Participation buildEventData(ExperimentManager manager, long id) {
        return manager.buildEventData(id);
    }

    // Each entry is decoded by XOR with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The index modulo 5 picks the value, so index 7 uses the case 2 value and index 10
            // starts the cycle again.
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        String[] strings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // Each entry is decoded in place before the array is published as STRINGS, so every later
        // read sees decoded text.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(strings[i]);
        }
        STRINGS = strings;
        TAG = ExperimentManager.class.getSimpleName();
    }
}
