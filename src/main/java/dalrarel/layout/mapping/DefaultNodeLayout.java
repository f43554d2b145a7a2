package dalrarel.layout.mapping;

/**
 * A node layout of its own, tied to no graph: see {@link NodeLayoutImpl}.
 */
public class DefaultNodeLayout extends NodeLayoutImpl {
}
