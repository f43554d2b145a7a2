/*
 * doLayout fills the providers and box maps, rewrites offsets as relative, runs the core, then in
 * a finally block removes all four providers, moves labels whose boxes changed and restores kept
 * edge boxes, so cleanup happens even when the core throws. One identity map records each
 * PlacedRect's starting location; writeBack compares against it to tell a placed box from an
 * untouched one. The three switches default to false and are independent; with none set, no
 * provider is added.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * The label stage of a layouter. While its core runs, the labels it translates are given under
 * {@link LabelKeys} with their offsets (box anchors) relative: a node label's to its node's center,
 * an edge label's to the upper left corner of the edge's source if its port constraint is located
 * or free, else of the target; a core that works on labels makes them absolute again. Their
 * upright boxes are given too, under {@link LayoutKeys#NODE_BOXES} and
 * {@link LayoutKeys#EDGE_BOXES}, each by the offset of its center from the node's center (node
 * labels) or from the target's upper left corner (edge labels); a core that works on boxes places
 * them absolutely. Afterwards a label whose box the core placed takes that place (edge labels only
 * when they are written back), and edge labels that are not written back get their boxes back.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
    private boolean translateNodeLabels;
    private boolean translateEdgeLabels;
    private boolean writeBackEdgeLabels;

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(final LayoutGraph graph) {
        // One provider answers both label keys: a Node gets its node labels, any other key is cast
        // to Edge, so a key of another type throws ClassCastException.
        final ObjectDataProvider labels = new ObjectDataProvider() {
            public Object get(Object o) {
                return o instanceof Node ? (Object) graph.getLabelLayout((Node) o) : graph.getLabelLayout((Edge) o);
            }
        };
        final NodeMap nodeBoxes = DataProviderFactory.createNodeMap();
        final EdgeMap edgeBoxes = DataProviderFactory.createEdgeMap();
        final List kept = new ArrayList();
        // Keyed by object identity, so every box from node and edge labels keeps its own entry
        // even when two boxes hold equal values.
        final Map start = new IdentityHashMap();
        if (translateNodeLabels) {
            graph.addDataProvider(LabelKeys.NODE_LABEL_DPKEY, labels);
            graph.addDataProvider(LayoutKeys.NODE_BOXES, nodeBoxes);
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node v = nc.node();
                final LabelLayout[] ls = graph.getLabelLayout(v);
                // Boxes are built from the still absolute label boxes before the offsets below
                // turn relative; a label box centred at (110, 60) on a node centred at (100, 50)
                // gets x 10, y 10.
                nodeBoxes.set(v, boxes(ls, graph.getCenterX(v), graph.getCenterY(v), start));
                for (int i = 0; i < ls.length; i++) {
                    // The anchor becomes relative to the node's center: (95, 45) with center (100,
                    // 50) becomes (-5, -5).
                    ls[i].setOffset(ls[i].getOffsetX() - graph.getCenterX(v), ls[i].getOffsetY() - graph.getCenterY(v));
                }
            }
        }
        if (translateEdgeLabels) {
            graph.addDataProvider(LabelKeys.EDGE_LABEL_DPKEY, labels);
            graph.addDataProvider(LayoutKeys.EDGE_BOXES, edgeBoxes);
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final LabelLayout[] ls = graph.getLabelLayout(ec.edge());
                // Edge boxes measure from the target's upper left corner (getX, getY), not its
                // center, whatever the port constraint says.
                edgeBoxes.set(ec.edge(), boxes(ls, graph.getX(ec.edge().target()), graph.getY(ec.edge().target()), start));
                for (int i = 0; i < ls.length; i++) {
                    if (!writeBackEdgeLabels) {
                        // A new box made from the still absolute one, taken before the offset
                        // changes below, so the finally block can put the absolute box back.
                        kept.add(new Object[]{ls[i], new OrientedBox(ls[i].getOrientedBox())});
                    }
                    final PortConstraint pc = ls[i].getPortConstraint();
                    // Located or free: offset from the source's upper left corner; any other
                    // constraint: from the target's, the same corner the edge boxes use.
                    final Node v = pc.isLocated() || pc.isFree() ? ec.edge().source() : ec.edge().target();
                    ls[i].setOffset(ls[i].getOffsetX() - graph.getX(v), ls[i].getOffsetY() - graph.getY(v));
                }
            }
        }
        try {
            doLayoutCore(graph);
        } finally {
            graph.removeDataProvider(LabelKeys.NODE_LABEL_DPKEY);
            graph.removeDataProvider(LabelKeys.EDGE_LABEL_DPKEY);
            graph.removeDataProvider(LayoutKeys.NODE_BOXES);
            graph.removeDataProvider(LayoutKeys.EDGE_BOXES);
            // Runs over every node even when node labels were not translated; writeBack does
            // nothing for a map value that is null.
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                writeBack(graph.getLabelLayout(nc.node()), nodeBoxes.get(nc.node()), start);
            }
            // The switch sits in the loop condition, so with write-back off the loop ends at once.
            for (EdgeCursor ec = graph.edges(); ec.ok() && writeBackEdgeLabels; ec.next()) {
                writeBack(graph.getLabelLayout(ec.edge()), edgeBoxes.get(ec.edge()), start);
            }
            // Entries exist here only when write-back is off, so this never meets the edge
            // writeBack above; it returns each edge label to its box from before the layout.
            for (int i = 0; i < kept.size(); i++) {
                final Object[] k = (Object[]) kept.get(i);
                ((LabelLayout) k[0]).getOrientedBox().copyFrom((OrientedBox) k[1]);
            }
        }
    }

    /** The boxes of the labels, each at the offset of its center from (x, y), noted in start. */
    private static PlacedRect[] boxes(LabelLayout[] labels, double x, double y, Map start) {
        final PlacedRect[] boxes = new PlacedRect[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final RectD r = labels[i].getOrientedBox().getBoundingBox();
            boxes[i] = new PlacedRect(r.getCenterX() - x, r.getCenterY() - y, r.width, r.height);
            start.put(boxes[i], boxes[i].getLocation());
        }
        return boxes;
    }

    /** Moves each label whose box the core placed to that box. */
    private static void writeBack(LabelLayout[] labels, Object boxes, Map start) {
        final PlacedRect[] rects = (PlacedRect[]) boxes;
        // Stops at the shorter of the label and box arrays, so surplus labels or boxes are left
        // alone.
        for (int i = 0; rects != null && i < labels.length && i < rects.length; i++) {
            // A box still at its recorded start counts as unplaced, so a core that puts a box back
            // exactly there leaves its label untouched.
            if (!rects[i].getLocation().equals(start.get(rects[i]))) {
                final RectD old = labels[i].getOrientedBox().getBoundingBox();
                // The shift takes the label's bounding box corner onto the box's corner: old
                // corner (40, 20) and box at (100, 80) give moveBy(60, 60).
                labels[i].getOrientedBox().moveBy(rects[i].x - old.x, rects[i].y - old.y);
            }
        }
    }

    public void setTranslateNodeLabels(boolean translate) {
        translateNodeLabels = translate;
    }

    public void setTranslateEdgeLabels(boolean translate) {
        translateEdgeLabels = translate;
    }

    public void setWriteBackEdgeLabels(boolean writeBack) {
        writeBackEdgeLabels = writeBack;
    }
}
