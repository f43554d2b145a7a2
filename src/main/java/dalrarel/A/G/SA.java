/*
 * Looks up per-node halos in the graph and grows a node's box by them; a node without a halo gets
 * the zero halo C.
 */
package dalrarel.A.G;

import dalrarel.A.A.Y;
import dalrarel.graph.base.DataProvider;

/**
 * The halo of a node: space kept free around its box, at the top (B), left (D), bottom (E) and
 * right (F). The provider under {@link #A} gives each node's halo.
 */
public class SA {
    public static final Object A = "dalrarel.A.G.SA.HALO_KEY";
    /** No halo. */
    public static final SA C = new SA(0, 0, 0, 0);

    public final double B;
    public final double D;
    public final double E;
    public final double F;

    public SA(double top, double left, double bottom, double right) {
        B = top;
        D = left;
        E = bottom;
        F = right;
    }

    /** Whether the graph has halos. */
    public static boolean A(RA graph) {
        // Only checks that the provider exists; it may still hold no halo for a given node.
        return graph.getDataProvider(A) != null;
    }

    /** The node's halo, or {@link #C}. */
    public static SA B(RA graph, Y v) {
        final DataProvider halos = graph.getDataProvider(A);
        final SA halo = halos != null ? (SA) halos.get(v) : null;
        return halo != null ? halo : C;
    }

    /** The node's box with its halo. */
    public static dalrarel.A.J.K A(RA graph, Y v) {
        final SA h = B(graph, v);
        final dalrarel.A.J.K box = graph.getRectangle(v);
        // Example: box (10, 20, 30, 40) with top 1, left 2, bottom 3 and right 4 gives (8, 19, 36,
        // 44).
        return new dalrarel.A.J.K(box.x - h.D, box.y - h.B, box.width + h.D + h.F, box.height + h.B + h.E);
    }
}
