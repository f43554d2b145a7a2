/*
 * Renames two OrthogonalEdgeRouter setters for the stage that configures it. The instance is its
 * own options object, so settings made through getOptions change this router directly.
 */
package dalrarel.graph.layout.router.group;

import ralrazo.OrthogonalEdgeRouter;

/**
 * The orthogonal grid router under the names a layout stage configures it by: the routing mode is
 * its edge selection (2 routes the edges the subset key marks) and the subset key its routing key.
 */
public class EdgeGroupLayouter extends OrthogonalEdgeRouter {
    /** The router's options, which it holds itself. */
    public OrthogonalEdgeRouter getOptions() {
        return this;
    }

    public void setRoutingMode(byte mode) {
        setEdgeSelection(mode);
    }

    public void setSubsetKey(Object key) {
        setRoutingKey(key);
    }
}
