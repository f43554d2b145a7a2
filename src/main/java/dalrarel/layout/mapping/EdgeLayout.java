/*
 * The layouters read and write this through the layout graph. Bends are indexed from 0 to
 * pointCount() - 1 in path order, from the source end to the target end.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.PointD;

/**
 * The path of an edge: its ports, relative to the centers of its end nodes, and its bends in
 * absolute coordinates.
 */
public interface EdgeLayout {
    int pointCount();

    PointD getPoint(int index);

    void setPoint(int index, double x, double y);

    void addPoint(double x, double y);

    void clearPoints();

    PointD getSourcePoint();

    PointD getTargetPoint();

    void setSourcePoint(PointD point);

    void setTargetPoint(PointD point);
}
