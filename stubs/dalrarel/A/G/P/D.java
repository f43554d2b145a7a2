package dalrarel.A.G.P;

import dalrarel.A.A.H;
import dalrarel.A.G.RA;
import dalrarel.A.G.P.A.DA;
import dalrarel.A.G.P.A.v;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import ralrazo.OrthogonalEdgeRouter;

/**
 * Stand-in for the edge router under its short name: the orthogonal router stand-in
 * {@link OrthogonalEdgeRouter}, with the settings the group router's engine reads: a default edge
 * descriptor, the descriptors the graph gives under {@link #EDGE_LAYOUT_DESCRIPTOR_DPKEY}, the
 * order of routes that run together. It leaves the self-loops alone.
 */
public class D extends OrthogonalEdgeRouter {
    /** The descriptor of each edge; edges without one take the default. */
    public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";

    private final v defaults = new v();

    /** The default descriptor. */
    public v і() {
        return defaults;
    }

    /** The descriptor of the edge. */
    public v R(H edge) {
        DataProvider dp = ((Edge) edge).source().getGraph().getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
        v descriptor = dp == null ? null : (v) dp.get(edge);
        return descriptor != null ? descriptor : defaults;
    }

    /** Whether the router leaves the edge as it is. */
    public boolean C(H edge, RA graph) {
        return edge.Y();
    }

    /** The order of routes that run together. */
    public DA џ() {
        return new DA();
    }

    /** Routes only the edges the provider under the key marks. */
    public void e(Object key) {
        setRoutingKey(key);
        setEdgeSelection((byte) 2);
    }
}
