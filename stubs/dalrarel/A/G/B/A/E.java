package dalrarel.A.G.B.A;

import java.util.Random;

import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

/** Stand-in for the organic engine's edge layouter for flat graphs: every edge but the self-loops runs straight. */
public class E implements Layouter {
    public E(Random random, double spacing) {
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        O.straighten(graph, null);
    }
}
