/*
 * Stores an edge's points as Bend objects in a BendList. Each point is then an item that can be
 * selected, while the EdgeLayoutImpl point methods read and write that same list.
 */
package dalrarel.selection;

import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.EdgeLayoutImpl;

/**
 * The path of an edge in a view: its ports and its bends, which are the points of its layout.
 */
public class EdgeRealizer extends EdgeLayoutImpl {
    private final BendList bends = new BendList();

    public BendCursor bends() {
        return bends.bends();
    }

    public int bendCount() {
        return bends.size();
    }

    /**
     * Every point is a bend, so the two counts are always equal.
     */
    public int pointCount() {
        return bendCount();
    }

    public PointD getPoint(int index) {
        final Bend b = (Bend) bends.elementAt(index);
        // Returns a new PointD, so changing it leaves the bend unchanged; setPoint is the way to
        // move a bend.
        return new PointD(b.x, b.y);
    }

    public void setPoint(int index, double x, double y) {
        final Bend b = (Bend) bends.elementAt(index);
        b.x = x;
        // Moves the Bend object itself, so a selection that holds this bend keeps holding it.
        b.y = y;
    }

    public void addPoint(double x, double y) {
        bends.add(new Bend(x, y));
    }

    public void clearPoints() {
        bends.clear();
    }
}
