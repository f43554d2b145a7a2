// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import dalrarel.A.A.H;
import dalrarel.A.G.EA;
import dalrarel.A.J.G;

/**
 * The router's record of an edge's layout: the edge, its label count, the layout and end points
 * or the path it starts from, and the route segment it lies in.
 */
public class z {
    final H edge;
    final int labelCount;
    final Object[] from;
    private W segment;

    public z(H edge, int labelCount, EA layout, g first, g second, g third) {
        this.edge = edge;
        this.labelCount = labelCount;
        from = new Object[] {layout, first, second, third};
    }

    public z(H edge, int labelCount, G path) {
        this.edge = edge;
        this.labelCount = labelCount;
        from = new Object[] {path};
    }

    public void A(W segment) {
        this.segment = segment;
    }
}
