/*
 * Tests GraphLayoutMapper, which builds a copy of a source graph, maps nodes both ways, answers
 * the source's data providers for the copy's nodes, and writes the copy's layout back only when
 * told to. A second test checks that a node removed from the source after copying disappears from
 * the copy, together with its edges, when applyLayouts runs.
 */
package dalrarel.layout.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.tree.HVTreeLayouter;

public class GraphLayoutMapperTest {
    @Test
    public void layoutOfTheCopyIsWrittenBackToTheSource() {
        final GraphBase source = new GraphBase();
        final Node a = source.createNode();
        final Node b = source.createNode();
        final Node c = source.createNode();
        final Edge ab = source.createEdge(a, b);
        source.createEdge(a, c);
        source.setSize(b, 60, 20);
        final NodeMap names = source.createNodeMap();
        names.set(b, "b");
        // A node map on the source, expected to answer for the copy's nodes too.
        source.addDataProvider("names", names);

        final GraphLayoutMapper copy = new GraphLayoutMapper(source);
        assertEquals(3, copy.nodeCount());
        assertEquals(2, copy.edgeCount());
        final Node copyOfB = copy.getNode(b);
        assertSame(b, copy.getNodeObject(copyOfB));
        assertEquals(60, copy.getWidth(copyOfB), 0);
        // the source's node map answers for the copy's nodes
        assertEquals("b", copy.getDataProvider("names").get(copyOfB));
        // The copy's node id provider gives back the source node of each copy node.
        assertSame(b, copy.getDataProvider(Layouter.NODE_ID_DPKEY).get(copyOfB));

        new HVTreeLayouter().doLayout(copy);
        // the source is untouched until the layouts are applied
        assertEquals(0, source.getX(b), 0);
        // Only this call writes node locations and edge paths back to the source.
        copy.applyLayouts2();
        for (Node v : new Node[]{a, b, c}) {
            assertEquals(copy.getLocation(copy.getNode(v)), source.getLocation(v));
        }
        assertEquals(copy.getPathList(copy.getEdge(ab)), source.getPathList(ab));
        // The tree layouter's single bend on ab lies at b's center x and a's center y, and is
        // carried over unchanged.
        assertEquals(new PointD(source.getCenterX(b), source.getCenterY(a)), source.getLayout(ab).getPoint(0));
    }

    @Test
    public void nodeGoneFromTheSourceLeavesTheCopyWithItsEdges() {
        final GraphBase source = new GraphBase();
        final Node a = source.createNode();
        final Node b = source.createNode();
        final Node c = source.createNode();
        final Edge ab = source.createEdge(a, b);
        final Edge bc = source.createEdge(b, c);
        final GraphLayoutMapper copy = new GraphLayoutMapper(source);
        final Node copyOfB = copy.getNode(b);

        // b is removed only from the source; the copy still holds it until applyLayouts runs.
        source.removeNode(b);
        copy.applyLayouts();
        assertEquals(2, copy.nodeCount());
        // Both ab and bc touched b, so no edge is left.
        assertEquals(0, copy.edgeCount());
        assertNull(copyOfB.getGraph());
        assertNull(copy.getEdge(ab).getGraph());
        assertNull(copy.getEdge(bc).getGraph());
    }
}
