/*
 * Checks which sides of a single leaf's subtree outline grow past its 30 by 20 box after
 * TreeEdgeRouter routes the leaf's incoming edge, for several target port constraints and
 * centering values. The helper builds a new shape on each call but reuses the same leaf, edge and
 * constraint map.
 */
package dalrarel.layout.tree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.PortConstraint;

public class TreeEdgeRouterTest {
    private final GraphBase graph = new GraphBase();
    private final Node leaf = graph.createNode();
    private final Edge in = graph.createEdge(graph.createNode(), leaf);
    private final EdgeMap constraints = graph.createEdgeMap();

    /** The sides (N, E, S, W) on which the leaf's outline reaches past its box. */
    private String outline(int side, int centering) {
        graph.setSize(leaf, 30, 20);
        // A negative side stores null, so that case runs with no port constraint at all.
        constraints.set(in, side < 0 ? null : PortConstraint.create((byte) side));
        graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, constraints);
        final GenericTreeLayouter.SubtreeShape shape = new GenericTreeLayouter.SubtreeShape(leaf, graph.getLayout(leaf));
        // Both shape lookups passed to routeEdge return this one shape, whatever node they are
        // asked for.
        final ObjectDataProvider shapes = new ObjectDataProvider() {
            public Object get(Object v) {
                return shape;
            }
        };
        new TreeEdgeRouter().routeEdge(shapes, shapes, graph, leaf, (byte) centering);
        // The bounds 0, 30 and 20 assume the leaf's box starts at the origin. Each side that grew
        // adds its letter, in the order N, E, S, W.
        return (shape.getTop() < 0 ? "N" : "") + (shape.getRight() > 30 ? "E" : "")
                + (shape.getBottom() > 20 ? "S" : "") + (shape.getLeft() < 0 ? "W" : "");
    }

    @Test
    public void leafOutlineHasThePortsOfItsConstraintAndClosesTheSideOfItsCentering() {
        assertEquals("E", outline(-1, 0));
        assertEquals("ES", outline(PortConstraint.SOUTH, 0));
        assertEquals("N", outline(-1, 1));
        assertEquals("NW", outline(PortConstraint.WEST, 1));
        assertEquals("NSW", outline(PortConstraint.NORTH, 2));
        assertEquals("NEW", outline(PortConstraint.EAST, 3));
        assertEquals("", outline(PortConstraint.EAST, 4));
    }
}
