/*
 * Defines a forward-only walk over points: check ok, read point, then call next.
 */
package dalrarel.graph.geom;

/**
 * A cursor over points.
 */
public interface PointCursor {
    boolean ok();

    PointD point();

    void next();
}
