package dalrarel.layout.selection;

/**
 * Something that shows a graph.
 */
public interface View {
}
