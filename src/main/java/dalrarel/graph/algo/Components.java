/*
 * Numbers the connected components of a graph by a search that spreads out from each node not yet
 * seen, and numbers its biconnected components (blocks) by a depth-first search that keeps low
 * points. Connected numbers go onto nodes in a NodeMap; block numbers go onto edges in an EdgeMap,
 * and the cut nodes are flagged in a NodeMap. The private Blocks class holds the search state that
 * the recursive visits share: discovery times, low points, the edge stack and the block counter.
 * The list forms turn the numbers written into a map back into one list per component.
 */
package dalrarel.graph.algo;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;

/**
 * Graph algorithms: connected and biconnected components, edge directions aside.
 */
public final class Components {
    private Components() {
    }

    /** Gives each node the number of its connected component, from 0; returns their count. */
    public static int connectedComponents(Graph graph, NodeMap component) {
        // Indexed by node index, so every index must lie below graph.N(); a node is marked when it
        // first enters the list, which keeps it from entering twice.
        final boolean[] seen = new boolean[graph.N()];
        int count = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (seen[nc.node().index()]) {
                continue;
            }
            // The list holds nodes that were found but not yet numbered; every node reached from
            // this start gets the same number.
            final NodeList queue = new NodeList(nc.node());
            seen[nc.node().index()] = true;
            while (!queue.isEmpty()) {
                final Node v = queue.popNode();
                component.setInt(v, count);
                for (NodeCursor nb = v.neighbors(); nb.ok(); nb.next()) {
                    if (!seen[nb.node().index()]) {
                        seen[nb.node().index()] = true;
                        queue.add(nb.node());
                    }
                }
            }
            // The count goes up only after the whole component is numbered, so the numbers run 0
            // to count - 1 with no gaps.
            count++;
        }
        return count;
    }

    /**
     * Gives each edge the number of its biconnected component (block), from 0, and flags the cut
     * nodes, those in more than one block, true; returns the number of blocks. A self-loop is a
     * block of its own.
     */
    public static int biconnectedComponents(Graph graph, EdgeMap block, NodeMap cutNode) {
        final Blocks b = new Blocks(graph.N(), block, cutNode);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // A discovery time of 0 means not yet visited, because the counter is pre-incremented
            // and the first time handed out is 1.
            if (b.dfs[nc.node().index()] == 0) {
                // A search root is a cut node exactly when it has more than one tree child; visit
                // only flags non-root nodes.
                cutNode.setBool(nc.node(), b.visit(nc.node(), null) > 1);
            }
        }
        // Self-loops are skipped in visit, so they get block numbers here, after every other
        // block.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop()) {
                block.setInt(ec.edge(), b.blocks++);
            }
        }
        return b.blocks;
    }

    /** The edges of each component, by the numbers the map gives. */
    public static EdgeList[] toEdgeListArray(Graph graph, EdgeMap component, int count) {
        // Every number in the map must be below count, or the array index fails.
        final EdgeList[] lists = new EdgeList[count];
        for (int i = 0; i < count; i++) {
            lists[i] = new EdgeList();
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            lists[component.getInt(ec.edge())].add(ec.edge());
        }
        return lists;
    }

    /** The depth-first search that finds the blocks, with a stack of the edges not yet in one. */
    private static final class Blocks {
        /**
         * Discovery time per node index, from 1; 0 means unvisited.
         */
        final int[] dfs;
        /**
         * The smallest discovery time reachable from the node's subtree through one back edge.
         */
        final int[] low;
        /**
         * Edges met in the search that are not yet in a block; a finished block is popped off its
         * top.
         */
        final EdgeList stack = new EdgeList();
        final EdgeMap block;
        final NodeMap cutNode;
        int time;
        int blocks;

        Blocks(int n, EdgeMap block, NodeMap cutNode) {
            dfs = new int[n];
            low = new int[n];
            this.block = block;
            this.cutNode = cutNode;
        }

        /** Returns the number of tree children of v. */
        int visit(Node v, Edge in) {
            final int vi = v.index();
            // Each node starts with its own discovery time as its low point.
            dfs[vi] = low[vi] = ++time;
            int children = 0;
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final int wi = e.opposite(v).index();
                // The tree edge to the parent is skipped by identity, not by node, so a parallel
                // edge back to the parent still counts as a back edge and forms a block with it.
                if (e == in || e.isSelfLoop()) {
                    continue;
                }
                if (dfs[wi] == 0) {
                    stack.addLast(e);
                    children++;
                    visit(e.opposite(v), e);
                    low[vi] = Math.min(low[vi], low[wi]);
                    // No edge in w's subtree reaches above v, so the edges pushed since e, from e
                    // up to the top of the stack, make one block with v as its joint.
                    if (low[wi] >= dfs[vi]) {
                        if (in != null) {
                            cutNode.setBool(v, true);
                        }
                        Edge f;
                        do {
                            f = stack.removeLast();
                            block.setInt(f, blocks);
                        } while (f != e);
                        blocks++;
                    }
                } else if (dfs[wi] < dfs[vi]) {
                    stack.addLast(e);
                    low[vi] = Math.min(low[vi], dfs[wi]);
                }
            }
            return children;
        }
    }

    /** The connected components, each a list of its nodes in graph order. */
    public static NodeList[] connectedComponents(Graph graph) {
        // Temporary map, freed before returning.
        final NodeMap component = graph.createNodeMap();
        final NodeList[] result = new NodeList[connectedComponents(graph, component)];
        for (int i = 0; i < result.length; i++) {
            result[i] = new NodeList();
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            result[component.getInt(nc.node())].add(nc.node());
        }
        graph.disposeNodeMap(component);
        return result;
    }
}
