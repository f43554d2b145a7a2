/*
 * Clears the order and spacing map entries of the edges for which the representation's d returns
 * non-null.
 */
package dalrarel.A.G.C.A.B;

import dalrarel.A.A.J;
import dalrarel.graph.base.EdgeCursor;

/** Incidence order tools of the cluster representation. */
public final class D {
    private D() {
    }

    /**
     * Drops the order and spacing entries of the edges the representation split; their parts carry
     * them now.
     */
    public static void A(R representation, J orderMap, J spacings) {
        for (EdgeCursor ec = representation.edges().edges(); ec.ok(); ec.next()) {
            if (representation.d(ec.edge()) != null) {
                // Both maps take null for the same edges, so their entries stay in step.
                orderMap.set(ec.edge(), null);
                spacings.set(ec.edge(), null);
            }
        }
    }
}
