/*
 * Finds overlapping pairs of BoxItem boxes by sorting them on their left edges. It keeps a list of
 * boxes that may still reach the current one, and tests the current box only against those.
 */
package dalrarel.graph.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the pairs of intersecting boxes by a sweep from left to right.
 */
public final class Sweep {
    private Sweep() {
    }

    /** Receives the pairs a sweep finds. */
    public interface PairVisitor {
        void check(Object item1, Object item2);
    }

    /** Hands each pair of {@link BoxItem}s whose boxes share an area to the visitor, once. */
    public static void sweep(Collection items, PairVisitor visitor) {
        final List sorted = new ArrayList(items);
        // Sorts a copy, leaving the caller's collection unchanged; every item must be a BoxItem,
        // or the casts throw ClassCastException.
        sorted.sort(Comparator.comparingDouble(o -> ((BoxItem) o).getBox().x));
        final List open = new ArrayList();
        for (Object o : sorted) {
            final RectD box = ((BoxItem) o).getBox();
            // Later boxes start at box.x or further right, and overlap needs strict x overlap, so
            // a box ending at or before box.x can never meet them and is dropped.
            open.removeIf(a -> ((BoxItem) a).getBox().getMaxX() <= box.x);
            for (Object a : open) {
                if (box.intersects(((BoxItem) a).getBox())) {
                    // Each pair is reported once, when its later box in sort order is reached,
                    // with the earlier item first.
                    visitor.check(a, o);
                }
            }
            open.add(o);
        }
    }
}
