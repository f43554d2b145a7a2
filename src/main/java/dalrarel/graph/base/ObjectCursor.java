package dalrarel.graph.base;

/**
 * A cursor over arbitrary objects.
 */
public interface ObjectCursor extends ListCursor {
}
