// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dalrarel.A.A.a;

/** Routes that run together up to a depth of their segment lists. */
public class i {
    private final List routes;
    private final int depth;
    private final DA ordering;

    public i(List routes, int depth, DA ordering) {
        this.routes = new ArrayList(routes);
        this.depth = depth;
        this.ordering = ordering;
        this.routes.sort(ordering);
    }

    /**
     * Lets every route hold the first route's segment layout at the depth, and returns the routes
     * whose next segment layouts are the same, or lie on one cell over the same stretch, one record
     * for each such set.
     */
    public a B() {
        L kept = ((EA) routes.get(0)).A.A(depth);
        List rest = new ArrayList();
        for (Iterator it = routes.iterator(); it.hasNext();) {
            EA route = (EA) it.next();
            route.A.A(depth, kept);
            if (route.A.D() > depth + 1) {
                rest.add(route);
            }
        }
        a children = new a();
        while (!rest.isEmpty()) {
            L head = ((EA) rest.get(0)).A.A(depth + 1);
            List same = new ArrayList();
            for (Iterator it = rest.iterator(); it.hasNext();) {
                EA route = (EA) it.next();
                L next = route.A.A(depth + 1);
                if (next == head || next.A() == head.A() && next.F().E(head.F())) {
                    same.add(route);
                    it.remove();
                }
            }
            if (same.size() > 1) {
                children.add(new i(same, depth + 1, ordering));
            }
        }
        return children;
    }
}
