package dalrarel.A.G.B.A;

import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

/** Stand-in for the organic engine's timed edge router: every edge but the self-loops runs straight. */
public class F implements Layouter {
    public void ß(double spacing) {
    }

    public void M(long maxTime) {
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        O.straighten(graph, null);
    }
}
