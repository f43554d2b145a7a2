/*
 * Layout stage whose doLayout runs the core layout first and then routes the stored edges through
 * the stored representation, so routing sees the core's result. If the core throws, no routing
 * happens.
 */
package dalrarel.A.G.C.A;

import dalrarel.A.G.C.A.B.R;
import dalrarel.A.G.DA;
import dalrarel.A.G.RA;
import dalrarel.layout.orthogonal.cluster.EdgePathRouter;

/**
 * A stage that runs its core and then hands the representation to {@link EdgePathRouter}, which
 * puts the paths of the given edges together and fits the nodes to their borders. The flag r is
 * read by loops to break out; nothing sets it.
 */
public class D extends DA {
    public static boolean r;

    private final R representation;
    private final dalrarel.A.A.A edges;

    public D(R representation, dalrarel.A.A.A edges) {
        this.representation = representation;
        this.edges = edges;
    }

    public boolean canLayout(RA graph) {
        // The RA is cast to LayoutGraph before the core is asked.
        return canLayoutCore((dalrarel.layout.mapping.LayoutGraph) graph);
    }

    public void doLayout(RA graph) {
        doLayoutCore(graph);
        EdgePathRouter.route(representation, edges);
    }
}
