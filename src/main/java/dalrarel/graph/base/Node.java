/*
 * Holds a node's place in the graph's node chain, plus the heads, tails and counts of its out-edge
 * and in-edge lists; Graph keeps these up to date as edges are added, removed or changed. Queries
 * walk those lists directly, while the cursor methods first copy the edges into a fresh EdgeList,
 * so the graph may change while a cursor is in use. Many methods are aliases, and several of them
 * read the graph as a tree whose edges point from parent to child.
 */
package dalrarel.graph.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A node of a {@link Graph}, holding its in- and out-edges in order.
 */
public class Node implements dalrarel.A.A.Y, Comparable {
    /**
     * Null while the node is removed; Graph sets it on creation and on reinsertion.
     */
    Graph graph;
    /**
     * While the node is held, Graph keeps this equal to the node's position in the node chain.
     */
    int index;
    /** Neighbours in the graph's node sequence. */
    Node prev;
    Node next;
    Edge firstOut;
    Edge lastOut;
    Edge firstIn;
    Edge lastIn;
    /**
     * Lengths of the out- and in-lists; a self-loop counts once in each.
     */
    int outDegree;
    int inDegree;

    /**
     * Leaves every link empty; Graph.createNode links the node into the chain right after
     * construction.
     */
    protected Node(Graph graph) {
        this.graph = graph;
    }

    /** The graph holding this node, or null while it is removed. */
    public Graph getGraph() {
        return graph;
    }

    public Graph getOwner() {
        return getGraph();
    }

    /** The position of this node in its graph's node sequence. */
    public int index() {
        return index;
    }

    public int degree() {
        // A self-loop counts twice, so a node whose only edge is a self-loop has degree 2.
        return inDegree + outDegree;
    }

    public int inDegree() {
        return inDegree;
    }

    public int outDegree() {
        return outDegree;
    }

    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge lastOutEdge() {
        return lastOut;
    }

    /** The first in-edge, the edge from the parent in a tree; null for a root. */
    public Edge inEdge() {
        // Gives only the first in-edge; any further in-edges are ignored.
        return firstIn;
    }

    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge lastInEdge() {
        return lastIn;
    }

    /** The out-edges, as they are now; changing the graph does not disturb the cursor. */
    public EdgeCursor outEdges() {
        final EdgeList out = new EdgeList();
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            out.add(e);
        }
        return out.edges();
    }

    /** The in-edges, as they are now; changing the graph does not disturb the cursor. */
    public EdgeCursor inEdges() {
        final EdgeList in = new EdgeList();
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            in.add(e);
        }
        return in.edges();
    }

    /** The out-edges to the given node. */
    public EdgeCursor outEdges(Node target) {
        // Every out-edge to target, parallel edges included, in out-list order.
        return new EdgeList(edgesTo(target, true)).edges();
    }

    /** The in-edges from the given node. */
    public EdgeCursor inEdges(Node source) {
        return new EdgeList(edgesTo(source, false)).edges();
    }

    /** All edges at this node: the out-edges, then the in-edges; a self-loop comes twice. */
    public EdgeCursor edges() {
        final EdgeList all = new EdgeList();
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            all.add(e);
        }
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            all.add(e);
        }
        return all.edges();
    }

    /** The targets of the out-edges. */
    public NodeCursor successors() {
        // Built on the copied out-edges, so a node reached by two parallel edges is listed twice.
        return new ChainCursor.Opposites(outEdges(), this);
    }

    /** The sources of the in-edges. */
    public NodeCursor predecessors() {
        return new ChainCursor.Opposites(inEdges(), this);
    }

    /** The nodes at the far end of each edge at this node. */
    public NodeCursor neighbors() {
        // A self-loop appears twice in edges(), so the node lists itself twice.
        return new ChainCursor.Opposites(edges(), this);
    }

    /** The children of this node in a tree directed away from its root: the successors. */
    public NodeCursor children() {
        return successors();
    }

    /** The first out-edge to the given node, or null. */
    public Edge getEdgeTo(Node target) {
        // Linear in the out-degree; with parallel edges, the earliest one in the out-list wins.
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            if (e.target == target) {
                return e;
            }
        }
        return null;
    }

    /** The first in-edge from the given node, or null. */
    public Edge getEdgeFrom(Node source) {
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            if (e.source == source) {
                return e;
            }
        }
        return null;
    }

    /** An edge between this node and the other one, in either direction, or null. */
    public Edge getEdge(Node other) {
        // An out-edge is preferred: if edges run both ways, the one leaving this node is returned.
        final Edge e = getEdgeTo(other);
        return e != null ? e : getEdgeFrom(other);
    }

    public Edge edgeTo(Node target) {
        return getEdgeTo(target);
    }

    public Edge edgeFrom(Node source) {
        return getEdgeFrom(source);
    }

    private List edgesTo(Node other, boolean out) {
        final List result = new ArrayList();
        // One loop serves both directions: out picks the out-list and compares targets, otherwise
        // the loop takes the in-list and compares sources.
        for (Edge e = out ? firstOut : firstIn; e != null; e = out ? e.nextOut : e.nextIn) {
            if ((out ? e.target : e.source) == other) {
                result.add(e);
            }
        }
        return result;
    }

    /** Reorders the out-edges by the comparator. */
    public void sortOutEdges(Comparator c) {
        // Collects the out-edges, sorts them with the stable List.sort, then rebuilds the links in
        // the new order; degrees, indices and the graph's edge sequence do not change.
        final List edges = new ArrayList();
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            edges.add(e);
        }
        edges.sort(c);
        firstOut = lastOut = null;
        for (Object o : edges) {
            final Edge e = (Edge) o;
            // Each edge's nextOut is cleared, so the last edge placed ends the list.
            e.nextOut = null;
            e.prevOut = lastOut;
            if (lastOut == null) {
                firstOut = e;
            } else {
                lastOut.nextOut = e;
            }
            lastOut = e;
        }
    }

    /** Reorders the in-edges by the comparator. */
    public void sortInEdges(Comparator c) {
        // Same rebuild as sortOutEdges, over the in-list and its nextIn and prevIn links.
        final List edges = new ArrayList();
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            edges.add(e);
        }
        edges.sort(c);
        firstIn = lastIn = null;
        for (Object o : edges) {
            final Edge e = (Edge) o;
            e.nextIn = null;
            e.prevIn = lastIn;
            if (lastIn == null) {
                firstIn = e;
            } else {
                lastIn.nextIn = e;
            }
            lastIn = e;
        }
    }

    /** Reorders the children, that is the out-edges, by the comparator on the edges. */
    public void sortChildren(Comparator c) {
        sortOutEdges(c);
    }

    public String toString() {
        // Prints the position, so the first node is #0; the text changes when the node is
        // renumbered.
        return "#" + index;
    }

    public EdgeCursor edgeCursor() {
        return edges();
    }

    /** The first out-edge; {@link Edge#nextEdge()} walks on through the out-edges. */
    public Edge firstEdge() {
        return firstOut;
    }

    /** Same as {@link #sortOutEdges(Comparator)}. */
    public void accept(Comparator c) {
        sortOutEdges(c);
    }

    /** Same as {@link #inEdge()}. */
    public Edge parentEdge() {
        return inEdge();
    }

    /** The graph holding this node, or null while it is hidden: see {@link #getGraph()}. */
    public Graph getGroup() {
        return getGraph();
    }

    /** The first out-edge; with {@link Edge#getNextEdge()} it walks the out-edges. */
    public Edge getFirstEdge() {
        return firstOutEdge();
    }

    /** The last in-edge; with {@link Edge#getPrevEdge()} it walks the in-edges backwards. */
    public Edge getLastEdge() {
        return lastInEdge();
    }

    /** The edge from the parent in a tree: the first in-edge, or null. */
    public Edge getEdge() {
        return inEdge();
    }

    /** Some edge at this node: the first out-edge, else the first in-edge, else null. */
    public Edge anyEdge() {
        return firstOut != null ? firstOut : firstIn;
    }

    public EdgeCursor adjacentEdges() {
        return edges();
    }

    public EdgeCursor incidentEdges() {
        return edges();
    }

    public EdgeCursor getEdges() {
        return edges();
    }

    public int edgeCount() {
        // Counts a self-loop twice, like degree.
        return degree();
    }

    public Graph graph() {
        return getGraph();
    }

    public void sortEdges(Comparator c) {
        // Only the out-edges are sorted; Graph.sortEdges sorts the in-edges too.
        sortOutEdges(c);
    }

    public void setComparator(Comparator c) {
        sortOutEdges(c);
    }

    public int getOrder() {
        // The node index, which shifts when earlier nodes are removed or nodes are moved.
        return index();
    }

    /** Nodes compare by their position in the graph. */
    public int compareTo(Object o) {
        // Orders by index, so #2 comes before #5; an argument that is not a Node throws
        // ClassCastException.
        return Integer.compare(index, ((Node) o).index);
    }

    /** The number of children: in a tree whose edges point away from the root, the out-degree. */
    public int childCount() {
        return outDegree();
    }

    public EdgeCursor allEdges() {
        return edges();
    }

    public int getIndex() {
        return index();
    }
}
