package dalrarel.layout.mapping;

/**
 * A node label layout; the name under which the graph copy creates them.
 */
public class NodeLabelLayoutImpl extends NodeLabelLayout {
}
