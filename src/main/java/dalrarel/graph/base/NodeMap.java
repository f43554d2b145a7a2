package dalrarel.graph.base;

/**
 * A data map keyed by nodes.
 */
public interface NodeMap extends NodeIdIndex, dalrarel.A.A.I {
}
