/*
 * Tests the port placement of the series-parallel edge port layouter on a single 90 by 40 node
 * with one incoming and three outgoing edges. Each layoutEdgePorts call rewrites the relative
 * ports, so each of the three runs in the test also sees the settings added before it. assertPorts
 * takes the in-edge's target point followed by each out-edge's source point, all relative to the
 * node's center.
 */
package layout.seriesparallel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.PortConstraint;

public class EdgePortLayouterTest {
    private final GraphBase graph = new GraphBase();
    private final Node node = graph.createNode();
    private final Edge in = graph.createEdge(graph.createNode(), node);
    private final Edge[] out = new Edge[3];

    public EdgePortLayouterTest() {
        graph.setSize(node, 90, 40);
        for (int i = 0; i < 3; i++) {
            out[i] = graph.createEdge(node, graph.createNode());
        }
    }

    /**
     * xy holds eight numbers: x and y of the in-edge's target port, then x and y for out[0],
     * out[1] and out[2].
     */
    private void assertPorts(double... xy) {
        assertEquals(new PointD(xy[0], xy[1]), graph.getTargetPointRel(in));
        for (int i = 0; i < 3; i++) {
            assertEquals(new PointD(xy[2 * i + 2], xy[2 * i + 3]), graph.getSourcePointRel(out[i]));
        }
    }

    @Test
    public void centresOrSpreadsThePortsBySide() {
        new EdgePortLayouter().layoutEdgePorts(graph, node);
        // The default placement leaves every port at the node's center, offset (0, 0).
        assertPorts(0, 0, 0, 0, 0, 0, 0, 0);
        // in-edges on top, out-edges spread over the bottom: offset 15 from the corners, step 30
        new EdgePortLayouter(EdgePortLayouter.PLACEMENT_DISTRIBUTED).layoutEdgePorts(graph, node);
        // Half the height is 20, so the in-port sits at y -20 and the out-ports at y 20. Starting
        // from x -45, the slot centers -45+15, -45+45 and -45+75 give -30, 0 and 30.
        assertPorts(0, -20, -30, 20, 0, 20, 30, 20);
        // an out-edge held to the east side goes there; the other two share the bottom
        final EdgeMap sides = graph.createEdgeMap();
        sides.set(out[1], PortConstraint.create(PortConstraint.EAST));
        graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, sides);
        new EdgePortLayouter(EdgePortLayouter.PLACEMENT_DISTRIBUTED).layoutEdgePorts(graph, node);
        // Two out-edges now share the bottom in slots 45 wide: -45+22.5 = -22.5 and 22.5. The east
        // port sits at half the width, (45, 0).
        assertPorts(0, -20, -22.5, 20, 45, 0, 22.5, 20);
    }
}
