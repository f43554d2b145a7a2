package dalrarel.A.G.B.A;

import dalrarel.A.G.DA;
import dalrarel.A.G.PA;
import dalrarel.A.G.RA;

/** Stand-in for the stage the organic layouter appends next to its core: it runs the core. */
public class S extends DA {
    public S(PA layouter) {
    }

    public boolean canLayout(RA graph) {
        return canLayoutCore((dalrarel.layout.mapping.LayoutGraph) graph);
    }

    public void doLayout(RA graph) {
        doLayoutCore(graph);
    }
}
