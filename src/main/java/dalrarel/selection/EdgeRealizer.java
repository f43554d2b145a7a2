package dalrarel.selection;

import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.EdgeLayout;

/**
 * The path of an edge in a view: its ports and its bends, which are the points of its layout.
 */
public class EdgeRealizer implements EdgeLayout {
    private final BendList bends = new BendList();
    private PointD sourcePoint = PointD.ORIGIN;
    private PointD targetPoint = PointD.ORIGIN;

    public BendCursor bends() {
        return bends.bends();
    }

    public int bendCount() {
        return bends.size();
    }

    public int pointCount() {
        return bendCount();
    }

    public PointD getPoint(int index) {
        final Bend b = (Bend) bends.elementAt(index);
        return new PointD(b.x, b.y);
    }

    public void setPoint(int index, double x, double y) {
        final Bend b = (Bend) bends.elementAt(index);
        b.x = x;
        b.y = y;
    }

    public void addPoint(double x, double y) {
        bends.add(new Bend(x, y));
    }

    public void clearPoints() {
        bends.clear();
    }

    public PointD getSourcePoint() {
        return sourcePoint;
    }

    public PointD getTargetPoint() {
        return targetPoint;
    }

    public void setSourcePoint(PointD point) {
        sourcePoint = point;
    }

    public void setTargetPoint(PointD point) {
        targetPoint = point;
    }
}
