/*
 * Checks GreedyLabelingAlgorithm on a small fixed layout: four 30 by 30 nodes in two columns, two
 * vertical edges, and labels that start far off so any placement can be seen. A node label may
 * take one of four places beside its node, and an edge label one of three ratios along the edge's
 * first segment. The models reach the algorithm through a DataMap under LABEL_MODEL_DPKEY, or
 * through each label's own model. The tests trace which candidate wins, which labels stay fixed,
 * what counts as an obstacle, and how a null cost model and zero-sized nodes are treated.
 */
package dalrarel.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.ItemList;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.layout.mapping.EdgeLabelLayout;
import dalrarel.layout.mapping.EdgeLabelModel;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LabelModel;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.ModelParameters.RatioParameter;
import dalrarel.layout.mapping.NodeLabelLayout;
import dalrarel.layout.mapping.NodeLayout;

public class GreedyLabelingAlgorithmTest {
    /** Four places, 2 away from the node: centered above (0), below (1), right (2), left (3). */
    private static final LabelModel SIDES = new LabelModel() {
        public Object[] getParameters(OrientedRectangle box, NodeLayout node) {
            // Returns the same four parameters for every node; where several places are free, the
            // tests expect the earlier parameter to win.
            return new Object[]{0, 1, 2, 3};
        }

        public OrientedRectangle getLabelPlacement(Dimension2D size, NodeLayout n, Object parameter) {
            final int k = (Integer) parameter;
            final double w = size.getWidth();
            final double h = size.getHeight();
            // For a at 0,0, 30 wide, and a label 40 wide, place 0 gives x = (30 - 40) / 2 = -5 and
            // y = 0 - 2 - 10 = -12, the box asserted for a's label.
            final double x = k == 2 ? n.getX() + n.getWidth() + 2 : k == 3 ? n.getX() - 2 - w : n.getX() + (n.getWidth() - w) / 2;
            // Place 1 puts the label 2 below the node: for b at 35,0 that is y = 0 + 30 + 2 = 32.
            final double y = k == 0 ? n.getY() - 2 - h : k == 1 ? n.getY() + n.getHeight() + 2 : n.getY() + (n.getHeight() - h) / 2;
            return new OrientedRectangle(new RectD(x, y, w, h));
        }

        public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
            // Any box maps back to place 0.
            return 0;
        }
    };

    /** Centered on the edge's first segment at a half, a quarter and three quarters of it. */
    private static final EdgeLabelModel RATIOS = new EdgeLabelModel() {
        public Object[] getParameters(OrientedRectangle box, PointPath path) {
            return new Object[]{new RatioParameter(0.5), new RatioParameter(0.25), new RatioParameter(0.75)};
        }

        public OrientedRectangle getLabelPlacement(Dimension2D size, PointPath path, Object parameter) {
            // Uses only the first two points of the path. On a->c, which runs from 15,15 to
            // 15,115, ratio 0.5 centers a 10 by 20 label at 15,65 (box 10,55), and ratio 0.25
            // centers it at 15,40 (box 10,30).
            final double r = ((RatioParameter) parameter).getRatio();
            final PointD p = path.getPoint(0);
            final PointD q = path.getPoint(1);
            final OrientedRectangle box = new OrientedRectangle(new RectD(0, 0, size.getWidth(), size.getHeight()));
            box.setCenter(p.x + (q.x - p.x) * r, p.y + (q.y - p.y) * r);
            return box;
        }
    };

    private final GraphBase graph = new GraphBase();
    private final Node[] nodes = new Node[4];
    private final NodeLabelLayout[] nodeLabels = new NodeLabelLayout[4];
    private final EdgeLabelLayout[] edgeLabels = new EdgeLabelLayout[2];
    private final Edge[] edges = new Edge[2];

    /** Nodes a, b side by side 5 apart, c and d 70 below them; edges a->c and b->d. */
    public GreedyLabelingAlgorithmTest() {
        // Maps each label to its model; once registered under LABEL_MODEL_DPKEY, the algorithm
        // reads models from it unless a test removes it.
        final DataMap models = DataProviderFactory.createDataMap();
        for (int i = 0; i < 4; i++) {
            nodes[i] = graph.createNode();
            nodeLabels[i] = new NodeLabelLayout();
            // Boxes start at -500,-500, so a label that was left in place is easy to spot.
            nodeLabels[i].setOrientedBox(new OrientedBox(-500, -500, 40, 10));
            graph.getLabelFactory().addNodeLabelLayout(nodes[i], nodeLabels[i]);
            // Node labels also get SIDES as their own model, which the test without the provider
            // relies on.
            nodeLabels[i].setLabelModel(SIDES);
            models.set(nodeLabels[i], SIDES);
        }
        for (int i = 0; i < 2; i++) {
            // Edge i joins node i to node i + 2, so the edges run straight down as a->c and b->d.
            edges[i] = graph.createEdge(nodes[i], nodes[i + 2]);
            edgeLabels[i] = new EdgeLabelLayout();
            edgeLabels[i].setOrientedBox(new OrientedBox(-500, -500, 10, 20));
            graph.getLabelFactory().addEdgeLabelLayout(edges[i], edgeLabels[i]);
            models.set(edgeLabels[i], RATIOS);
        }
        graph.addDataProvider(AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY, models);
        placeNodes();
    }

    private void placeNodes() {
        for (int i = 0; i < 4; i++) {
            // i % 2 picks column x 0 or 35 and i / 2 picks row y 0 or 100, giving a 0,0, b 35,0, c
            // 0,100 and d 35,100.
            graph.setLocation(nodes[i], 35 * (i % 2), 100 * (i / 2));
        }
    }

    private static RectD box(LabelLayout label) {
        // Labels are compared by the axis-parallel bounding box of their oriented box.
        return label.getOrientedBox().getBoundingBox();
    }

    private void assertNoOverlaps() {
        final LabelLayout[] all = {nodeLabels[0], nodeLabels[1], nodeLabels[2], nodeLabels[3], edgeLabels[0], edgeLabels[1]};
        for (int i = 0; i < all.length; i++) {
            for (int j = i + 1; j < all.length; j++) {
                // Checks every pair of the six labels once.
                assertFalse(i + " overlaps " + j, RectD.intersects(box(all[i]), box(all[j])));
            }
        }
    }

    @Test
    public void everyLabelTakesAPlaceOfItsModelThatOverlapsNoOtherLabel() {
        // d is moved far away and the core layouter puts it back with placeNodes, so d's label
        // lands at 30,132 only if labels are placed after the core layout.
        graph.setLocation(nodes[3], 500, 500);
        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        labeling.setCoreLayouter(new Layouter() {
            public boolean canLayout(LayoutGraph g) {
                return true;
            }

            public void doLayout(LayoutGraph g) {
                placeNodes();
            }
        });
        labeling.doLayout(graph);

        // a and c take the first place, above; above b and d would overlap them, so they go below
        assertEquals(new RectD(-5, -12, 40, 10), box(nodeLabels[0]));
        // b's place above, spanning 30 to 70 across, would cut into a's label, which ends at 35,
        // so b goes below; d likewise avoids c's label at y 88.
        assertEquals(new RectD(30, 32, 40, 10), box(nodeLabels[1]));
        assertEquals(new RectD(-5, 88, 40, 10), box(nodeLabels[2]));
        assertEquals(new RectD(30, 132, 40, 10), box(nodeLabels[3]));
        assertEquals(1, nodeLabels[1].getModelParameter());
        // the edge labels stand halfway along their edges
        assertEquals(new RectD(10, 55, 10, 20), box(edgeLabels[0]));
        // b->d runs from 50,15 to 50,115, and its label also takes the halfway ratio.
        assertEquals(0.5, ((RatioParameter) edgeLabels[1].getModelParameter()).getRatio(), 0);
        for (int i = 0; i < 4; i++) {
            final NodeLabelLayout l = nodeLabels[i];
            // Each label box must equal what SIDES gives for the parameter stored in that label.
            assertEquals(box(l), SIDES.getLabelPlacement(new Dimension2D(40, 10), graph.getLayout(nodes[i]), l.getModelParameter()).getBoundingBox());
        }
        assertNoOverlaps();
    }

    @Test
    public void withoutModelProviderLabelsTakeThePlacesOfTheirOwnModels() {
        /** A fifth, two, three and four fifths along the edge's first segment; it places no node label. */
        class Fifths implements LabelModel, EdgeLabelModel {
            /**
             * None of these ratios is 0.5, so a label at halfway can only come from another model.
             */
            final Object[] places = {new RatioParameter(0.2), new RatioParameter(0.4), new RatioParameter(0.6), new RatioParameter(0.8)};

            public Object[] getParameters(OrientedRectangle box, PointPath path) {
                return places;
            }

            public OrientedRectangle getLabelPlacement(Dimension2D size, PointPath path, Object parameter) {
                return RATIOS.getLabelPlacement(size, path, parameter);
            }

            public Object[] getParameters(OrientedRectangle box, NodeLayout node) {
                // Node labels never get this model here; they keep SIDES from the constructor.
                return null;
            }

            public OrientedRectangle getLabelPlacement(Dimension2D size, NodeLayout node, Object parameter) {
                return null;
            }

            public Object createModelParameter(OrientedRectangle box, NodeLayout node) {
                return null;
            }
        }
        final Fifths fifths = new Fifths();
        // Without the provider, and with setLabelModelSet(true), each label falls back to the
        // model set on it.
        graph.removeDataProvider(AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY);
        // A third edge b->c crosses between the columns and carries a third label.
        final Edge[] es = {edges[0], edges[1], graph.createEdge(nodes[1], nodes[2])};
        final EdgeLabelLayout[] els = {edgeLabels[0], edgeLabels[1], new EdgeLabelLayout()};
        els[2].setOrientedBox(new OrientedBox(-500, -500, 10, 20));
        graph.getLabelFactory().addEdgeLabelLayout(es[2], els[2]);
        for (int i = 0; i < 3; i++) {
            els[i].setLabelModel(fifths);
        }
        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        labeling.setLabelModelSet(true);
        labeling.doLayout(graph);

        // Four node labels, four node boxes and three edge labels make 11 boxes that must be
        // pairwise disjoint.
        final RectD[] all = new RectD[11];
        for (int i = 0; i < 4; i++) {
            final NodeLabelLayout l = nodeLabels[i];
            assertTrue(Arrays.asList(SIDES.getParameters(null, null)).contains(l.getModelParameter()));
            assertEquals(box(l), SIDES.getLabelPlacement(new Dimension2D(40, 10), graph.getLayout(nodes[i]), l.getModelParameter()).getBoundingBox());
            all[i] = box(l);
            all[i + 4] = graph.getRectangle(nodes[i]);
        }
        for (int i = 0; i < 3; i++) {
            assertTrue(Arrays.asList(fifths.places).contains(els[i].getModelParameter()));
            assertEquals(box(els[i]), fifths.getLabelPlacement(new Dimension2D(10, 20), EdgeShifter.getPath(graph, es[i]), els[i].getModelParameter()).getBoundingBox());
            all[i + 8] = box(els[i]);
        }
        // no label overlaps another label or a node
        for (int i = 0; i < all.length; i++) {
            for (int j = i + 1; j < all.length; j++) {
                assertFalse(i + " overlaps " + j, RectD.intersects(all[i], all[j]));
            }
        }

        // a label out of the selection keeps its box
        nodeLabels[3].setOrientedBox(new OrientedBox(900, 900, 40, 10));
        final ItemList selected = new ItemList();
        selected.add(nodeLabels[0]);
        // Only a's label is in the set to place, so d's label, moved to 900,900, is left alone.
        labeling.placeLabelsForSets(graph, selected, new ItemList());
        assertEquals(new RectD(900, 900, 40, 10), box(nodeLabels[3]));

        // a provider's model wins: halfway is none of the fifths
        final DataMap models = DataProviderFactory.createDataMap();
        models.set(els[0], RATIOS);
        // With a provider entry for els[0], RATIOS wins over fifths, and halfway gives box 10,55
        // again.
        graph.addDataProvider(AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY, models);
        labeling.doLayout(graph);
        assertEquals(new RectD(10, 55, 10, 20), box(els[0]));
    }

    @Test
    public void fixedLabelsKeepTheirPlaceAndOthersGoAroundThem() {
        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        // only b's label is placed; a's label stands where b's first place is
        nodeLabels[0].setOrientedBox(new OrientedBox(30, -12, 40, 10));
        final ItemList selected = new ItemList();
        selected.add(nodeLabels[1]);
        // b's first place is taken by a's label, so b's label goes below to 30,32; a's label and
        // the edge labels outside the set keep their boxes.
        labeling.placeLabelsForSets(graph, selected, new ItemList());
        assertEquals(new RectD(30, -12, 40, 10), box(nodeLabels[0]));
        assertEquals(new RectD(-500, -500, 10, 20), box(edgeLabels[0]));
        assertEquals(new RectD(30, 32, 40, 10), box(nodeLabels[1]));

        // the same through a provider: false fixes the label
        final DataMap movable = DataProviderFactory.createDataMap();
        // Only edgeLabels[1] is marked true; every other label has no entry and is treated as
        // fixed, so c's label stays at -500,-500.
        movable.setBool(edgeLabels[1], true);
        graph.addDataProvider("movable", movable);
        labeling.placeLabelsFor(graph, "movable");
        assertEquals(new RectD(-500, -500, 40, 10), box(nodeLabels[2]));
        // b->d's halfway point is 50,65, which puts a 10 by 20 label at 45,55.
        assertEquals(new RectD(45, 55, 10, 20), box(edgeLabels[1]));

        // a label inside its node is fixed when its model cannot place it freely
        nodeLabels[3].setOrientedBox(new OrientedBox(40, 105, 20, 10));
        // The 20 by 10 box at 40,105 lies inside d, which spans 35 to 65 across and 100 to 130
        // down, and doLayout leaves it there.
        labeling.doLayout(graph);
        assertEquals(new RectD(40, 105, 20, 10), box(nodeLabels[3]));
    }

    @Test
    public void candidatesThatOverlapNodesOrEdgesAreDropped() {
        // a node above a and an edge above c cover their first places
        final Node top = graph.createNode();
        // top spans y -40 to -10, so it covers a's place above, which spans y -12 to -2.
        graph.setLocation(top, 0, -40);
        final Node left = graph.createNode();
        final Node right = graph.createNode();
        graph.setLocation(left, -100, 70);
        graph.setLocation(right, -60, 70);
        graph.createEdge(left, right);
        // The edge runs along y 93 from -80 to 100, across c's place above, which spans y 88 to
        // 98.
        graph.setTargetPointAbs(graph.lastEdge(), new PointD(100, 93));
        graph.setSourcePointAbs(graph.lastEdge(), new PointD(-80, 93));

        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        // By default neither obstacle moves a label, and both keep their first place.
        labeling.doLayout(graph);
        assertEquals(new RectD(-5, -12, 40, 10), box(nodeLabels[0]));
        assertEquals(new RectD(-5, 88, 40, 10), box(nodeLabels[2]));

        // With setLabelModelSet(true), the node top pushes a's label below, while the edge still
        // leaves c's label at y 88.
        labeling.setLabelModelSet(true);
        labeling.doLayout(graph);
        assertEquals(new RectD(-5, 32, 40, 10), box(nodeLabels[0]));
        assertEquals(new RectD(-5, 88, 40, 10), box(nodeLabels[2]));

        // now a's place below overlaps its edge, and its place right overlaps b
        labeling.setSelfLoopLabels(true);
        labeling.doLayout(graph);
        // For a, the place below at -5,32 crosses the edge a->c at x 15 and the place right at
        // 32,10 overlaps b, so left at -2 - 40 = -42 wins. For c, the place above crosses the
        // horizontal edge, so c's label goes below to y 132.
        assertEquals(new RectD(-42, 10, 40, 10), box(nodeLabels[0]));
        assertEquals(new RectD(-5, 132, 40, 10), box(nodeLabels[2]));
        // the edge labels overlap their own edges, which does not count
        assertEquals(new RectD(10, 55, 10, 20), box(edgeLabels[0]));
    }

    @Test
    public void fixedLabelsNeedNoGroupIdProviders() {
        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        // With fixed labels and setSelfLoopLabels on, the layout still completes, the edge label
        // sits halfway and no labels overlap.
        labeling.setFixedLabels(true);
        labeling.setSelfLoopLabels(true);
        labeling.doLayout(graph);
        assertEquals(new RectD(10, 55, 10, 20), box(edgeLabels[0]));
        assertNoOverlaps();
    }

    @Test
    public void withoutCostModelRatiosNearTheEndsCostLess() {
        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        // With no cost model, ratio 0.25 beats the 0.5 that a->c gets otherwise.
        labeling.setCostModel(null);
        labeling.doLayout(graph);
        assertEquals(0.25, ((RatioParameter) edgeLabels[0].getModelParameter()).getRatio(), 0);
        assertEquals(new RectD(10, 30, 10, 20), box(edgeLabels[0]));
    }

    @Test
    public void nodesWithoutSizeAreRefused() {
        // c gets width 0 while keeping height 30; canLayout rejects the graph, and doLayout throws
        // an IllegalArgumentException whose message names zero width/height.
        graph.setSize(nodes[2], 0, 30);
        final GreedyLabelingAlgorithm labeling = new GreedyLabelingAlgorithm();
        assertFalse(labeling.canLayout(graph));
        try {
            labeling.doLayout(graph);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("zero width/height"));
        }
    }
}
