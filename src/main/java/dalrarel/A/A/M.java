package dalrarel.A.A;

/** A map keyed by objects, under its short name; see {@link dalrarel.graph.base.NodeIdIndex}. */
public interface M extends F {
}
