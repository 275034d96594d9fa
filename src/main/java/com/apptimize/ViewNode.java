/*
 * Tracks one live view as a node in a tree that mirrors the view hierarchy. It matches the rule
 * set from its source node against this view's path step and applies the result. Each non-empty
 * update replaces the state and updates the children. It then runs the items' actions, merges
 * policy values into valueMap, writes them to the view and attaches a layout listener. Child nodes
 * are rebuilt from the view's trackable children, and toJson describes the view, its values and
 * its children recursively. The updating flag and pendingKeys keep writes made by this node from
 * re-entering the change callback.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements TrackedNode {

    /**
     * Constant strings used as log text, JSON keys and event names, looked up by index; filled
     * once when the class loads.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[26];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        strings[21] = decode("");
        strings[22] = decode("");
        strings[23] = decode("");
        strings[24] = decode("");
        strings[25] = decode("");
        STRINGS = strings;
    }

    static final String TAG = ViewNode.class.getSimpleName();

    /**
     * Weak so a node never keeps its view alive; the methods that read it treat a cleared
     * reference as a no-op or an empty result.
     */
    private final WeakReference<View> viewRef;
    private final ActivityTaskRunner taskRunner;
    private final ViewMonitorFactory factory;
    /**
     * The rule set applied last; it starts empty and is replaced only in applyState.
     */
    RuleSet state;
    /**
     * Values to write into the view, keyed by property; this class only adds or overwrites
     * entries, so a property keeps its last policy value across later updates.
     */
    Map<EditableProperty<?,?,?>,Object> valueMap;
    private Node source;
    private Integer position;
    /**
     * Once lock has run, setSource keeps the old source and position, and collectPending skips
     * this subtree unless forced.
     */
    private boolean locked = false;
    /**
     * Score taken from the newest rule set at the end of applyState.
     */
    private Integer firstScore = null;
    /**
     * Event handlers from the current rule set, scanned by onAppear and onDisappear.
     */
    private List<Entry> handlers = new ArrayList<>();
    private List<TrackedNode> childNodes;
    final Registry registry;
    private final ActionPerformer actionPerformer;
    // Set while values are being written back, so that resulting change callbacks are ignored.
    boolean updating = false;

    /**
     * Properties whose change callback is being handled right now; a second callback for the same
     * key during that handling is dropped.
     */
    private Set<EditableProperty<?,?,?>> pendingKeys = new HashSet<>();

    /**
     * All collaborators come from the factory; the state starts empty and there are no children
     * until refresh or rebuild builds them.
     */
    public ViewNode(final View view, Node source, Integer position, ViewMonitorFactory factory) {
        this.viewRef = new WeakReference<>(view);
        this.source = source;
        this.position = position;
        this.valueMap = new HashMap<>();
        this.factory = factory;
        this.registry = factory.getRegistry();
        this.taskRunner = factory.getTaskRunner();
        this.actionPerformer = factory.getActionPerformer();
        this.childNodes = new ArrayList<>();
        this.state = RuleSet.empty();
    }

    // Unmasks a string constant with the rotating five-value XOR key.
    private static String decode(String masked) {
        // Returns early because the do-while would otherwise read chars[0] of an empty array.
        if (masked.isEmpty()) return masked;
        char[] chars = masked.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Updates this node's own state first, then replaces the children with new nodes; unlike
     * rebuild, the old children get no final write.
     */
    @Override
    public void refresh() {
        update();
        childNodes = buildChildren();
    }

    /**
     * The update runs even when locked, so a locked node still recomputes against its unchanged
     * source.
     */
    @Override
    public void setSource(Node source, Integer position) {
        if (!locked) {
            this.source = source;
            this.position = position;
        }

        update();
    }

    @Override
    public void lock() {
        this.locked = true;
    }

    /**
     * Matches the source's rule set against this view's path step and a ViewInfo over the current
     * values; a cleared view yields the empty set.
     */
    private RuleSet computeState() {
        View view = viewRef.get();
        if (view == null) {
            return RuleSet.empty();
        }
        return source.getState().match(createBinding(view), new ViewInfo(registry, view, valueMap));
    }

    @Override
    public void update() {
        applyState(computeState());
    }

    /**
     * The order matters: children update only after the state is replaced, then actions run,
     * handlers are swapped, policies merge into valueMap before applyAll writes them, and finally
     * a layout listener is attached.
     */
    private void applyState(RuleSet newState) {
        // When nothing matched before and nothing matches now, all logging, writing and listener
        // work is skipped.
        if (state.isEmpty() && newState.isEmpty()) {
            return;
        }

        // Runs before the assignment, so the size logged is that of the previous state's items.
        FileLogger.logValue(STRINGS[7] + position + STRINGS[6] +
                this.state.collectItems().size(), viewRef.get());

        this.state = newState;

        // Children match against this node's state through source.getState in their own
        // computeState, so they must update after the assignment.
        for (TrackedNode node : childNodes) {
            node.update();
        }

        for (Resource resource : this.state.collectItems()) {
            FileLogger.logValue(STRINGS[8], resource);
            actionPerformer.perform(resource.getAction());
        }

        this.handlers = state.getHandlers();

        View view = viewRef.get();
        for (Param policy : this.state.getPolicies()) {
            // A policy naming a property the registry cannot find for this view is skipped, and
            // every policy is skipped once the view has been cleared.
            EditableProperty<?,?,?> field = view == null ? null : registry.findField(view, policy.name);
            if (field != null) {
                valueMap.put(field, policy.value);
            }
        }
        applyAll();

        // Reached on every non-empty update, so a new listener is added each time.
        attachListener();
        this.firstScore = newState.firstScore();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildDescription();
    }

    /**
     * Only a ViewGroup has children; each trackable child gets a node with this node as its source
     * and its child index as its position, so the third child gets position 2.
     */
    protected List<TrackedNode> buildChildren() {
        List<TrackedNode> children = new ArrayList<>();

        View view = viewRef.get();
        if (view == null) {
            return children;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0, len = vg.getChildCount(); i < len; i++) {
                if (factory.isTrackable(vg.getChildAt(i))) {
                    children.add(factory.track(vg.getChildAt(i), this, Integer.valueOf(i)));
                }
            }
        }

        return children;
    }

    /**
     * New children are built and indexed recursively first; collectPending then writes values
     * again only on old nodes that are absent from the new tree.
     */
    @Override
    public void rebuild() {
        List<TrackedNode> oldChildren = this.childNodes;
        this.childNodes = buildChildren();

        Set<Node> nodes = new HashSet<>();
        collectChildren(nodes);

        for (TrackedNode node : oldChildren) {
            node.collectPending(false, nodes);
        }
    }

    @Override
    public void collectChildren(Set<Node> index) {
        // Walks depth-first; the set takes no duplicate nodes.
        for (TrackedNode current : childNodes) {
            index.add(current);
            current.collectChildren(index);
        }
    }


    private JSONObject buildDescription() throws JSONException {
        taskRunner.checkState();

        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        // Each entry in values gets an extra field holding the value this node will write, before
        // the entries are attached to the result.
        JSONObject result = describeView(view);
        JSONArray values = registry.describeValues(view);

        applyExpectedValues(view, values);
        // An empty values array is only logged; the description is still returned.
        if (values.length() == 0) {
            ApptimizeLog.log(TAG, STRINGS[23] + view.getClass().getName());
        }

        JSONArray children = new JSONArray();
        // Each child's description is built recursively through its own toJson.
        for (Node current : childNodes) {
            children.put(current.toJson());
        }
        result.put(STRINGS[22], children);
        result.put(STRINGS[21], values);
        return result;
    }

    private void applyExpectedValues(View view, JSONArray values) throws JSONException {
        for (int i = 0, len = values.length(); i < len; i++) {
            JSONObject item = values.getJSONObject(i);
            EditableProperty<?,?,?> key = registry.findField(view, item.getString(STRINGS[2]));

            Object expected;
            // Falls back to the value the item itself reports when this node stores nothing for
            // the property.
            if (!valueMap.containsKey(key)) {
                expected = item.get(STRINGS[1]);
            } else {
                expected = valueMap.get(key);
            }

            item.put(STRINGS[0], expected);
        }
    }

    @Override
    public RuleSet getState() {
        return state;
    }

    /**
     * Appends this view's step to the list returned by the source, so the path runs from the root
     * down to this view; the source's list is modified in place.
     */
    @Override
    public List<ViewPathStep> getBindings() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }

        List<ViewPathStep> bindings = source.getBindings();
        bindings.add(createBinding(view));
        return bindings;
    }

    protected ViewPathStep createBinding(View view) {
        // The step is keyed by the view's class and this node's position, so siblings of the same
        // class differ only by position.
        return ComponentCache.getComponent(view.getClass(), STRINGS[9], position);
    }

    private JSONObject describeView(View view) throws JSONException {
        // Left and top include the offset from ObjectFlags, while width and height are used as the
        // view reports them.
        Point offset = ObjectFlags.offsetOf(view);

        JSONObject result = new JSONObject();
        result.put(STRINGS[19], view.getLeft() + offset.x);
        result.put(STRINGS[18], view.getClass().getName());
        result.put(STRINGS[17], ViewPathStep.describe(getBindings()));
        result.put(STRINGS[15], getEvents(view));
        result.put(STRINGS[13], createInfo(view));
        result.put(STRINGS[12], view.getWidth());
        result.put(STRINGS[20], view.getTop() + offset.y);
        result.put(STRINGS[14], view.getHeight());
        result.put(STRINGS[11], ObjectFlags.describe(view));
        // The tree description is added only for a ViewGroup on API 18 (JELLY_BEAN_MR2) or later.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result.put(STRINGS[16], ViewTree.describe((ViewGroup) view));
        }
        return result;
    }

    private JSONObject createInfo(View view) {
        return new ViewJson(this, view);
    }

    /**
     * A clickable view reports one event name and any other view reports none; AdapterViewNode
     * replaces this with its own constant.
     */
    protected JSONArray getEvents(View view) {
        JSONArray events = new JSONArray();
        if (view.isClickable()) {
            events.put(STRINGS[10]);
        }
        return events;
    }

    /**
     * A node already in index skips only its own write and still visits its children. Children are
     * always visited with force off, so a locked descendant stays untouched even when an ancestor
     * is forced.
     */
    @Override
    public void collectPending(boolean force, Set<Node> index) {
        if (!locked || force) {
            if (!index.contains(this)) {
                applyAll();
            }

            for (Node node : childNodes) {
                node.collectPending(false, index);
            }
        }
    }

    /**
     * Writes every stored value, with nothing excluded.
     */
    private void applyAll() {
        applyValues(Collections.<EditableProperty>emptySet());
    }

    /**
     * Writes each stored value not in exclude, but only when it differs from what the view
     * reports. The updating flag is saved, set and then restored, so a nested call leaves the
     * outer setting in place.
     */
    private void applyValues(Collection<EditableProperty> exclude) {
        try {
            taskRunner.checkThread();
            View view = this.viewRef.get();
            if (view == null) {
                return;
            }

            boolean wasUpdating = this.updating;
            this.updating = true;
            try {
                if (valueMap.isEmpty()) {
                    return;
                }

                for (Map.Entry<EditableProperty<?,?,?>, Object> pair : valueMap.entrySet()) {
                    EditableProperty field = pair.getKey();
                    if (exclude.contains(field)) {
                        continue;
                    }


                    // Starts true, so a read that throws still leads to a write.
                    boolean changed = true;
                    try {
                        Object currentValue = field.getValue(view);
                        changed = !JsonMaps.valuesEqual(currentValue, pair.getValue());
                    } catch (ApptimizeException err) {
                        ApptimizeLog.logException(TAG, STRINGS[4] + field.getName(), err);
                    } catch (JSONException err) {
                        ApptimizeLog.logException(TAG, STRINGS[5] + field.getName(), err);
                    }

                    if (changed) {
                        field.setValue(view, pair.getValue());
                    }
                }
            } finally {
                this.updating = wasUpdating;
            }
        } catch (Throwable thrown) {
            // Rethrows any throwable unchanged, so callers need no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked under erasure, so a checked exception passes through
        // undeclared; the return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Must run on the main thread. It does nothing when no value is stored or the view is gone;
     * otherwise it posts a task to do the write later.
     */
    private void applyValue(EditableProperty key) {
        if (!ApptimizeSupport.isMainThread()) {
            throw new IllegalStateException(STRINGS[24]);
        }

        if (!valueMap.containsKey(key)) {
            return;
        }

        View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        this.taskRunner.post(new ApplyValueTask(this, key, view));
    }

    private void attachListener() {
        View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        taskRunner.addLayoutListener(view, new LayoutListener(this, view));
    }

    @Override
    public void onValueChanged(EditableProperty key, Method setter) {
        // Callbacks caused by applyValues, or repeated ones for a key already being handled, are
        // dropped so a write-back cannot loop.
        if (updating || this.pendingKeys.contains(key)) {
            return;
        }

        try {
            // The key is added before the work and removed in finally, so an exception cannot
            // leave it blocked.
            this.pendingKeys.add(key);

            if (BuildFlags.trackSetters) {
                SetterCallCounter.recordSetter(key, setter);
            }

            // The write is only posted, while update recomputes the rules at once with the current
            // values.
            applyValue(key);
            update();
        } finally {
            this.pendingKeys.remove(key);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onAppear() {
        // Runs the action of each handler whose event matches the appear name; other handlers are
        // ignored.
        for (Entry entry : handlers) {
            if (entry.getEvent().equals(STRINGS[3])) {
                this.actionPerformer.perform(entry.getAction());
            }
        }
    }

    @Override
    public void onDisappear() {
        // Same as onAppear, but matches the disappear event name.
        for (Entry entry : handlers) {
            if (entry.getEvent().equals(STRINGS[25])) {
                this.actionPerformer.perform(entry.getAction());
            }
        }
    }
}
