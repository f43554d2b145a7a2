/*
 * Keeps per-item state beside the graph: realizers in node and edge maps, created on first use, a
 * selection set that can hold any object, and two listener lists. Selection and realizer changes
 * each notify their own listeners, iterating over a copy of the list. getLayout returns the
 * realizer itself, so whatever a layouter writes into a layout lands directly in the view's
 * realizers.
 */
package dalrarel.selection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeLayoutImpl;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.NodeLayoutImpl;
import dalrarel.layout.selection.View;

/**
 * A layout graph that a user works on: each node and edge has a realizer, which is also its
 * layout, and nodes, edges, bends, ports and labels can be selected. Selection listeners hear each
 * item whose state changes; realizer listeners hear label texts and replaced realizers. It is its
 * own (and only) view.
 */
public class Graph2DView extends GraphBase implements View {
    /**
     * Holds any object; nothing checks that an item belongs to this graph.
     */
    private final Set selection = new HashSet();
    private final NodeMap nodeRealizers = DataProviderFactory.createNodeMap();
    private final EdgeMap edgeRealizers = DataProviderFactory.createEdgeMap();
    private final List selectionListeners = new ArrayList();
    private final List realizerListeners = new ArrayList();

    public Graph2DView() {
    }

    public NodeLayout getLayout(Node n) {
        return getRealizer(n);
    }

    public EdgeLayout getLayout(Edge e) {
        return getRealizer(e);
    }

    /** The realizer of the node; a plain one is made the first time. */
    public NodeRealizer getRealizer(Node n) {
        // A null from the map means no realizer yet. The new one is stored, so repeated calls
        // return the same realizer, and the node is not checked against the graph.
        NodeRealizer r = (NodeRealizer) nodeRealizers.get(n);
        if (r == null) {
            r = new NodeRealizer();
            // The back reference lets the realizer's label find its node and, through it, the
            // view.
            r.node = n;
            nodeRealizers.set(n, r);
        }
        return r;
    }

    public EdgeRealizer getRealizer(Edge e) {
        EdgeRealizer r = (EdgeRealizer) edgeRealizers.get(e);
        if (r == null) {
            r = new EdgeRealizer();
            edgeRealizers.set(e, r);
        }
        return r;
    }

    /**
     * Gives the node another realizer. The realizer listeners hear it ("realizer") if the node is
     * in this view.
     */
    public void setRealizer(Node n, NodeRealizer r) {
        // Read before the set, so the event carries the replaced realizer, or null if the node had
        // none yet.
        final Object old = nodeRealizers.get(n);
        // Ties the realizer to this node; a realizer given to two nodes ends up pointing at the
        // later one.
        r.node = n;
        nodeRealizers.set(n, r);
        // A node outside this graph still gets the realizer, but no event is sent.
        if (contains(n)) {
            fireRealizerChange(new RealizerChangeEvent(this, n, "realizer", old, r));
        }
    }

    /** Whether the node, edge, bend, port or label is selected. */
    public boolean isSelected(Object item) {
        return selection.contains(item);
    }

    /** Selects or deselects the item; a change is told to the selection listeners. */
    public void setSelected(Object item, boolean selected) {
        // Set.add and Set.remove report whether anything changed, so selecting a selected item or
        // deselecting an unselected one sends no event.
        if (selected ? selection.add(item) : selection.remove(item)) {
            final Graph2DSelectionEvent event = new Graph2DSelectionEvent(this, item);
            // Iterates a copy, so a listener may add or remove listeners while it is being told.
            for (Object l : new ArrayList(selectionListeners)) {
                ((Graph2DSelectionListener) l).onGraph2DSelectionEvent(event);
            }
        }
    }

    /** The selected edges, as they are now. */
    public EdgeCursor selectedEdges() {
        // Builds a copy in edge order, so later selection changes do not affect the returned
        // cursor. Selected objects that are not edges of this graph are skipped.
        final EdgeList selected = new EdgeList();
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            if (isSelected(ec.edge())) {
                selected.add(ec.edge());
            }
        }
        return selected.edges();
    }

    /** Repaints the views that show this graph; this plain graph is shown in none. */
    public void updateViews() {
    }

    public void addGraph2DSelectionListener(Graph2DSelectionListener l) {
        selectionListeners.add(l);
    }

    public void removeGraph2DSelectionListener(Graph2DSelectionListener l) {
        selectionListeners.remove(l);
    }

    public void addRealizerChangeListener(RealizerChangeListener l) {
        realizerListeners.add(l);
    }

    /**
     * Package-private so that NodeLabel can report text changes through the view.
     */
    void fireRealizerChange(RealizerChangeEvent event) {
        for (Object l : new ArrayList(realizerListeners)) {
            ((RealizerChangeListener) l).onRealizerChange(event);
        }
    }

    public View getCurrentView() {
        return this;
    }

    /**
     * Hands a copy of every node's and edge's realizer to the realizer listeners ("backup", the
     * copy as old value), so that they can undo what follows.
     */
    public void backupRealizers() {
        // getRealizer creates any missing realizer, so after a backup every node and edge has one.
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            final NodeRealizer r = getRealizer(nc.node());
            // The NodeLayoutImpl copy is the old value and the live realizer the new value; a
            // listener that keeps the old value still has the geometry from before the change.
            fireRealizerChange(new RealizerChangeEvent(this, nc.node(), "backup", new NodeLayoutImpl(r), r));
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            final EdgeRealizer r = getRealizer(ec.edge());
            fireRealizerChange(new RealizerChangeEvent(this, ec.edge(), "backup", new EdgeLayoutImpl(r), r));
        }
    }
}
