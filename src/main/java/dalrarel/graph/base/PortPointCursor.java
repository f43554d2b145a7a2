package dalrarel.graph.base;

/**
 * A cursor over a list of port points.
 */
public interface PortPointCursor extends ObjectCursor {
}
