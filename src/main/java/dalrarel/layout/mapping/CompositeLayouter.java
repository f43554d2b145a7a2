/*
 * Hands the core to the stage before every check and every run, so the stage works with this core
 * even when the same stage object was given another core in between.
 */
package dalrarel.layout.mapping;

/**
 * A layout stage joined with the layouter it runs around.
 */
public class CompositeLayouter implements Layouter {
    private final CoreLayouterHolder stage;
    private final Layouter core;

    public CompositeLayouter(CoreLayouterHolder stage, Layouter core) {
        this.stage = stage;
        this.core = core;
    }

    public boolean canLayout(LayoutGraph graph) {
        stage.setCoreLayouter(core);
        return stage.canLayout(graph);
    }

    public void doLayout(LayoutGraph graph) {
        stage.setCoreLayouter(core);
        stage.doLayout(graph);
    }
}
