package dalrarel.graph.base;

/**
 * A cursor over the elements of an {@link ElementList}.
 */
public interface ElementCursor extends ObjectCursor {
}
