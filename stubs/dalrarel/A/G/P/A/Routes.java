// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.HashMap;

import dalrarel.A.A.H;

/** The routes a run has found, by edge and by segment list. */
public class Routes {
    private final HashMap byEdge = new HashMap();
    private final HashMap bySegments = new HashMap();

    void add(EA route) {
        byEdge.put(route.edge, route);
        bySegments.put(route.A, route);
    }

    /** The segment list of the edge's route, or null if it has none yet. */
    public CA A(H edge) {
        EA route = B(edge);
        return route == null ? null : route.A;
    }

    public EA A(CA segments) {
        return (EA) bySegments.get(segments);
    }

    public EA B(H edge) {
        return (EA) byEdge.get(edge);
    }
}
