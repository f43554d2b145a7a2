package dalrarel.A.A;

/** A map keyed by nodes, under its short name; see {@link dalrarel.graph.base.NodeMap}. */
public interface I extends F {
}
