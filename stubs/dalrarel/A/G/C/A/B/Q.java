package dalrarel.A.G.C.A.B;

import dalrarel.A.A.J;
import dalrarel.A.G.DA;
import dalrarel.A.G.RA;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * STAND-IN for the stage that keeps the edges at each node in their incidence order. It takes the
 * order map and runs its core; the stand-in engine orders no edges.
 */
public class Q extends DA {
    public Q(J orderMap) {
    }

    public boolean canLayout(RA graph) {
        return canLayoutCore((LayoutGraph) graph);
    }

    public void doLayout(RA graph) {
        doLayoutCore(graph);
    }
}
