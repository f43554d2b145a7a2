// Stand-in: part of the router engine that GroupRouter extends (see p and the README's Stand-ins).
package dalrarel.A.G.P.A;

import java.util.HashMap;

import dalrarel.A.A.H;

/** The route of one edge: its segment layouts and what it covers of each. */
public class EA {
    public final CA A;
    final H edge;
    final HashMap covered = new HashMap();

    EA(H edge, CA segments) {
        this.edge = edge;
        A = segments;
    }

    /** What the route covers of the segment layout, or null if it does not hold it. */
    public QA A(L layout) {
        return (QA) covered.get(layout);
    }
}
