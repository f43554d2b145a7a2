package dalrarel.A.A;

/** A map keyed by edges, under its short name; see {@link dalrarel.graph.base.EdgeMap}. */
public interface J extends F {
}
