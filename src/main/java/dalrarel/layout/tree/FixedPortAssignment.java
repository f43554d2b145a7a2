/*
 * Sets relative port points for every incoming and outgoing edge of a node. Each end reads its
 * port constraint. port then returns either the constraint's point on the node's width and height,
 * or, when there is no constraint or it allows any side, a point at x 0 with the given y offset.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.PortConstraint;

/**
 * Puts the ports at fixed places: kind 0 at the node's center, kind 1 the target port at the middle
 * of the upper side and the source ports at the middle of the lower side. An end with a port
 * constraint goes to the constraint's point, if it has one, else to the middle of its side.
 */
public class FixedPortAssignment implements PortAssignment {
    private final byte kind;

    public FixedPortAssignment() {
        this((byte) 0);
    }

    public FixedPortAssignment(byte kind) {
        this.kind = kind;
    }

    public byte getKind() {
        return kind;
    }

    public void assign(LayoutGraph graph, Node node) {
        // With kind 1, a node 60 high gives h = 30, so targets get (0, -30) and sources (0, 30);
        // kind 0, or any other kind, gives (0, 0).
        final double h = graph.getHeight(node) / 2;
        for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
            graph.setTargetPointRel(e, port(graph, node, PortConstraint.forTarget(graph, e), kind == 1 ? -h : 0));
        }
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            graph.setSourcePointRel(e, port(graph, node, PortConstraint.forSource(graph, e), kind == 1 ? h : 0));
        }
    }

    private static PointD port(LayoutGraph graph, Node node, PortConstraint pc, double y) {
        if (pc == null || pc.isAnySide()) {
            return new PointD(0, y);
        }
        // Only this branch reads the node's width; the y offset from assign is not applied here.
        return pc.pointOn(graph.getWidth(node), graph.getHeight(node));
    }
}
