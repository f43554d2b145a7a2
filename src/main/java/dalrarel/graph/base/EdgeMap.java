package dalrarel.graph.base;

/**
 * A data map keyed by edges.
 */
public interface EdgeMap extends NodeIdIndex, dalrarel.A.A.J {
}
