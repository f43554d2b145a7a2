package dalrarel.layout.mapping;

/**
 * An edge label layout; the name under which the graph copy creates them.
 */
public class EdgeLabelLayoutImpl extends EdgeLabelLayout {
}
