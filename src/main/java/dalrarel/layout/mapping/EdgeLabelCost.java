/*
 * Adds candidate data to an oriented rectangle, so a candidate is its own box: getBox returns the
 * object itself, and changing that box changes the candidate. Parameter, owner and the internal
 * flag are fixed when the candidate is built. Only the two penalties can be set later.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.OrientedRectangle;

/**
 * A label candidate: a box a label may take, with the model parameter that gives it, the label
 * that owns it and whether it lies on its owner (inside its node or on its edge). The overlap
 * penalties say whether an overlap with a node or an edge counts against it (1, the default) or
 * not (0).
 */
public class EdgeLabelCost extends OrientedRectangle {
    private final Object parameter;
    private final Object owner;
    private final boolean internal;
    /**
     * Any value is stored as given, because no range is checked, so a caller may use weights other
     * than 0 and 1.
     */
    private double nodeOverlapPenalty = 1;
    private double edgeOverlapPenalty = 1;

    public EdgeLabelCost(OrientedBox box, Object parameter, Object owner, boolean internal) {
        super(box);
        this.parameter = parameter;
        this.owner = owner;
        this.internal = internal;
    }

    public OrientedRectangle getBox() {
        return this;
    }

    public Object getParameter() {
        return parameter;
    }

    public Object getOwner() {
        return owner;
    }

    public boolean isInternal() {
        return internal;
    }

    public double getNodeOverlapPenalty() {
        return nodeOverlapPenalty;
    }

    public void setNodeOverlapPenalty(double penalty) {
        nodeOverlapPenalty = penalty;
    }

    public double getEdgeOverlapPenalty() {
        return edgeOverlapPenalty;
    }

    public void setEdgeOverlapPenalty(double penalty) {
        edgeOverlapPenalty = penalty;
    }
}
