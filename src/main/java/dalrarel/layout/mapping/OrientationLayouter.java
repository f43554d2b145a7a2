/*
 * Wraps a core layouter so that the core always works top to bottom. doLayout maps every node,
 * edge and label into core coordinates, runs the core, and maps everything back in a finally
 * block, so the graph is restored even when the core throws. Both directions use one map method
 * whose two branches invert each other. The mirror mask, indexed by orientation, flips x in core
 * space. Only top to bottom without mirroring skips the mapping entirely.
 */
package dalrarel.layout.mapping;

import java.util.Iterator;

import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridModel;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.PointD;

/**
 * A stage that lets its core lay out from top to bottom and turns the result to the orientation
 * it was given. Where the orientation is mirrored, the core's left-to-right order becomes
 * top-to-bottom or stays left-to-right instead of being reversed by the turn.
 */
public class OrientationLayouter extends AbstractLayoutStage implements dalrarel.A.G.u {
    /**
     * The orientation values are also bit positions in the mirror mask: orientation 2 is bit value
     * 4.
     */
    public static final byte TOP_TO_BOTTOM = 0;
    public static final byte LEFT_TO_RIGHT = 1;
    public static final byte BOTTOM_TO_TOP = 2;
    public static final byte RIGHT_TO_LEFT = 3;

    private byte orientation = TOP_TO_BOTTOM;
    /**
     * Defaults to 6, which mirrors left to right and bottom to top; setMirrored(true) sets the
     * same mask.
     */
    private int mirrorMask = (1 << LEFT_TO_RIGHT) | (1 << BOTTOM_TO_TOP);

    public OrientationLayouter() {
    }

    public OrientationLayouter(byte orientation) {
        this.orientation = orientation;
    }

    public OrientationLayouter(Layouter core) {
        super(core);
    }

    public byte getOrientation() {
        return orientation;
    }

    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    /** Bit (1 &lt;&lt; orientation) set means that orientation is mirrored. */
    public int getMirrorMask() {
        return mirrorMask;
    }

    public void setMirrorMask(int mirrorMask) {
        this.mirrorMask = mirrorMask;
    }

    /** Mirrors the turned orientations, or none. */
    public void setMirrored(boolean mirrored) {
        mirrorMask = mirrored ? (1 << LEFT_TO_RIGHT) | (1 << BOTTOM_TO_TOP) : 0;
    }

    public void setMirroring(boolean mirrored) {
        setMirrored(mirrored);
    }

    public void setFlipped(boolean flipped) {
        setMirrored(flipped);
    }

    /** Whether the orientation is mirrored. */
    public boolean isFlipped(byte orientation) {
        // Example: the default mask 6 with LEFT_TO_RIGHT gives 6 & 2, which is nonzero, so it is
        // mirrored; TOP_TO_BOTTOM gives 6 & 1 = 0.
        return (mirrorMask & (1 << orientation)) != 0;
    }

    public boolean hasFlag(byte orientation) {
        return isFlipped(orientation);
    }

    public boolean isVertical(byte orientation) {
        // Any value other than the two vertical ones, including a value outside 0 to 3, counts as
        // horizontal and makes transform swap node sizes.
        return orientation == TOP_TO_BOTTOM || orientation == BOTTOM_TO_TOP;
    }

    public boolean isHorizontal(byte orientation) {
        return !isVertical(orientation);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // Here every point maps to itself, so the stage runs the core directly without two full
        // passes over the graph.
        if (orientation == TOP_TO_BOTTOM && !isFlipped(orientation)) {
            doLayoutCore(graph);
            return;
        }
        // Mapping back sits in finally, so an exception from the core still leaves the graph in
        // oriented coordinates.
        transform(graph, false);
        try {
            doLayoutCore(graph);
        } finally {
            transform(graph, true);
        }
    }

    /** Maps a point from core coordinates to the oriented ones, or back. */
    PointD map(double x, double y, boolean toOriented) {
        // On the way out the mirror flips x before the turn; on the way back it flips x after the
        // reverse turn, so each direction undoes the other exactly.
        final boolean mirror = isFlipped(orientation);
        if (toOriented) {
            if (mirror) {
                x = -x;
            }
            switch (orientation) {
                case LEFT_TO_RIGHT:
                    // Example with the default mask: core point (5, 20) is mirrored to (-5, 20)
                    // and turns to (20, 5), so depth runs left to right and the core's
                    // left-to-right order runs top to bottom; without the mirror the result would
                    // be (20, -5).
                    return new PointD(y, -x);
                case BOTTOM_TO_TOP:
                    return new PointD(-x, -y);
                case RIGHT_TO_LEFT:
                    return new PointD(-y, x);
                default:
                    return new PointD(x, y);
            }
        }
        final PointD p;
        switch (orientation) {
            case LEFT_TO_RIGHT:
                // Inverse of the LEFT_TO_RIGHT case above: (20, 5) comes back as (-5, 20), and the
                // mirror restores (5, 20).
                p = new PointD(-y, x);
                break;
            case BOTTOM_TO_TOP:
                p = new PointD(-x, -y);
                break;
            case RIGHT_TO_LEFT:
                p = new PointD(y, -x);
                break;
            default:
                p = new PointD(x, y);
        }
        return mirror ? new PointD(-p.x, p.y) : p;
    }

    private PointD map(PointD p, boolean toOriented) {
        return map(p.x, p.y, toOriented);
    }

    /**
     * Moves nodes, edges and labels; on the way back also the columns and rows of the graph's
     * partition grid, whose positions the partition stage wrote in the core's coordinates, at the
     * far edge where the turn reverses the axis.
     */
    private void transform(LayoutGraph graph, boolean toOriented) {
        final GridModel grid = GridModel.fromGraph(graph);
        // Only the trip back touches the grid; nothing maps the grid into core coordinates before
        // the core runs.
        if (toOriented && grid != null) {
            for (Iterator it = grid.getColumns().iterator(); it.hasNext();) {
                final GridColumn c = (GridColumn) it.next();
                // Each position is passed as both coordinates; a column keeps x and a row keeps y.
                // Example, bottom to top with the default mask: 50 maps to (50, -50), so columns
                // stay put and rows flip, as the nodes do.
                c.setPosition(map(c.getPosition(), c.getPosition(), true).x);
            }
            for (Iterator it = grid.getRows().iterator(); it.hasNext();) {
                final GridRow r = (GridRow) it.next();
                r.setPosition(map(r.getPosition(), r.getPosition(), true).y);
            }
        }
        // Node sizes are swapped for the horizontal orientations; swapping on both trips restores
        // the original width and height.
        final boolean swap = isHorizontal(orientation);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            // The center is read before the size swap and written after it, so the node ends at
            // the mapped center whatever setSize does to its position.
            final PointD c = map(graph.getCenter(v), toOriented);
            if (swap) {
                graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
            }
            graph.setCenter(v, c);
            final NodeLabelLayout[] labels = graph.getLabelLayout(v);
            for (int i = 0; i < labels.length; i++) {
                // Only the label box's center moves; its size is not swapped, even when the node's
                // size is.
                transform(labels[i].getOrientedBox(), toOriented);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final EdgeLayout l = graph.getLayout(e);
            // map adds no translation, so the same turn applies to absolute points and to offsets
            // alike.
            l.setSourcePoint(map(l.getSourcePoint(), toOriented));
            l.setTargetPoint(map(l.getTargetPoint(), toOriented));
            // Bends are rewritten in place, so the point count and order stay the same.
            for (int i = 0; i < l.pointCount(); i++) {
                final PointD p = map(l.getPoint(i), toOriented);
                l.setPoint(i, p.x, p.y);
            }
            final EdgeLabelLayout[] labels = graph.getLabelLayout(e);
            for (int i = 0; i < labels.length; i++) {
                transform(labels[i].getOrientedBox(), toOriented);
            }
        }
    }

    /** Moves the box's center and keeps it upright. */
    private void transform(OrientedBox box, boolean toOriented) {
        final PointD c = map(box.getCenter(), toOriented);
        box.setCenter(c.x, c.y);
    }

    public byte orientation() {
        return getOrientation();
    }

    public boolean isReversed(byte orientation) {
        return isFlipped(orientation);
    }
}
