/*
 * Lets a layout take nodes and edges out of a graph for a while and put them back. Every removal
 * is appended to one ordered list. A hidden node also keeps the edges removed with it in a
 * per-node map. Restoring a node consumes its entry and, where an edge's other end is still
 * hidden, moves the edge to that end's entry. The full restore walks the list backwards, nodes
 * first and then edges, and then empties both structures; most public methods are other names for
 * hide, unhide or that full restore.
 */
package dalrarel.graph.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.graph.base.Cursor;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;

/**
 * Hides nodes and edges of a graph and puts them back. A hidden node takes its edges with it;
 * restoring the node brings back those of its edges whose other end is in the graph again.
 * Restoring everything puts back all that is still hidden, in the reverse order of hiding.
 */
public class ChildOrder {
    /**
     * The one graph that all hiding and restoring acts on; elements of other graphs are skipped.
     */
    private final Graph graph;
    /** The hidden nodes and edges, in the order they were hidden. */
    private final List hidden = new ArrayList();
    /** For each hidden node, the edges that went with it. */
    private final Map edgesOfNode = new HashMap();

    public ChildOrder(Graph graph) {
        this.graph = graph;
    }

    public Graph getGraph() {
        return graph;
    }

    /** Hides the node with its edges. */
    public void hide(Node v) {
        // A node of another graph is skipped, and nothing is recorded for it.
        if (v.getGraph() != graph) {
            return;
        }
        final EdgeList edges = new EdgeList();
        // The edges are removed one by one before the node and kept in a list, because restore
        // needs them to put the edges back; an edge in another graph is left out.
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            if (ec.edge().getGraph() == graph) {
                edges.add(ec.edge());
                graph.removeEdge(ec.edge());
            }
        }
        graph.removeNode(v);
        // The list is stored under the node, and restore(Node) removes and consumes it.
        edgesOfNode.put(v, edges);
        hidden.add(v);
    }

    /** Hides the edge. */
    public void hide(Edge e) {
        if (e.getGraph() != graph) {
            return;
        }
        graph.removeEdge(e);
        hidden.add(e);
    }

    /** Hides each node or edge of the collection. */
    public void hide(Collection elements) {
        // Iterates over a copy, so the collection may be one that hiding changes; elements that
        // are neither nodes nor edges are skipped.
        for (Iterator it = new ArrayList(elements).iterator(); it.hasNext(); ) {
            hideElement(it.next());
        }
    }

    /** Hides each node or edge of the cursor. */
    public void hide(Cursor elements) {
        // Drains the cursor into a list first, so nothing is removed while the cursor is still
        // walking.
        final List all = new ArrayList();
        for (elements.toFirst(); elements.ok(); elements.next()) {
            all.add(elements.current());
        }
        hide(all);
    }

    /** Puts the node back, with those of its edges whose other end is in the graph. */
    public void restore(Node v) {
        // Only a node on the hidden list is restored, and remove also takes it off that list, so a
        // second call does nothing.
        if (!hidden.remove(v)) {
            return;
        }
        // a node put back in the graph directly still gets its edges back here
        graph.reInsertNode(v);
        final EdgeList edges = (EdgeList) edgesOfNode.remove(v);
        if (edges != null) {
            for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                // Both ends must be in the graph. For example, if a is hidden and then b, the edge
                // a-b goes with a. Restoring a while b is hidden moves the edge to b's list, and
                // restoring b then reinserts it.
                if (e.source().getGraph() == graph && e.target().getGraph() == graph) {
                    graph.reInsertEdge(e);
                } else {
                    // it comes back with its other end
                    final Node other = e.opposite(v);
                    final EdgeList pending = (EdgeList) edgesOfNode.get(other);
                    // The contains check keeps the edge from being listed twice under the same
                    // node.
                    if (pending != null && !pending.contains(e)) {
                        pending.add(e);
                    }
                }
            }
        }
    }

    /** Puts the edge back, if both its ends are in the graph. */
    public void restore(Edge e) {
        // The list entry is removed last, so an edge whose ends are not both back stays recorded
        // and can be restored later.
        if (e.getGraph() == null && e.source().getGraph() == graph && e.target().getGraph() == graph
                && hidden.remove(e)) {
            graph.reInsertEdge(e);
        }
    }

    /**
     * Hides each node or edge of the collection again: the tree layout's reverse-edge path keeps
     * the members of its groups hidden, shows them with {@link #hide(Collection, boolean)} and
     * restores their hidden state with this.
     */
    public void restore(Collection elements) {
        hide(elements);
    }

    /** Puts back each node or edge of the collection. */
    public void unhide(Collection elements) {
        for (Iterator it = new ArrayList(elements).iterator(); it.hasNext(); ) {
            final Object o = it.next();
            if (o instanceof Node) {
                restore((Node) o);
            } else if (o instanceof Edge) {
                restore((Edge) o);
            }
        }
    }

    /** Puts back everything still hidden, the last hidden first. */
    public void restore() {
        // Restores nodes first, newest first, so their edges can find their ends. Each restore
        // removes the entry at i, and Math.min keeps i inside the shortened list.
        for (int i = hidden.size() - 1; i >= 0; i = Math.min(i - 1, hidden.size() - 1)) {
            final Object o = hidden.get(i);
            if (o instanceof Node) {
                restore((Node) o);
            }
        }
        // Only edges remain here, because restore(Node) took every node off the list; an edge
        // whose ends are not both in the graph stays on it.
        for (int i = hidden.size() - 1; i >= 0; i = Math.min(i - 1, hidden.size() - 1)) {
            restore((Edge) hidden.get(i));
        }
        // Edges that could not be reinserted are dropped here, together with the per-node edge
        // lists.
        hidden.clear();
        edgesOfNode.clear();
    }

    /**
     * unhideAll, clear, dispose, finish, reset, suspend and apply() all run this same full
     * restore.
     */
    public void unhideAll() {
        restore();
    }

    public void clear() {
        restore();
    }

    public void dispose() {
        restore();
    }

    public void finish() {
        restore();
    }

    /** Whether nothing is hidden. */
    public boolean isEmpty() {
        return hidden.isEmpty();
    }

    private void hideElement(Object o) {
        if (o instanceof Node) {
            hide((Node) o);
        } else if (o instanceof Edge) {
            hide((Edge) o);
        }
    }

    /** Puts back everything still hidden. */
    public void reset() {
        restore();
    }

    /**
     * Hides the given nodes (one node or a collection of them); with only set, hides every other
     * node of the graph instead.
     */
    public void layout(Object nodes, boolean only) {
        // A single object is wrapped so that both forms take the same path.
        final Collection given = nodes instanceof Collection ? (Collection) nodes : Collections.singleton(nodes);
        if (!only) {
            hide(given);
            return;
        }
        final Set kept = new HashSet(given);
        final List others = new ArrayList();
        // The other nodes are collected first and hidden afterwards, so the graph does not change
        // under the node cursor.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!kept.contains(nc.node())) {
                others.add(nc.node());
            }
        }
        hide(others);
    }

    /** Hides every edge of the graph. */
    public void start() {
        // The cursor form drains the graph's edges into a list before removing any of them.
        hide(graph.edges());
    }

    public void startGroup(Collection elements) {
        unhide(elements);
    }

    /**
     * record, save, begin, addNode, addNodes, addFixed, setNodes, setOrder, setRoots, remove and
     * release all hide; startGroup, apply(Collection) and removeEdges all unhide.
     */
    public void record(Collection elements) {
        hide(elements);
    }

    public void record(Cursor elements) {
        hide(elements);
    }

    public void recordEdge(Edge e) {
        hide(e);
    }

    public void save(Collection elements) {
        hide(elements);
    }

    public void save(Cursor elements) {
        hide(elements);
    }

    public void apply(Collection elements) {
        unhide(elements);
    }

    public void suspend() {
        restore();
    }

    public void begin(Cursor elements) {
        hide(elements);
    }

    /** Puts the node back with its edges; the flag is not read. */
    public void pin(Node v, boolean withEdges) {
        restore(v);
    }

    public void release(Node v) {
        hide(v);
    }

    /** Hides the root nodes with their edges. */
    public void setRoots(Collection roots) {
        hide(roots);
    }

    /** The hidden edges, those that went with hidden nodes included. */
    public EdgeCursor cursor() {
        final EdgeList edges = new EdgeList();
        // A new list is built on each call. Edges hidden with a node appear at that node's place
        // in the hiding order, even though they were never hidden one by one.
        for (Iterator it = hidden.iterator(); it.hasNext(); ) {
            final Object o = it.next();
            if (o instanceof Edge) {
                edges.add(o);
            } else if (edgesOfNode.containsKey(o)) {
                edges.addAll((EdgeList) edgesOfNode.get(o));
            }
        }
        return edges.edges();
    }

    public void include(Edge e) {
        hide(e);
    }

    public void exclude(Edge e) {
        restore(e);
    }

    public void addNode(Node v) {
        hide(v);
    }

    public void addNodes(Collection nodes) {
        hide(nodes);
    }

    /** Hides the nodes, or with the flag puts them back. */
    public void addNodes(Collection nodes, boolean restore) {
        if (restore) {
            unhide(nodes);
        } else {
            hide(nodes);
        }
    }

    public void addEdges(Collection edges) {
        hide(edges);
    }

    public void removeEdges(Collection edges) {
        unhide(edges);
    }

    /** The hidden nodes, in the order they were hidden. */
    public dalrarel.graph.base.NodeList getNodes() {
        final dalrarel.graph.base.NodeList nodes = new dalrarel.graph.base.NodeList();
        for (Iterator it = hidden.iterator(); it.hasNext(); ) {
            final Object o = it.next();
            if (o instanceof Node) {
                nodes.add(o);
            }
        }
        return nodes;
    }

    /** Puts back the hidden nodes, with their edges. */
    public void clearNodes() {
        // getNodes returns a fresh list, so restoring nodes does not disturb the iteration over
        // it.
        unhide(getNodes());
    }

    /** Hides the nodes with their edges. */
    public void addFixed(Collection nodes) {
        hide(nodes);
    }

    public void setNodes(Collection nodes) {
        hide(nodes);
    }

    public void apply() {
        restore();
    }

    /** Hides the node; with undo set, puts it back instead. */
    public void hideNode(Node v, boolean undo) {
        if (undo) {
            restore(v);
        } else {
            hide(v);
        }
    }

    /** Hides each node or edge of the collection; with undo set, puts them back instead. */
    public void hide(Collection elements, boolean undo) {
        if (undo) {
            unhide(elements);
        } else {
            hide(elements);
        }
    }

    public void remove(Node v) {
        hide(v);
    }

    public void setOrder(Collection nodes) {
        hide(nodes);
    }

    /** The hidden nodes. */
    public NodeCursor nodes() {
        final dalrarel.graph.base.NodeList nodes = new dalrarel.graph.base.NodeList();
        for (Iterator it = hidden.iterator(); it.hasNext(); ) {
            final Object o = it.next();
            if (o instanceof Node) {
                nodes.add(o);
            }
        }
        return nodes.nodes();
    }

    /** The hidden edges: see {@link #cursor()}. */
    public EdgeCursor edges() {
        return cursor();
    }
}
