/*
 * Looks up the box of a node object; LayoutProvider extends it with edge and label lookups.
 */
package dalrarel.layout.mapping;

/**
 * Gives the layouts of nodes, looked up by their objects.
 */
public interface NodeLayoutProvider {
    NodeLayout getNodeLayout(Object node);
}
