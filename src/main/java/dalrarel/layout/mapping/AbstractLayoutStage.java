/*
 * Holds the layouter that one stage wraps, which subclasses reach through canLayoutCore and
 * doLayoutCore, so a stage with no core set still answers yes and lays out nothing by itself.
 */
package dalrarel.layout.mapping;

/**
 * The base of layout stages: it holds the core layouter and runs it.
 */
public abstract class AbstractLayoutStage implements CoreLayouterHolder {
    /**
     * AbstractLayouter replaces this each time it builds its pipeline, so the stage points at its
     * next stage only for that run.
     */
    private Layouter coreLayouter;

    protected AbstractLayoutStage() {
    }

    protected AbstractLayoutStage(Layouter coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    public Layouter getCoreLayouter() {
        return coreLayouter;
    }

    public void setCoreLayouter(Layouter coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    /** Whether the core can lay out the graph; true without a core. */
    protected boolean canLayoutCore(LayoutGraph graph) {
        return coreLayouter == null || coreLayouter.canLayout(graph);
    }

    /** Runs the core on the graph, if there is one. */
    protected void doLayoutCore(LayoutGraph graph) {
        if (coreLayouter != null) {
            coreLayouter.doLayout(graph);
        }
    }
}
