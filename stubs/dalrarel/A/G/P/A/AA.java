// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.List;

import dalrarel.A.A.H;
import dalrarel.A.A.Z;
import dalrarel.graph.base.EdgeList;

/** A routing context: the edges routed together, the one being routed, and the routes. */
public class AA {
    private final D state;
    final EdgeList edges;
    private final Routes routes = new Routes();
    private final Routes all;
    H current;

    AA(D state, EdgeList edges, Routes all) {
        this.state = state;
        this.edges = edges;
        this.all = all;
    }

    /** The edges of the context. */
    public Z G() {
        return edges.edges();
    }

    /** The edge being routed. */
    public H D() {
        return current;
    }

    /** The routes of the context's edges. */
    public Routes I() {
        return routes;
    }

    /** The routes of the run, this context's and those before. */
    public Routes L() {
        return all;
    }

    /** Whether a route that ends at the current edge's target ends on the cell. */
    public boolean D(M cell) {
        return holds(cell, G.I);
    }

    /** Whether a route that leaves the current edge's target leaves on the cell. */
    public boolean B(M cell) {
        return holds(cell, G.H);
    }

    private boolean holds(M cell, Object key) {
        List nodes = (List) cell.A(key);
        return nodes != null && nodes.contains(current.V());
    }

    /** The descriptor of the edge being routed. */
    public v J() {
        return state.C().R(current);
    }
}
