/*
 * Drives OrthogonalEdgeLabeler through the calls a routing engine makes and checks where 40 by 10
 * edge labels end up and what stays in the graph afterwards. Each labeled edge is split by
 * inserted label nodes. The second and third tests read these back as positions and as shares of
 * the free room on each edge piece. The helper run fixes the call order: install, setContext,
 * setLabelSizes, refresh, placeLabels, finish, dispose.
 */
package dalrarel.orthogonal.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.layout.orthogonal.Span;
import dalrarel.core.layout.orthogonal.boxes.BoxProvider;
import dalrarel.graph.base.BoxList;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.mapping.EdgeLabelLayout;
import dalrarel.layout.mapping.GraphBase;

public class OrthogonalEdgeLabelerTest {
    private final GraphBase graph = new GraphBase();
    private final LayoutSettings host = new LayoutSettings(graph);
    private final OrthogonalEdgeLabeler labeler = new OrthogonalEdgeLabeler();

    private Node node(double x, double y) {
        final Node v = graph.createNode();
        graph.setLocation(v, x, y);
        return v;
    }

    /**
     * Every label gets the same 40 by 10 box and a distance of 5; only the anchor and side bytes
     * differ between tests.
     */
    private EdgeLabelLayout label(Edge e, int anchor, int side) {
        final EdgeLabelLayout l = new EdgeLabelLayout();
        l.setOrientedBox(new OrientedBox(0, 0, 40, 10));
        l.setAnchorType((byte) anchor);
        l.setSidePosition((byte) side);
        l.setDistance(5);
        graph.getLabelFactory().addEdgeLabelLayout(e, l);
        return l;
    }

    /** Runs the labeler as a routing engine does, with each node's box as its only box. */
    private void run(EdgeMap sizes) {
        labeler.install(host, new ObjectDataProvider() {
            public Object get(Object edge) {
                return graph.getLabelLayout((Edge) edge);
            }
        }, 10);
        labeler.setContext(host);
        labeler.setLabelSizes(sizes);
        labeler.refresh();
        // The box provider reports nothing but each node's own rectangle.
        labeler.placeLabels(new BoxProvider() {
            public BoxList getBoxes(dalrarel.layout.mapping.LayoutGraph g, Node v) {
                final BoxList boxes = new BoxList();
                boxes.add(g.getRectangle(v));
                return boxes;
            }
        });
        labeler.finish();
        labeler.dispose();
    }

    private static RectD box(EdgeLabelLayout l) {
        return l.getOrientedBox().getBoundingBox();
    }

    @Test
    public void eachLabelStandsBesideItsSegmentOnItsSide() {
        // a horizontal edge running right and a vertical one running down, both through y/x 15
        final EdgeLabelLayout left = label(graph.createEdge(node(0, 0), node(200, 0)), 4, 16);
        final EdgeLabelLayout right = label(graph.createEdge(node(0, 100), node(0, 300)), 4, 32);
        run(null);

        // left of an edge running right is above it, right of one running down is left of it
        assertEquals(new RectD(95, 0, 40, 10), box(left));
        assertEquals(new RectD(-30, 210, 40, 10), box(right));
        // Two edges with one label each give four end nodes plus two label nodes, six in all.
        assertEquals(6, graph.nodeCount());
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Node target = ec.edge().target();
            // Targets with out edges are the inserted label nodes, since the original target nodes
            // have none.
            if (target.outDegree() > 0) {
                assertTrue(host.isLabelNode(target) && host.isPlaced(target));
            }
        }
        // dispose must remove the labeler's provider again, so nothing is left registered under
        // EDGE_LABEL_KEY.
        assertNull(graph.getDataProvider(OrthogonalEdgeLabeler.EDGE_LABEL_KEY));
    }

    @Test
    public void labelsOfOneEdgeStandInTheOrderSourceCenterTarget() {
        final Edge e = graph.createEdge(node(0, 0), node(300, 0));
        final EdgeLabelLayout atTarget = label(e, 2, 32);
        final EdgeLabelLayout atCenter = label(e, 4, 32);
        final EdgeLabelLayout atSource = label(e, 1, 32);
        run(null);
        // the label nodes stand at x 90, 165 and 240, sorted by kind; right of the edge is below it
        assertEquals(new RectD(70, 20, 40, 10), box(atSource));
        assertEquals(new RectD(145, 20, 40, 10), box(atCenter));
        assertEquals(new RectD(220, 20, 40, 10), box(atTarget));
    }

    @Test
    public void freeRoomIsSharedInStepsOfTheSpacing() {
        final Edge e = graph.createEdge(node(0, 0), node(300, 0));
        label(e, 4, 8);
        label(e, 4, 8);
        final EdgeMap sizes = DataProviderFactory.createEdgeMap();
        final Span room = new Span();
        room.setExtent(150);
        // Only edge e gets a Span, with a free extent of 150 to share out.
        sizes.set(e, room);
        run(sizes);
        // 150 minus 80 for the labels leaves 70: two steps of 10 for each of the three gaps, and
        // the first piece also takes the 90 left over
        final double[] got = new double[3];
        int i = 0;
        // After the run the two labels split e into three pieces, and each piece's Span holds its
        // share.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            got[i++] = ((Span) sizes.get(ec.edge())).getExtent();
        }
        // 110 + 20 + 20 = 150, so the whole extent is kept and only redistributed.
        assertEquals("[110.0, 20.0, 20.0]", java.util.Arrays.toString(got));
    }
}
