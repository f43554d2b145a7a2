package dalrarel.A.G;

import dalrarel.graph.geom.PointD;

/** An edge layout under its short name; see {@link dalrarel.layout.mapping.EdgeLayout}. */
public interface P_2 {
    void clearPoints();

    void addPoint(double x, double y);

    void setSourcePoint(PointD point);

    void setTargetPoint(PointD point);
}
