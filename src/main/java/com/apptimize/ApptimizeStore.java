package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Holds the current application state (containers and their metrics) and publishes every change
 * through a dispatcher.
 */
public class ApptimizeStore implements VersionedState {

  static final String TAG = ApptimizeStore.class.getSimpleName();
  private final StoreChannel eventBus;
  private ResumeHook dispatcher;
  private PauseHook fallback;
  private ApptimizeRuntime config;
  private volatile boolean stopped = false;

  ResultsV3 state = new ResultsV3();
  long lastVersion = -1;

  /**
   * Create a new Apptimize store and start its event channel.
   *
   * @param o The event bus
   * @param g The app config
   */
  public ApptimizeStore(LocalStore o, ApptimizeRuntime g) {
    this.config = g;

    // Attach a channel to our event bus so we can receive messages.
    this.eventBus = new StoreChannel(this, o, g);

    this.eventBus.subscribe(StoreChannel.STATE_CHANGED, new SaveHandler(this, g));

    this.eventBus.subscribe(StoreChannel.APP_INACTIVE, new InactiveHandler(this));

    this.eventBus.subscribe(StoreChannel.STATE_CHANGED, new CacheLoadHandler(this, g));

    try {
      // Create a pipeline that invokes this store's update methods on the worker.
      this.dispatcher = new DispatcherBuilder(this).addMethod(messages[7], ApptimizeStore.class
          .getDeclaredMethod("deleteEntry", long.class)).addMethod(messages[8], ApptimizeStore.class
          .getDeclaredMethod("addMetric", String.class, double.class)).addMethod(messages[10],
          ApptimizeStore.class.getDeclaredMethod("setMetric", String.class, double.class)).build(
          g.getWorker());

      // Create a fallback for state that arrives off the worker
      this.fallback =
          new FallbackBuilder(this).addMethod(messages[6], ApptimizeStore.class.getDeclaredMethod("applyServerState",
              Map.class)).build(g.getWorker());
    } catch (NoSuchMethodException e) {
      ApptimizeLog.fatal(TAG, messages[9], e);
    }

    start();
  }

  /**
   * Computes the version of the current application state.
   *
   * @return The version of the current state, or 0 if the state could not be serialized.
   */
  @Override
  public long getLastVersion() {
    try {
      Map<Object, Object> appState = JsonMaps.toMap(state.serialize());
      return StateChecksum.compute(appState);
    } catch (JSONException e) {
      ApptimizeLog.error(TAG, messages[20], e);
      config.getErrorReporter().report(ErrorKind.STATE, e);
      return 0;
    }
  }

  /**
   * Start up the store and our event bus.
   */
  @Override
  public void start() {
    this.eventBus.start();
  }

  /**
   * Flush any pending data on the event bus.
   */
  @Override
  public void flush() {
    this.config.getWorker().checkAccess();
    this.eventBus.flush();
  }

  /**
   * Push the version of the current state to the dispatcher.
   */
  @Override
  public void pushState() {
    this.config.getWorker().checkAccess();
    dispatcher.push(getLastVersion());
  }

  /**
   * Shutdown the store, after which it can no longer be used.
   */
  public synchronized void close() {
    this.stopped = true;
    this.eventBus.close();
  }

  /**
   * Get the complete application state
   */
  protected synchronized ResultsV3 getState() {
    return state;
  }

  /**
   * Get the version of the last applied application state
   */
  protected synchronized long getAppliedVersion() {
    return lastVersion;
  }

  /**
   * Update the entire application state. This can be used directly during startup.
   *
   * @param obj The deserialized data in statemap format
   */
  protected synchronized void applyState(ResultsV3 obj) {
    // Bail if we're stopped
    if (stopped) {
      return;
    }

    this.config.getWorker().checkAccess();

    if (!(obj.getVersion() >= 0)) {
      throw new IllegalStateException(messages[14]);
    }

    // De-dupe out-of-order application state
    if (obj.getVersion() < lastVersion) {
      ApptimizeLog.info(TAG, messages[16]);
      return;
    }

    // De-dupe repeated application state
    if (obj.getVersion() == lastVersion) {
      ApptimizeLog.debug(TAG, messages[15]);
      return;
    }

    lastVersion = obj.getVersion();

    List<ActionPlayContainer> actualNewExps = new ArrayList<ActionPlayContainer>();
    {
      // ids in the incoming state
      Set<Long> newIds = new HashSet<Long>();
      for (ActionPlayContainer container : obj.getContainerList()) {
        newIds.add(container.action.getId());
      }

      // keep the local containers that the incoming state does not contain
      boolean newMutation = false;
      for (ActionPlayContainer container : state.getContainerList()) {
        if (newIds.contains(container.action.getId())) {
          newMutation = true;
        } else {
          actualNewExps.add(container);
        }
      }

      if (newMutation) {
        if (state.getVersion() != obj.getVersion()) {
          state = new ResultsV3(state.getContainerMap(), actualNewExps, state.getVersion() + 1);
        } else if (!actualNewExps.equals(state.getContainerList())) {
          state =
              new ResultsV3(state.getContainerMap(), actualNewExps,
                  actualNewExps.isEmpty() ? state.getVersion() : state.getVersion() + 1);
        }
      }
    }

    dispatcher.publish(getLastVersion());
  }

  /**
   * Removes the container with the given action token and publishes the change.
   *
   * @param actionToken The action token to remove
   */
  protected synchronized void deleteEntry(long actionToken) {
    DebugTrace.traceArgument(messages[11], actionToken);

    if (stopped) {
      return;
    }

    ActionPlayContainer removed = state.getContainerMap().get(actionToken);
    DebugTrace.traceResult(messages[13], removed);
    if (removed == null) {
      return;
    }

    removed.release();

    bumpVersion();
    dispatcher.invoke(messages[12], getLastVersion(), actionToken);
  }

  /**
   * Helper method to push a metric update to the backend.
   *
   * @param metricName The name of the metric that needs updating
   * @param value The metric value
   */
  protected synchronized void addMetric(String metricName, double value) {
    if (stopped) {
      return;
    }
    for (ActionPlayContainer e : state.getContainerMap().values()) {
      ApptimizeLog.verbose(TAG, messages[17] + e.action.getName() + messages[18]);
      e.metrics.addMetric(metricName, value);
    }

    bumpVersion();
    dispatcher.invoke(messages[19], getLastVersion(), metricName, value);
  }

  /**
   * Helper method to push a metric update to the backend.
   *
   * @param metricName The name of the metric that needs updating
   * @param value The metric value
   */
  protected synchronized void setMetric(String metricName, double value) {
    if (stopped) {
      return;
    }
    for (ActionPlayContainer e : state.getContainerMap().values()) {
      ApptimizeLog.verbose(TAG, messages[3] + e.action.getName() + messages[5]);
      e.metrics.setMetric(metricName, value);
    }

    bumpVersion();
    dispatcher.invoke(messages[4], getLastVersion(), metricName, value);
  }

  /**
   * Increase the local state version by one.
   */
  private synchronized void bumpVersion() {
    state = new ResultsV3(state.getContainerMap(), state.getContainerList(), state.getVersion() + 1);
  }

  /**
   * Update the entire application state.
   *
   * @param updatedElements actions to be added/updated (pass in null to not change existing
   * actions)
   * @param newIds new ids in current state
   */
  protected synchronized void update(Map<Long, ActionPlayContainer> updatedElements, List<ActionPlayContainer> newIds) {

    if (updatedElements == null) {
      updatedElements = state.getContainerMap();
    }

    if (newIds == null) {
      newIds = state.getContainerList();
    }

    if (config.getWorker().isCurrentThread()) {
      long version = state.getVersion() + 1;
      this.state = new ResultsV3(updatedElements, newIds, version);

      // Flush
      if (config.getWorker().isCurrentThread()) {
        this.eventBus.flush();
      }
    } else {
      try {
        Map<Object, Object> serializedResults =
            JsonMaps.toMap(new ResultsV3(updatedElements, newIds, -1).serialize());
        applyServerState(serializedResults);
      } catch (JSONException e) {
        ApptimizeLog.debug(TAG, messages[2]);
        config.getErrorReporter().report(ErrorKind.STATE, e);
      }
    }
  }

  /**
   * Apply serialized state on the worker; otherwise hand it to the fallback.
   *
   * @param state The serialized state
   */
  private synchronized void applyServerState(Map<Object, Object> state) {
    if (this.config.getWorker().isCurrentThread()) {
      try {
        ResultsV3 results = ResultsV3.parse(JsonMaps.toJson(state), this.config);
        update(results.getContainerMap(), results.getContainerList());
        return;
      } catch (JSONException e) {
        ApptimizeLog.debug(TAG, messages[0]);
        config.getErrorReporter().report(ErrorKind.STATE, e);
        return;
      }
    }

    fallback.invoke(messages[1], state);
  }

  private static final String[] messages;

  static {
    // Strings are stored XOR-encoded with a five-step rotating key
    String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 14;
            break;
          case 1:
            key = 98;
            break;
          case 2:
            key = 58;
            break;
          case 3:
            key = 92;
            break;
          default:
            key = 5;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }
}
