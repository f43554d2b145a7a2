/*
 * Carries one hierarchy change to listeners: the model as source, a type byte, and the graph and
 * node involved.
 */
package dalrarel.hierarchy.tree;

import java.util.EventObject;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;

/**
 * A change of a hierarchy model: nodes moved or created (structure), or a node's look changed.
 */
public class ModelChangeEvent extends EventObject {
    public static final byte STRUCTURE_CHANGED = 1;
    public static final byte NODE_CHANGED = 2;

    private final byte type;
    /**
     * The graph the change happened in; for a move it is the target graph.
     */
    private final Graph graph;
    /**
     * May be null, as when nodes move to the top level of the root graph; for STRUCTURE_CHANGED it
     * is the created, removed or target node.
     */
    private final Node node;

    public ModelChangeEvent(HierarchyModel model, byte type, Graph graph, Node node) {
        super(model);
        this.type = type;
        this.graph = graph;
        this.node = node;
    }

    public byte getType() {
        return type;
    }

    public Graph getGraph() {
        return graph;
    }

    public Node getNode() {
        return node;
    }
}
