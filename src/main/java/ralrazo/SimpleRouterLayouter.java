/*
 * Makes the builder's router the core of a layout stage. canLayout and doLayout forward straight
 * to that core and add no work before or after it.
 */
package ralrazo;

import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * Routes the edges its router selects: a stage whose core is the router of the builder.
 */
class SimpleRouterLayouter extends AbstractLayoutStage {
  SimpleRouterLayouter(final RoutingGraphBuilder builder) {
    super(builder.getRouter());
  }

  public boolean canLayout(final LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(final LayoutGraph graph) {
    doLayoutCore(graph);
  }
}
