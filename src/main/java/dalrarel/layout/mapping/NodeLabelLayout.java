package dalrarel.layout.mapping;

/**
 * The layout of a node label.
 */
public class NodeLabelLayout extends LabelLayout implements NodeLabel, dalrarel.A.G.m {
}
