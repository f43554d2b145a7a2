/*
 * Wraps one router instance as the settings object, and getOptions returns that same instance,
 * never a copy.
 */
package ralrazo;

/**
 * The settings of a routing run: the router that holds them.
 */
class RoutingConfig {
  private final OrthogonalEdgeRouter options;

  RoutingConfig(final OrthogonalEdgeRouter options) {
    this.options = options;
  }

  OrthogonalEdgeRouter getOptions() {
    return options;
  }
}
