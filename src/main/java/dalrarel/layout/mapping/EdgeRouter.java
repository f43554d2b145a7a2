package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.geom.RectD;

/**
 * Collects the label boxes a layout places, each where it was placed.
 */
public class EdgeRouter implements LayoutContext {
    private final List boxes = new ArrayList();

    public void add(LayoutGraph graph, RectD box) {
        boxes.add(new RectD(box));
    }

    /** Takes the label's box where it is now. */
    public void route(LayoutGraph graph, EdgeLabel label) {
        add(graph, label.getOrientedBox().getBoundingBox());
    }
}
