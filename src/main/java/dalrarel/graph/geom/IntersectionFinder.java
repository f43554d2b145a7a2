/*
 * Reports every pair of rectangles, oriented boxes and segments whose upright bounding boxes touch
 * or overlap. It works out each item's box once, then compares all pairs of boxes; the handler
 * decides whether the shapes themselves meet.
 */
package dalrarel.graph.geom;

import java.util.Collection;

/**
 * Finds the pairs of shapes (rectangles, oriented boxes, segments) whose bounding boxes meet.
 */
public final class IntersectionFinder {
    /** Receives each pair found; it makes the exact test itself. */
    public interface PairHandler {
        void handlePair(Object first, Object second);
    }

    private IntersectionFinder() {
    }

    /** Hands every pair of the shapes whose bounding boxes meet, borders included, to the handler. */
    public static void findIntersections(Collection shapes, PairHandler handler) {
        // Each bound is computed once per item, so the quadratic pair loop only compares numbers.
        // A RectD item is used as its own bound, not copied.
        final Object[] items = shapes.toArray();
        final RectD[] bounds = new RectD[items.length];
        for (int i = 0; i < items.length; i++) {
            bounds[i] = boundsOf(items[i]);
        }
        for (int i = 0; i < items.length; i++) {
            // Starting j at i + 1 visits each unordered pair once, in collection order, and never
            // pairs an item with itself.
            for (int j = i + 1; j < items.length; j++) {
                // Closed intervals on both axes, so boxes that only share an edge or corner still
                // count: [0, 0, 1, 1] and [1, 1, 1, 1] meet since 1 <= 1.
                if (bounds[i].x <= bounds[j].getMaxX() && bounds[j].x <= bounds[i].getMaxX()
                        && bounds[i].y <= bounds[j].getMaxY() && bounds[j].y <= bounds[i].getMaxY()) {
                    handler.handlePair(items[i], items[j]);
                }
            }
        }
    }

    private static RectD boundsOf(Object shape) {
        if (shape instanceof RectD) {
            return (RectD) shape;
        }
        if (shape instanceof OrientedBox) {
            return ((OrientedBox) shape).getBoundingBox();
        }
        // Anything that is neither a RectD nor an OrientedBox is cast to LineSegment, so other
        // types throw ClassCastException here. The segment's bound starts empty and grows to span
        // its two end points.
        final LineSegment s = (LineSegment) shape;
        final RectD r = new RectD();
        r.add(s.getFirstEndPoint());
        r.add(s.getSecondEndPoint());
        return r;
    }
}
