package dalrarel.A.F;

import dalrarel.A.A.I;
import dalrarel.graph.base.Graph;

/**
 * Stand-in for the clustering of a graph's nodes: the clusters are the connected components. It
 * writes each node's cluster index and returns the number of clusters; quality and size bounds
 * are taken and not used.
 */
public final class O {
    private O() {
    }

    public static int A(Graph graph, I cluster, double quality, int min, int max, boolean flag) {
        return c.B(graph, new dalrarel.A.D.D(), cluster);
    }
}
