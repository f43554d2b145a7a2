/*
 * Every placed box stays in the list for the router's lifetime, and each new box is tested against
 * all of them. The graph argument is never read.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.geom.RectD;

/**
 * Places the label boxes of a layout one after the other: a box that overlaps one placed before is
 * moved down below it, as often as it takes, and is placed there.
 */
public class EdgeRouter implements LayoutContext {
    private final List placed = new ArrayList();

    public void add(LayoutGraph graph, RectD box) {
        for (int i = 0; i < placed.size(); i++) {
            final RectD other = (RectD) placed.get(i);
            if (box.intersects(other)) {
                box.setLocation(box.x, other.getMaxY());
                // Restarts the scan, since the moved box may now hit a box that was already
                // passed.
                i = -1;
            }
        }
        placed.add(new RectD(box));
    }

    /** Places the label's box, moving the label with it. */
    public void route(LayoutGraph graph, EdgeLabel label) {
        final RectD box = label.getOrientedBox().getBoundingBox();
        final double y = box.y;
        add(graph, box);
        // add moved the box in place, so the label follows by the same vertical distance.
        label.getOrientedBox().moveBy(0, box.y - y);
    }
}
