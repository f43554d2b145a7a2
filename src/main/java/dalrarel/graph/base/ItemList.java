package dalrarel.graph.base;

/**
 * A list of items; the same as an {@link ObjectList}.
 */
public class ItemList extends ObjectList {
}
