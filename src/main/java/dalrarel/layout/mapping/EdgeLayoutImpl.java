/*
 * Keeps the bends in a list and the ports as two points. A new layout has no bends, and both ports
 * sit at the origin, which is the node centers. The copy constructor takes the other layout's
 * ports and bend points as it finds them into a list of its own, so later adds or clears on either
 * layout leave the other alone.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.geom.PointD;

/**
 * An edge layout that holds its values.
 */
public class EdgeLayoutImpl implements EdgeLayout {
    /**
     * The list holds only PointD; getPoint casts every element.
     */
    private final List points = new ArrayList();
    private PointD sourcePoint = PointD.ORIGIN;
    private PointD targetPoint = PointD.ORIGIN;

    public EdgeLayoutImpl() {
    }

    public EdgeLayoutImpl(EdgeLayout layout) {
        sourcePoint = layout.getSourcePoint();
        targetPoint = layout.getTargetPoint();
        for (int i = 0; i < layout.pointCount(); i++) {
            points.add(layout.getPoint(i));
        }
    }

    public int pointCount() {
        return points.size();
    }

    public PointD getPoint(int index) {
        return (PointD) points.get(index);
    }

    public void setPoint(int index, double x, double y) {
        // Stores a new point rather than changing the old one.
        points.set(index, new PointD(x, y));
    }

    public void addPoint(double x, double y) {
        points.add(new PointD(x, y));
    }

    public void clearPoints() {
        points.clear();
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
