/*
 * Runs a layouter on the view from getContext, fits the view unless the stage flag is set, then
 * updates the views. It also lets a data provider key be swapped for the length of a layout:
 * prepareDataProvider saves the old provider and releaseDataProvider restores it. Calls on a key
 * must pair up, prepare before release.
 */
package dalrarel.layout.routing;

import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.layout.mapping.Layouter;
import dalrarel.selection.Graph2DView;

/**
 * A task that runs a layouter on its context and then lets the views update. A task with the
 * stage flag reworks a layout already there, so the view stays as it is; any other first fits the
 * view to the new content.
 */
public abstract class LayoutStage extends LayoutTask {
    private boolean stageFlag;
    /** The provider each prepared key held before, to put back on release. */
    private final Map savedProviders = new HashMap();

    public LayoutStage(String name) {
        super(name);
    }

    protected void setStageFlag(boolean stageFlag) {
        this.stageFlag = stageFlag;
    }

    protected void runLayouter(Layouter layouter) {
        final Graph2DView view = getContext();
        layouter.doLayout(view);
        // The flag starts out false, so a subclass that never sets it fits the view after every
        // run.
        if (!stageFlag) {
            fitViewToContent();
        }
        view.updateViews();
    }

    protected void applyLayout(Layouter layouter) {
        runLayouter(layouter);
    }

    /** Remembers the provider the key holds, so that the key can take another until released. */
    protected void prepareDataProvider(Graph2DView view, Object key) {
        // Preparing the same key twice before a release overwrites the saved provider, so only the
        // later one is restored.
        savedProviders.put(key, view.getDataProvider(key));
    }

    /** Gives the key back the provider it held when it was prepared, or none. */
    protected void releaseDataProvider(Graph2DView view, Object key) {
        final DataProvider old = (DataProvider) savedProviders.remove(key);
        // A key that held no provider, or that was never prepared, has its provider removed
        // outright.
        if (old != null) {
            view.addDataProvider(key, old);
        } else {
            view.removeDataProvider(key);
        }
    }
}
