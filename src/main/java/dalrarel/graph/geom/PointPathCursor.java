/*
 * Walks the points of a list it shares with its creator, from index 0 forward.
 */
package dalrarel.graph.geom;

import java.util.List;

/**
 * A cursor over the points of a path.
 */
public class PointPathCursor implements PointCursor {
    private final List points;
    private int index;

    PointPathCursor(List points) {
        this.points = points;
    }

    public boolean ok() {
        // True while the index names a point; calling current() after the end fails in List.get.
        return index < points.size();
    }

    public PointD current() {
        return (PointD) points.get(index);
    }

    public void next() {
        index++;
    }

    public PointD point() {
        return current();
    }
}
