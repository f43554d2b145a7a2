/*
 * Carries the graph, one of the type codes below, and the node or edge that the change concerns;
 * Graph makes one event per change and hands the same object to every listener.
 */
package dalrarel.graph.base;

import java.util.EventObject;

/**
 * A change of a graph: its type and the node or edge it concerns.
 */
public class GraphEvent extends EventObject {
    /**
     * Pre events fire before the change and post events after it, so a PRE_EDGE_CHANGE listener
     * still sees the old ends.
     */
    public static final int NODE_CREATION = 0;
    public static final int EDGE_CREATION = 1;
    public static final int PRE_NODE_REMOVAL = 2;
    public static final int POST_NODE_REMOVAL = 3;
    public static final int PRE_EDGE_REMOVAL = 4;
    public static final int POST_EDGE_REMOVAL = 5;
    public static final int NODE_REINSERTION = 6;
    public static final int EDGE_REINSERTION = 7;
    public static final int PRE_EDGE_CHANGE = 8;
    public static final int POST_EDGE_CHANGE = 9;
    public static final int SUBGRAPH_INSERTION = 10;
    public static final int SUBGRAPH_REMOVAL = 11;
    /** Opens a block of events. */
    public static final int PRE_EVENT = 12;
    /** Closes a block of events. */
    public static final int POST_EVENT = 13;

    private final int type;
    /**
     * Null for PRE_EVENT and POST_EVENT as Graph fires them.
     */
    private final Object data;

    public GraphEvent(Object source, int type, Object data) {
        super(source);
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public Graph getGraph() {
        // Casts the source given to the constructor, so an event built with a source that is not a
        // Graph throws ClassCastException here.
        return (Graph) getSource();
    }
}
