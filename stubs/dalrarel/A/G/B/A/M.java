package dalrarel.A.G.B.A;

import dalrarel.A.G.DA;
import dalrarel.A.G.RA;
import dalrarel.A.G.n;

/** Stand-in for the time-boxed wrapper of an edge layouter: it runs the layouter, unboxed. */
public class M extends DA {
    private M(n core) {
        super(core);
    }

    public static M A(n layouter, double spacing, long maxDuration, byte groupMode, long startTime) {
        return new M(layouter);
    }

    public boolean canLayout(RA graph) {
        return true;
    }

    public void doLayout(RA graph) {
        doLayoutCore(graph);
    }
}
