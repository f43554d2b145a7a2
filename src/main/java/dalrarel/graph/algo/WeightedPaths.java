/*
 * Builds a spanning tree or forest by Kruskal's method. The edges are sorted by weight when
 * weights are given, and a union-find over node indices accepts each edge that joins two separate
 * parts.
 */
package dalrarel.graph.algo;

import java.util.Comparator;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;

/**
 * Graph algorithms on edge weights.
 */
public final class WeightedPaths {
    private WeightedPaths() {
    }

    /** A spanning tree, or forest, of the graph, edge directions aside. */
    public static EdgeList spanningTree(Graph graph) {
        return spanningTree(graph, null);
    }

    /**
     * A spanning tree, or forest, of least total weight, edge directions aside (Kruskal). Without
     * weights every edge weighs the same; among equal weights the earlier edge is taken.
     */
    public static EdgeList spanningTree(Graph graph, final DataProvider weights) {
        // A copy, so sorting leaves the graph's own edge order untouched.
        final EdgeList edges = new EdgeList(graph.edges());
        if (weights != null) {
            edges.sort((Comparator) (a, b) -> Double.compare(weights.getDouble(a), weights.getDouble(b)));
        }
        // Union-find parent by node index; every node starts as its own root.
        final int[] parent = new int[graph.N()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        final EdgeList tree = new EdgeList();
        for (Object o : edges) {
            final Edge e = (Edge) o;
            final int s = root(parent, e.source().index());
            final int t = root(parent, e.target().index());
            // Equal roots mean the edge would close a cycle (a self-loop always does), so it is
            // skipped.
            if (s != t) {
                // Joining the roots merges the two parts; later edges between them then find the
                // same root.
                parent[s] = t;
                tree.add(e);
            }
        }
        return tree;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points i at its grandparent and moves there, which shortens
            // later searches.
            i = parent[i] = parent[parent[i]];
        }
        return i;
    }

    public static EdgeList computeWeightedPaths(Graph graph, DataProvider weights) {
        return spanningTree(graph, weights);
    }
}
