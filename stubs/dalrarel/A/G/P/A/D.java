// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import dalrarel.A.G.RA;

/** The state of a run of the router engine: the graph and the router's settings. */
public class D {
    private final RA graph;
    private final dalrarel.A.G.P.D router;

    D(RA graph, dalrarel.A.G.P.D router) {
        this.graph = graph;
        this.router = router;
    }

    public RA B() {
        return graph;
    }

    public dalrarel.A.G.P.D C() {
        return router;
    }
}
