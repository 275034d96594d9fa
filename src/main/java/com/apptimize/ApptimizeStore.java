package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Holds the current application state (containers and their metrics) and publishes every change
 * through a change feed.
 */
public class ApptimizeStore implements VersionedState {

  static final String TAG = ApptimizeStore.class.getSimpleName();
  private final StoreChannel channel;
  private ChangeFeed changeFeed;
  private BoundMethodInvoker fallback;
  private ApptimizeRuntime runtime;
  private volatile boolean stopped = false;

  ResultsV3 state = new ResultsV3();
  long lastVersion = -1;

  /**
   * Create a new Apptimize store and start its event channel.
   *
   * @param localStore The local store the channel reads and writes
   * @param runtime The SDK runtime
   */
  public ApptimizeStore(LocalStore localStore, ApptimizeRuntime runtime) {
    this.runtime = runtime;

    // Attach a channel to the local store so we can receive messages.
    this.channel = new StoreChannel(this, localStore, runtime);

    this.channel.subscribe(StoreChannel.STATE_CHANGED, new SaveHandler(this, runtime));

    this.channel.subscribe(StoreChannel.APP_INACTIVE, new InactiveHandler(this));

    this.channel.subscribe(StoreChannel.STATE_CHANGED, new StatePushHandler(this, runtime));

    try {
      // Create a pipeline that invokes this store's update methods on the worker.
      this.changeFeed = new ApptimizeStoreChangeFeedBuilder(this).addMethod(messages[7], ApptimizeStore.class
          .getDeclaredMethod("deleteEntry", long.class)).addMethod(messages[8], ApptimizeStore.class
          .getDeclaredMethod("addMetric", String.class, double.class)).addMethod(messages[10],
          ApptimizeStore.class.getDeclaredMethod("setMetric", String.class, double.class)).build(
          runtime.getWorker());

      // Create a fallback for state that arrives off the worker
      this.fallback =
          new ApptimizeStoreInvokerBuilder(this).addMethod(messages[6], ApptimizeStore.class.getDeclaredMethod("applyServerState",
              Map.class)).build(runtime.getWorker());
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
      runtime.getErrorReporter().report(ErrorKind.STATE, e);
      return 0;
    }
  }

  /**
   * Start up the store and its channel.
   */
  @Override
  public void start() {
    this.channel.start();
  }

  /**
   * Flush any pending data on the channel.
   */
  @Override
  public void flush() {
    this.runtime.getWorker().checkAccess();
    this.channel.flush();
  }

  /**
   * Push the version of the current state to the change feed.
   */
  @Override
  public void pushState() {
    this.runtime.getWorker().checkAccess();
    changeFeed.push(getLastVersion());
  }

  /**
   * Shutdown the store, after which it can no longer be used.
   */
  public synchronized void close() {
    this.stopped = true;
    this.channel.close();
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
   * @param incoming The deserialized data in statemap format
   */
  protected synchronized void applyState(ResultsV3 incoming) {
    // Bail if we're stopped
    if (stopped) {
      return;
    }

    this.runtime.getWorker().checkAccess();

    if (!(incoming.getVersion() >= 0)) {
      throw new IllegalStateException(messages[14]);
    }

    // De-dupe out-of-order application state
    if (incoming.getVersion() < lastVersion) {
      ApptimizeLog.info(TAG, messages[16]);
      return;
    }

    // De-dupe repeated application state
    if (incoming.getVersion() == lastVersion) {
      ApptimizeLog.debug(TAG, messages[15]);
      return;
    }

    lastVersion = incoming.getVersion();

    List<ActionPlayContainer> keptContainers = new ArrayList<ActionPlayContainer>();
    {
      // ids in the incoming state
      Set<Long> newIds = new HashSet<Long>();
      for (ActionPlayContainer container : incoming.getContainerList()) {
        newIds.add(container.action.getId());
      }

      // keep the local containers that the incoming state does not contain
      boolean newMutation = false;
      for (ActionPlayContainer container : state.getContainerList()) {
        if (newIds.contains(container.action.getId())) {
          newMutation = true;
        } else {
          keptContainers.add(container);
        }
      }

      if (newMutation) {
        if (state.getVersion() != incoming.getVersion()) {
          state = new ResultsV3(state.getContainerMap(), keptContainers, state.getVersion() + 1);
        } else if (!keptContainers.equals(state.getContainerList())) {
          state =
              new ResultsV3(state.getContainerMap(), keptContainers,
                  keptContainers.isEmpty() ? state.getVersion() : state.getVersion() + 1);
        }
      }
    }

    changeFeed.publish(getLastVersion());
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
    changeFeed.invoke(messages[12], getLastVersion(), actionToken);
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
    for (ActionPlayContainer container : state.getContainerMap().values()) {
      ApptimizeLog.verbose(TAG, messages[17] + container.action.getName() + messages[18]);
      container.metrics.addMetric(metricName, value);
    }

    bumpVersion();
    changeFeed.invoke(messages[19], getLastVersion(), metricName, value);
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
    for (ActionPlayContainer container : state.getContainerMap().values()) {
      ApptimizeLog.verbose(TAG, messages[3] + container.action.getName() + messages[5]);
      container.metrics.setMetric(metricName, value);
    }

    bumpVersion();
    changeFeed.invoke(messages[4], getLastVersion(), metricName, value);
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
   * @param containerList containers of the new state, in order (pass in null to keep the existing list)
   */
  protected synchronized void update(Map<Long, ActionPlayContainer> updatedElements, List<ActionPlayContainer> containerList) {

    if (updatedElements == null) {
      updatedElements = state.getContainerMap();
    }

    if (containerList == null) {
      containerList = state.getContainerList();
    }

    if (runtime.getWorker().isCurrentThread()) {
      long version = state.getVersion() + 1;
      this.state = new ResultsV3(updatedElements, containerList, version);

      // Flush
      if (runtime.getWorker().isCurrentThread()) {
        this.channel.flush();
      }
    } else {
      try {
        Map<Object, Object> serializedResults =
            JsonMaps.toMap(new ResultsV3(updatedElements, containerList, -1).serialize());
        applyServerState(serializedResults);
      } catch (JSONException e) {
        ApptimizeLog.debug(TAG, messages[2]);
        runtime.getErrorReporter().report(ErrorKind.STATE, e);
      }
    }
  }

  /**
   * Apply serialized state on the worker; otherwise hand it to the fallback.
   *
   * @param state The serialized state
   */
  private synchronized void applyServerState(Map<Object, Object> state) {
    if (this.runtime.getWorker().isCurrentThread()) {
      try {
        ResultsV3 results = ResultsV3.parse(JsonMaps.toJson(state), this.runtime);
        update(results.getContainerMap(), results.getContainerList());
        return;
      } catch (JSONException e) {
        ApptimizeLog.debug(TAG, messages[0]);
        runtime.getErrorReporter().report(ErrorKind.STATE, e);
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
