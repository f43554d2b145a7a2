/*
 * Bridges the LayoutGraph entry points to RA ones: doLayout and canLayout on a LayoutGraph cast it
 * to RA, and the core hooks forward to the abstract RA hooks.
 */
package dalrarel.A.G;

import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * The layouter base under its short name: a subclass whose doLayout, canLayout and core hooks take
 * an RA. doLayout(RA) runs the pipeline of {@link AbstractLayouter}.
 */
public abstract class PA extends AbstractLayouter {
    protected abstract void doLayoutCore(RA graph);

    protected abstract boolean canLayoutCore(RA graph);

    protected void doLayoutCore(LayoutGraph graph) { doLayoutCore((RA) graph); }

    protected boolean canLayoutCore(LayoutGraph graph) { return canLayoutCore((RA) graph); }

    public void doLayout(LayoutGraph graph) { doLayout((RA) graph); }

    public boolean canLayout(LayoutGraph graph) { return canLayout((RA) graph); }

    /**
     * super is needed here: a plain doLayout((LayoutGraph) graph) would reach this class's
     * override and loop back here forever.
     */
    public void doLayout(RA graph) { super.doLayout((LayoutGraph) graph); }

    public boolean canLayout(RA graph) { return super.canLayout((LayoutGraph) graph); }
}
