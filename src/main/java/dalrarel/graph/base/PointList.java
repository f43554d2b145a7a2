/*
 * Gives an ObjectList its own type, built empty, from a collection, or from a cursor read from its
 * first element.
 */
package dalrarel.graph.base;

import java.util.Collection;

/**
 * A list of points.
 */
public class PointList extends ObjectList {
    public PointList() {
    }

    public PointList(Collection points) {
        super(points);
    }

    public PointList(Cursor points) {
        super(points);
    }
}
