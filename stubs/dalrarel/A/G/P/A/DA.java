// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.Comparator;

import dalrarel.graph.base.Edge;

/** The order of routes that run together: by the index of their edges. */
public class DA implements Comparator {
    public int compare(Object a, Object b) {
        return Integer.compare(((Edge) ((EA) a).edge).index(), ((Edge) ((EA) b).edge).index());
    }
}
