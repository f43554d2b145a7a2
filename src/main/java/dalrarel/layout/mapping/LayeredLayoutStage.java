/*
 * canLayout and doLayout pass straight to the core, so this class splits nothing itself;
 * placeLayer is the helper for subclasses and moves one layer's nodes and bends by a single
 * offset. The grid size and the minimum size key are stored here for subclasses and callers to
 * read.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.grouping.LayoutDataKeys;

/**
 * A stage that lays out the graph part by part with its core layouter; subclasses choose the
 * parts (layers) and place each one with {@link #placeLayer}.
 */
public class LayeredLayoutStage extends AbstractLayoutStage {
    private double gridSize;
    /**
     * Starts as the grouping package's minimum size key; this class gives no setter for it.
     */
    private Object minimumSizeKey = LayoutDataKeys.MINIMUM_SIZE_KEY;

    public LayeredLayoutStage() {
    }

    public LayeredLayoutStage(Layouter coreLayouter) {
        super(coreLayouter);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    /** Lays out the part of the graph that is visible. */
    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
    }

    /** The grid the layers are placed on; 0, the default, for none. */
    public double getGridSize() {
        return gridSize;
    }

    public void setGridSize(double gridSize) {
        this.gridSize = gridSize;
    }

    /** The key of the provider that gives the minimum sizes of group nodes. */
    public Object getMinimumSize2() {
        return minimumSizeKey;
    }

    /** Moves the nodes and the bends of the edges of a layer so that its bounds start at the location. */
    protected void placeLayer(LayoutGraph graph, NodeList nodes, EdgeList edges, PointD location, RectD bounds) {
        // The offset takes the bounds' corner onto the location: bounds at (10, 20) and location
        // (0, 0) give dx -10 and dy -20 for every node and bend.
        final double dx = location.x - bounds.x;
        final double dy = location.y - bounds.y;
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            // Upper left corners shift; ports are stored relative to node centers, so they follow
            // their nodes without change.
            graph.setLocation(nc.node(), graph.getX(nc.node()) + dx, graph.getY(nc.node()) + dy);
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            // Edges not in the list keep their bends, even when one of their end nodes moved.
            EdgeShifter.moveBends(graph.getLayout(ec.edge()), dx, dy);
        }
    }
}
