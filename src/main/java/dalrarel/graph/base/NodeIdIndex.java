package dalrarel.graph.base;

/**
 * A data map keyed by arbitrary objects, such as ids; node and edge maps are ones too.
 */
public interface NodeIdIndex extends DataMap, dalrarel.A.A.M {
}
