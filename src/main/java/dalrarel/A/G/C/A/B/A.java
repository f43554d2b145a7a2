/*
 * Gathers the edges that touch a split node's face, testing both ends.
 */
package dalrarel.A.G.C.A.B;

import dalrarel.A.G.RA;
import dalrarel.A.G.C.A.A.N;
import dalrarel.graph.base.EdgeCursor;

/** Edge tools of the cluster representation. */
public final class A {
    private A() {
    }

    /** The edges at the split nodes: those whose faces have no box of their own. */
    public static dalrarel.A.A.A B(RA graph, dalrarel.A.G.C.A.A.A faces) {
        final dalrarel.A.A.A result = new dalrarel.A.A.A();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Nodes without a face count as not split; an edge with both ends split is still added
            // only once.
            if (split(faces.A(ec.edge().source())) || split(faces.A(ec.edge().target()))) {
                result.add(ec.edge());
            }
        }
        return result;
    }

    private static boolean split(N face) {
        return face != null && face.D();
    }
}
