/*
 * Abstract stage that bridges the library's LayoutGraph methods to RA ones. The LayoutGraph
 * overloads cast to RA and call the abstract methods, so a graph that is not an RA at run time
 * throws ClassCastException.
 */
package dalrarel.A.G;

import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

/**
 * The layout stage under its short name: a subclass whose doLayout and canLayout take an RA.
 */
public abstract class DA extends AbstractLayoutStage {
    protected DA() {
    }

    protected DA(n core) {
        super((Layouter) core);
    }

    public abstract boolean canLayout(RA graph);

    public abstract void doLayout(RA graph);

    public boolean canLayout(LayoutGraph graph) { return canLayout((RA) graph); }

    public void doLayout(LayoutGraph graph) { doLayout((RA) graph); }

    protected void doLayoutCore(RA graph) { doLayoutCore((LayoutGraph) graph); }
}
