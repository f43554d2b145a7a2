/*
 * Returns the router stored in its config, so builders that share one config also share one router
 * object.
 */
package ralrazo;

/**
 * Gives the router that routes by the given settings.
 */
class RoutingGraphBuilder {
  private final RoutingConfig config;

  RoutingGraphBuilder(final RoutingConfig config) {
    this.config = config;
  }

  OrthogonalEdgeRouter getRouter() {
    return config.getOptions();
  }
}
