package dalrarel.layout.mapping;

/**
 * A node label: every {@link NodeLabelLayout} is one.
 */
public interface NodeLabel extends EdgeLabel {
}
