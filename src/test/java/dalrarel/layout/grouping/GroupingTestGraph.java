/*
 * Builds the shared grouping fixture through three node maps: node ids, parent ids and group
 * flags, each published under its LayoutDataKeys key. Parents are stored by id, not by Node, so
 * node() must be called for a parent before its children. The remaining helpers compare node
 * boxes.
 */
package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.GraphBase;

/** A graph with groups G1 (holding a and G2) and G2 (holding b and c), and a plain node r. */
class GroupingTestGraph extends GraphBase {
    /**
     * Field initializers run in textual order, so these maps must be declared before the nodes,
     * which node() writes into them.
     */
    final NodeMap ids = createNodeMap();
    final NodeMap parents = createNodeMap();
    final NodeMap groups = createNodeMap();
    final Node r = node("r", null, false);
    final Node g1 = node("G1", null, true);
    final Node a = node("a", g1, false);
    final Node g2 = node("G2", g1, true);
    final Node b = node("b", g2, false);
    final Node c = node("c", g2, false);

    /**
     * Runs after all field initializers, so the providers are registered with all six nodes
     * already entered.
     */
    GroupingTestGraph() {
        addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
        addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
        addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
    }

    Node node(String id, Node parent, boolean group) {
        final Node v = createNode();
        ids.set(v, id);
        parents.set(v, parent != null ? ids.get(parent) : null);
        groups.setBool(v, group);
        return v;
    }

    /** Whether the box of the outer node holds the box of the inner one. */
    boolean encloses(Node outer, Node inner) {
        // The 1e-9 slack absorbs rounding in computed group boxes.
        return getX(outer) <= getX(inner) + 1e-9 && getY(outer) <= getY(inner) + 1e-9
                && getX(outer) + getWidth(outer) >= getX(inner) + getWidth(inner) - 1e-9
                && getY(outer) + getHeight(outer) >= getY(inner) + getHeight(inner) - 1e-9;
    }

    Rectangle2D getRectangle2D(Node v) {
        return new Rectangle2D.Double(getX(v), getY(v), getWidth(v), getHeight(v));
    }

    /**
     * Strict comparisons: boxes that only touch along a side do not overlap.
     */
    boolean overlap(Node v, Node w) {
        return getX(v) < getX(w) + getWidth(w) && getX(w) < getX(v) + getWidth(v)
                && getY(v) < getY(w) + getHeight(w) && getY(w) < getY(v) + getHeight(v);
    }
}
