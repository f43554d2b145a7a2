/*
 * Finds integer node potentials for an acyclic graph: each edge's target must lie at least the
 * edge's length above its source, and the total weighted span is kept as small as it can be. First
 * the longest paths along the topological order give feasible potentials. Then a spanning forest
 * of tight edges (slack 0) is grown, and whole subtrees are shifted whenever no tight edge
 * crosses. Network simplex rounds then swap out a tree edge with a negative cut value for the
 * tightest reverse edge across that cut. Arrays are indexed by node index and by position in the
 * edge array, so both must match graph order.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;

/**
 * Integer potentials for the nodes of an acyclic graph: each edge's target lies at least the edge's
 * length above its source, and the sum over the edges of weight times (target - source) is least.
 */
public final class PotentialSolver {
    private PotentialSolver() {
    }

    /**
     * Network simplex: the longest paths give first potentials, a spanning forest of tight edges is
     * grown from them, and a tree edge whose cut value is negative is swapped for the tightest edge
     * back across its cut until none is left.
     */
    public static void solve(Graph graph, NodeMap potentials, DataProvider weights, DataProvider lengths) {
        final Node[] nodes = graph.getNodeArray();
        final Edge[] edges = graph.getEdgeArray();
        final int[] pot = new int[nodes.length];
        final int[] len = new int[edges.length];
        // Lengths are cached by position in the edge array.
        for (int i = 0; i < edges.length; i++) {
            len[i] = lengths.getInt(edges[i]);
        }
        // Each node takes the largest source potential plus length over its in-edges; sources stay
        // at 0. Each node scans all edges, so the cost is N times E.
        for (NodeCursor nc = TopologicalOrder.compute(graph).nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            for (int i = 0; i < edges.length; i++) {
                if (edges[i].target() == v) {
                    pot[v.index()] = Math.max(pot[v.index()], pot[edges[i].source().index()] + len[i]);
                }
            }
        }
        // a tight spanning tree for each component, grown from its first node
        final boolean[] tree = new boolean[edges.length];
        final boolean[] done = new boolean[nodes.length];
        // The component of each unvisited node is grown from it into one tree.
        for (int root = 0; root < nodes.length; root++) {
            if (done[root]) {
                continue;
            }
            final boolean[] in = new boolean[nodes.length];
            in[root] = true;
            while (true) {
                boolean grown = false;
                int best = -1;
                for (int i = 0; i < edges.length; i++) {
                    final int s = edges[i].source().index();
                    final int t = edges[i].target().index();
                    // Only edges with exactly one end inside the tree can extend it.
                    if (in[s] != in[t]) {
                        final int slack = pot[t] - pot[s] - len[i];
                        if (slack == 0) {
                            // A tight edge joins at once, and the sweep repeats while any edge
                            // joined.
                            tree[i] = in[s] = in[t] = grown = true;
                        } else if (best < 0 || slack < slack(edges[best], pot, len[best])) {
                            best = i;
                        }
                    }
                }
                if (grown) {
                    continue;
                }
                // No crossing edge is left, so this component is complete.
                if (best < 0) {
                    break;
                }
                final int s = edges[best].source().index();
                // The inside part moves by the least slack: up when the edge leaves the inside,
                // down when it enters it. With slack 3 and the source inside, inside nodes rise by
                // 3 and the edge becomes tight.
                final int shift = (in[s] ? 1 : -1) * slack(edges[best], pot, len[best]);
                for (int v = 0; v < nodes.length; v++) {
                    if (in[v]) {
                        pot[v] += shift;
                    }
                }
            }
            for (int v = 0; v < nodes.length; v++) {
                // Every node of the finished tree is marked, so it starts no other tree.
                done[v] |= in[v];
            }
        }
        // The number of rounds is capped at N times E plus 1.
        for (int round = 0; round < nodes.length * edges.length + 1; round++) {
            int leave = -1;
            boolean[] tail = null;
            boolean[] head = null;
            for (int i = 0; i < edges.length && leave < 0; i++) {
                if (tree[i]) {
                    // Removing tree edge i splits its tree into the part holding its source (tail)
                    // and the part holding its target (head).
                    tail = side(edges, tree, i, edges[i].source(), nodes.length);
                    head = side(edges, tree, i, edges[i].target(), nodes.length);
                    long cut = 0;
                    for (int j = 0; j < edges.length; j++) {
                        final int s = edges[j].source().index();
                        final int t = edges[j].target().index();
                        // Cut value: weight of edges from tail to head minus weight of edges from
                        // head to tail. Raising the head side by d changes the objective by d
                        // times this value, so a negative value means the cost can drop.
                        cut += tail[s] && head[t] ? weights.getInt(edges[j]) : head[s] && tail[t] ? -weights.getInt(edges[j]) : 0;
                    }
                    if (cut < 0) {
                        leave = i;
                    }
                }
            }
            if (leave < 0) {
                break;
            }
            // the tightest edge from the head side back to the tail side enters; the head side moves up
            int enter = -1;
            for (int j = 0; j < edges.length; j++) {
                if (head[edges[j].source().index()] && tail[edges[j].target().index()]
                        && (enter < 0 || slack(edges[j], pot, len[j]) < slack(edges[enter], pot, len[enter]))) {
                    enter = j;
                }
            }
            // The least slack among head-to-tail edges: raising the head by it makes the entering
            // edge tight and leaves no head-to-tail edge below its length.
            final int delta = slack(edges[enter], pot, len[enter]);
            for (int v = 0; v < nodes.length; v++) {
                pot[v] += head[v] ? delta : 0;
            }
            // Exchange keeps a spanning tree, since the entering edge reconnects the two sides.
            tree[leave] = false;
            tree[enter] = true;
        }
        for (int v = 0; v < nodes.length; v++) {
            potentials.setInt(nodes[v], pot[v]);
        }
    }

    /**
     * Non-negative exactly when the edge's length holds.
     */
    private static int slack(Edge e, int[] pot, int length) {
        return pot[e.target().index()] - pot[e.source().index()] - length;
    }

    /** The nodes that the tree edges but the given one connect to the start. */
    private static boolean[] side(Edge[] edges, boolean[] tree, int cut, Node start, int n) {
        final boolean[] side = new boolean[n];
        side[start.index()] = true;
        for (boolean grown = true; grown; ) {
            grown = false;
            for (int i = 0; i < edges.length; i++) {
                final int s = edges[i].source().index();
                final int t = edges[i].target().index();
                if (tree[i] && i != cut && side[s] != side[t]) {
                    side[s] = side[t] = grown = true;
                }
            }
        }
        return side;
    }
}
