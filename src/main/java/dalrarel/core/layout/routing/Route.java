package dalrarel.core.layout.routing;

/**
 * The route of an edge while it is rerouted.
 */
public class Route {
}
