package dalrarel.selection;

/**
 * A label in a view, which can be selected like nodes and edges.
 */
public abstract class Label {
}
