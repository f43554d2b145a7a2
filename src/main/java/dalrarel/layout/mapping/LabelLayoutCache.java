/*
 * Snapshots edge label boxes so they can be reset after a layout changes them: capture copies each
 * box in edge order, restore copies them back onto the same label objects. Call capture before
 * restore; capturing twice appends, so restore applies the older copies first and the newer ones
 * last.
 */
package dalrarel.layout.mapping;

import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.geom.OrientedBox;

/**
 * Keeps the boxes of the edge labels that {@link LabelKeys#LABEL_LAYOUT_KEY} gives, so that they
 * can be put back.
 */
public class LabelLayoutCache {
    private final List labels = new ArrayList();
    private final List boxes = new ArrayList();

    public void capture(LayoutGraph graph) {
        final DataProvider dp = graph.getDataProvider(LabelKeys.LABEL_LAYOUT_KEY);
        // A missing provider, or a null array for an edge, captures nothing.
        for (EdgeCursor ec = graph.edges(); dp != null && ec.ok(); ec.next()) {
            final LabelLayout[] ls = (LabelLayout[]) dp.get(ec.edge());
            for (int i = 0; ls != null && i < ls.length; i++) {
                labels.add(ls[i]);
                boxes.add(new OrientedBox(ls[i].getOrientedBox()));
            }
        }
    }

    public void restore(LayoutGraph graph) {
        for (int i = 0; i < labels.size(); i++) {
            ((LabelLayout) labels.get(i)).getOrientedBox().copyFrom((OrientedBox) boxes.get(i));
        }
    }
}
