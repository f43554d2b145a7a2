package dalrarel.graph.algo;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;

/**
 * Graph algorithms.
 */
public final class WeightedPaths {
    private WeightedPaths() {
    }

    /**
     * A minimum spanning forest (Kruskal): the edges, lightest first, that join the nodes of each
     * component without a cycle, weighed by the provider's double values. Equal weights keep the
     * edge order of the graph; directions are not read.
     */
    public static EdgeList spanningTree(Graph graph, DataProvider weights) {
        final Edge[] edges = graph.getEdgeArray();
        Arrays.sort(edges, Comparator.comparingDouble(e -> weights.getDouble(e)));
        final int[] parent = new int[graph.nodeCount()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        final EdgeList tree = new EdgeList();
        for (Edge e : edges) {
            final int a = root(parent, e.source().index());
            final int b = root(parent, e.target().index());
            if (a != b) {
                parent[a] = b;
                tree.add(e);
            }
        }
        return tree;
    }

    public static EdgeList computeWeightedPaths(Graph graph, DataProvider weights) {
        return spanningTree(graph, weights);
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
