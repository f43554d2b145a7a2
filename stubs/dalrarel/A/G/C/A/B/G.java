package dalrarel.A.G.C.A.B;

import dalrarel.A.G.DA;
import dalrarel.A.G.RA;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * STAND-IN for the post-processor of the orthogonal engine, which would spread and straighten the
 * finished edge paths. It takes the edge distance and the port and bend settings and runs its
 * core; the stand-in engine's paths are left as they are.
 */
public class G extends DA {
    public G(R representation, dalrarel.A.A.A edges) {
    }

    public void E(int distance) {
    }

    public void H(boolean fixedPorts) {
    }

    public void I(boolean allowBends) {
    }

    public boolean canLayout(RA graph) {
        return canLayoutCore((LayoutGraph) graph);
    }

    public void doLayout(RA graph) {
        doLayoutCore(graph);
    }
}
