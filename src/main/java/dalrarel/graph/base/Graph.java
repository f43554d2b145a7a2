/*
 * Keeps nodes and edges in intrusive doubly linked chains. Each Node and Edge carries its own prev
 * and next links, the graph holds only the ends and counts, and every edge is also linked into its
 * source's out-list and its target's in-list. Indices are kept equal to positions, so a removal
 * renumbers the elements after it and a move renumbers the whole node chain. Every change goes
 * through fireGraphEvent, which hands one GraphEvent to each listener in turn. An element's graph
 * field tells whether it is held: null means it was removed and can be reinserted.
 */
package dalrarel.graph.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.util.DataProviderFactory;

/**
 * A directed graph. Nodes and edges are kept in sequences whose positions are their indices.
 * Removed nodes and edges keep their data and can be put back with reInsertNode and
 * reInsertEdge. Data providers are registered under keys; graph listeners hear every change.
 */
public class Graph implements SourceGraph {
    /** Read only by checks that nothing triggers; nothing sets it. */
    public static int counter;

    /**
     * Ends of the node chain; both are null when the graph has no nodes.
     */
    private Node firstNode;
    private Node lastNode;
    private int nodeCount;
    private Edge firstEdge;
    private Edge lastEdge;
    private int edgeCount;
    /**
     * Insertion-ordered, so getDataProviderKeys lists keys in the order they were first
     * registered; replacing a provider keeps its key's place.
     */
    private final Map dataProviders = new LinkedHashMap();
    /**
     * Listeners are called in the order they were added; a listener added twice hears each event
     * twice.
     */
    private final List listeners = new ArrayList();

    public Graph() {
    }

    /** Creates a node at the end of the node sequence. */
    public Node createNode() {
        final Node v = new Node(this);
        // The node is linked and counted before the event fires, so listeners already see it last,
        // with index nodeCount - 1.
        appendNode(v);
        fireGraphEvent(GraphEvent.NODE_CREATION, v);
        return v;
    }

    /** Creates an edge at the end of the edge sequence and of its ends' edge lists. */
    public Edge createEdge(Node source, Node target) {
        final Edge e = new Edge(this, source, target);
        appendEdge(e);
        fireGraphEvent(GraphEvent.EDGE_CREATION, e);
        return e;
    }

    /** Removes the node with all its edges; both can be put back. */
    public void removeNode(Node v) {
        if (v.graph != this) {
            return;
        }
        // Fired while the node still has its edges, so listeners can inspect them; each edge
        // removal below fires its own pre and post events before POST_NODE_REMOVAL.
        fireGraphEvent(GraphEvent.PRE_NODE_REMOVAL, v);
        // v.edges() is a copy taken up front, so removing edges does not disturb the walk; a
        // self-loop appears twice, but the second removeEdge returns at once because that edge's
        // graph is already null.
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            removeEdge(ec.edge());
        }
        removeNodeLink(v);
        // Restores index equal to position: with nodes #0, #1 and #2, removing #1 turns the old #2
        // into #1.
        for (Node w = v.next; w != null; w = w.next) {
            w.index--;
        }
        nodeCount--;
        v.graph = null;
        fireGraphEvent(GraphEvent.POST_NODE_REMOVAL, v);
    }

    /** Removes the edge; it can be put back. */
    public void removeEdge(Edge e) {
        if (e.graph != this) {
            return;
        }
        fireGraphEvent(GraphEvent.PRE_EDGE_REMOVAL, e);
        // The edge leaves its ends' lists first and then the graph sequence; e.prev and e.next are
        // left as they were.
        unlinkEdge(e);
        if (e.prev == null) {
            firstEdge = e.next;
        } else {
            e.prev.next = e.next;
        }
        if (e.next == null) {
            lastEdge = e.prev;
        } else {
            e.next.prev = e.prev;
        }
        // Walks every later edge, so removing an early edge costs time linear in the edge count.
        for (Edge f = e.next; f != null; f = f.next) {
            f.index--;
        }
        edgeCount--;
        e.graph = null;
        fireGraphEvent(GraphEvent.POST_EDGE_REMOVAL, e);
    }

    /** Puts a removed node back at the end of the node sequence, without its edges. */
    public void reInsertNode(Node v) {
        if (v.graph != null) {
            return;
        }
        v.graph = this;
        // The node's edges stayed removed, so its old edge links and degrees are dropped; its
        // edges go back with reInsertEdge afterwards.
        v.firstOut = v.lastOut = v.firstIn = v.lastIn = null;
        v.inDegree = v.outDegree = 0;
        appendNode(v);
        fireGraphEvent(GraphEvent.NODE_REINSERTION, v);
    }

    /** Puts a removed edge back; both its ends must be in this graph. */
    public void reInsertEdge(Edge e) {
        if (e.graph != null) {
            return;
        }
        // Nodes must therefore go back before their edges: reinserting a node and then its edges
        // works, and the other order throws.
        if (e.source.graph != this || e.target.graph != this) {
            throw new GraphException("Cannot reinsert an edge whose ends are not in the graph");
        }
        e.graph = this;
        // The edge lands at the end of the graph sequence and of its ends' lists, so its old
        // positions are not restored.
        appendEdge(e);
        fireGraphEvent(GraphEvent.EDGE_REINSERTION, e);
    }

    /** Same as {@link #removeNode(Node)}. */
    public void hide(Node v) {
        removeNode(v);
    }

    /** Same as {@link #removeEdge(Edge)}. */
    public void hide(Edge e) {
        removeEdge(e);
    }

    /** Same as {@link #reInsertNode(Node)}. */
    public void unhide(Node v) {
        reInsertNode(v);
    }

    /** Same as {@link #reInsertEdge(Edge)}. */
    public void unhide(Edge e) {
        reInsertEdge(e);
    }

    /** Reconnects the edge to new ends; it goes to the end of their edge lists. */
    public void changeEdge(Edge e, Node newSource, Node newTarget) {
        fireGraphEvent(GraphEvent.PRE_EDGE_CHANGE, e);
        // Unlinking has to come before the ends change, because unlinkEdge uses e.source and
        // e.target to find the lists the edge sits in.
        unlinkEdge(e);
        e.source = newSource;
        e.target = newTarget;
        linkEdge(e);
        fireGraphEvent(GraphEvent.POST_EDGE_CHANGE, e);
    }

    /** Swaps the ends of the edge. */
    public void reverseEdge(Edge e) {
        // A self-loop keeps its ends but still moves to the end of its node's out- and in-lists.
        changeEdge(e, e.target, e.source);
    }

    /** Reverses each edge of the list. */
    public void reverseEdges(EdgeList edges) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            reverseEdge(ec.edge());
        }
    }

    public boolean contains(Node v) {
        return v != null && v.graph == this;
    }

    public boolean contains(Edge e) {
        return e != null && e.graph == this;
    }

    /** Whether an edge runs from the source to the target. */
    public boolean containsEdge(Node source, Node target) {
        // Only the source's out-edges are searched, so an edge from target to source does not
        // count.
        return source.getEdgeTo(target) != null;
    }

    public int nodeCount() {
        return nodeCount;
    }

    public int edgeCount() {
        return edgeCount;
    }

    public int N() {
        return nodeCount();
    }

    public int E() {
        return edgeCount();
    }

    public boolean isEmpty() {
        return nodeCount == 0;
    }

    public Node firstNode() {
        return firstNode;
    }

    public Node lastNode() {
        return lastNode;
    }

    public Edge firstEdge() {
        return firstEdge;
    }

    public Edge lastEdge() {
        return lastEdge;
    }

    public NodeCursor nodes() {
        // The suppliers read the chain ends each time the cursor is reset, but the size is the
        // count at the time of this call.
        return new ChainCursor.Nodes(() -> firstNode, () -> lastNode, v -> ((Node) v).next,
                v -> ((Node) v).prev, nodeCount);
    }

    public EdgeCursor edges() {
        return new ChainCursor.Edges(() -> firstEdge, () -> lastEdge, e -> ((Edge) e).next,
                e -> ((Edge) e).prev, edgeCount);
    }

    public Node[] getNodeArray() {
        // Relies on indices matching positions, since each node goes into the slot of its index.
        final Node[] result = new Node[nodeCount];
        for (Node v = firstNode; v != null; v = v.next) {
            result[v.index] = v;
        }
        return result;
    }

    public Edge[] getEdgeArray() {
        final Edge[] result = new Edge[edgeCount];
        for (Edge e = firstEdge; e != null; e = e.next) {
            result[e.index] = e;
        }
        return result;
    }

    /** Moves the node to the front of the node sequence. */
    public void moveToFirst(Node v) {
        removeNodeLink(v);
        v.next = firstNode;
        v.prev = null;
        // If v was the only node, removeNodeLink left both ends null, so v also becomes lastNode.
        if (firstNode != null) {
            firstNode.prev = v;
        } else {
            lastNode = v;
        }
        firstNode = v;
        // Every index can shift: with #0, #1 and #2, moving #2 to the front gives it #0 and gives
        // the others #1 and #2.
        reindexNodes();
    }

    /** Moves the node to the end of the node sequence. */
    public void moveToLast(Node v) {
        removeNodeLink(v);
        nodeCount++;
        appendNodeLink(v);
        nodeCount--;
        // reindexNodes renumbers every node, so moving #0 of three nodes to the end makes it #2
        // and the others #0 and #1.
        reindexNodes();
    }

    /** Removes every node and edge. */
    public void clear() {
        // Always removes the last node, so no later node needs its index lowered; the loop reads
        // lastNode again after each removal, and each node fires its own removal events.
        for (Node v = lastNode; v != null; v = lastNode) {
            removeNode(v);
        }
    }

    public NodeMap createNodeMap() {
        return DataProviderFactory.createNodeMap();
    }

    public EdgeMap createEdgeMap() {
        return DataProviderFactory.createEdgeMap();
    }

    /** Releases a map made by createNodeMap; the map holds nothing afterwards. */
    public void disposeNodeMap(NodeMap map) {
        if (map instanceof Map) {
            ((Map) map).clear();
        }
    }

    /** Releases a map made by createEdgeMap; the map holds nothing afterwards. */
    public void disposeEdgeMap(EdgeMap map) {
        if (map instanceof Map) {
            ((Map) map).clear();
        }
    }

    /** Registers the provider under the key, replacing the one there. */
    public void addDataProvider(Object key, DataProvider provider) {
        dataProviders.put(key, provider);
    }

    public DataProvider getDataProvider(Object key) {
        return (DataProvider) dataProviders.get(key);
    }

    public void removeDataProvider(Object key) {
        dataProviders.remove(key);
    }

    public Object[] getDataProviderKeys() {
        return dataProviders.keySet().toArray();
    }

    public Iterator nodeObjects() {
        return new NodeList(nodes()).iterator();
    }

    public Iterator edgeObjects() {
        return new EdgeList(edges()).iterator();
    }

    public Object getSource(Object edge) {
        return ((Edge) edge).source();
    }

    public Object getTarget(Object edge) {
        return ((Edge) edge).target();
    }

    public void addGraphListener(GraphListener listener) {
        listeners.add(listener);
    }

    public void removeGraphListener(GraphListener listener) {
        listeners.remove(listener);
    }

    /** Opens a block of events; blocks may nest. */
    public void firePreEvent() {
        fireGraphEvent(GraphEvent.PRE_EVENT, null);
    }

    /** Closes a block of events. */
    public void firePostEvent() {
        fireGraphEvent(GraphEvent.POST_EVENT, null);
    }

    protected void fireGraphEvent(int type, Object data) {
        // With no listeners, no event object is made at all.
        if (listeners.isEmpty()) {
            return;
        }
        final GraphEvent event = new GraphEvent(this, type, data);
        // Iterates over a copy, so a listener may add or remove listeners while an event is being
        // delivered; those changes take effect from the next event.
        for (Object listener : new ArrayList(listeners)) {
            ((GraphListener) listener).onGraphEvent(event);
        }
    }

    private void appendNode(Node v) {
        // The count goes up first so that appendNodeLink, which sets index to nodeCount - 1, gives
        // the new last position.
        nodeCount++;
        appendNodeLink(v);
    }

    private void appendNodeLink(Node v) {
        v.prev = lastNode;
        v.next = null;
        if (lastNode == null) {
            firstNode = v;
        } else {
            lastNode.next = v;
        }
        lastNode = v;
        v.index = nodeCount - 1;
    }

    private void removeNodeLink(Node v) {
        // Leaves v's own prev and next untouched and changes neither nodeCount nor any index; the
        // callers fix those.
        if (v.prev == null) {
            firstNode = v.next;
        } else {
            v.prev.next = v.next;
        }
        if (v.next == null) {
            lastNode = v.prev;
        } else {
            v.next.prev = v.prev;
        }
    }

    private void reindexNodes() {
        int i = 0;
        for (Node v = firstNode; v != null; v = v.next) {
            v.index = i++;
        }
    }

    private void appendEdge(Edge e) {
        e.prev = lastEdge;
        e.next = null;
        if (lastEdge == null) {
            firstEdge = e;
        } else {
            lastEdge.next = e;
        }
        lastEdge = e;
        // Takes the old count as the index: with 3 edges, the new one gets index 3 and the count
        // becomes 4.
        e.index = edgeCount++;
        linkEdge(e);
    }

    /** Appends the edge to its source's out-edges and its target's in-edges. */
    private void linkEdge(Edge e) {
        // For a self-loop, s and t are the same node, which gains one out-degree and one
        // in-degree, so its degree rises by 2.
        final Node s = e.source;
        e.nextOut = null;
        e.prevOut = s.lastOut;
        if (s.lastOut == null) {
            s.firstOut = e;
        } else {
            s.lastOut.nextOut = e;
        }
        s.lastOut = e;
        s.outDegree++;
        final Node t = e.target;
        e.nextIn = null;
        e.prevIn = t.lastIn;
        if (t.lastIn == null) {
            t.firstIn = e;
        } else {
            t.lastIn.nextIn = e;
        }
        t.lastIn = e;
        t.inDegree++;
    }

    /** Takes the edge out of its ends' edge lists; the edge keeps its own links. */
    private void unlinkEdge(Edge e) {
        // Relies on e.source and e.target still being the nodes the edge was linked at.
        final Node s = e.source;
        if (e.prevOut == null) {
            s.firstOut = e.nextOut;
        } else {
            e.prevOut.nextOut = e.nextOut;
        }
        if (e.nextOut == null) {
            s.lastOut = e.prevOut;
        } else {
            e.nextOut.prevOut = e.prevOut;
        }
        s.outDegree--;
        final Node t = e.target;
        if (e.prevIn == null) {
            t.firstIn = e.nextIn;
        } else {
            e.prevIn.nextIn = e.nextIn;
        }
        if (e.nextIn == null) {
            t.lastIn = e.prevIn;
        } else {
            e.nextIn.prevIn = e.prevIn;
        }
        t.inDegree--;
    }

    /** Sorts the in-edges and the out-edges of every node; a null comparator leaves them. */
    public void sortEdges(java.util.Comparator inOrder, java.util.Comparator outOrder) {
        // Only the per-node lists are relinked; the graph's edge sequence, the indices and the
        // degrees stay as they were.
        for (Node v = firstNode; v != null; v = v.next) {
            if (inOrder != null) {
                v.sortInEdges(inOrder);
            }
            if (outOrder != null) {
                v.sortOutEdges(outOrder);
            }
        }
    }

    /** Counts nothing: read and written only under trace flags that nothing sets. */
    public static int traceCount;

    public int size() {
        return nodeCount();
    }
}
