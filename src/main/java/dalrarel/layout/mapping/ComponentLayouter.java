package dalrarel.layout.mapping;

import dalrarel.graph.algo.Components;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.util.PartitionHelper;
import dalrarel.graphlib.layout.transform.GraphTranslator;

/**
 * A stage that lets its core lay out each connected component on its own and puts the components
 * side by side, in a row from the first one's corner, their tops aligned. A graph of one
 * component goes to the core as it is.
 */
public class ComponentLayouter extends AbstractLayoutStage {
    private byte flags;
    private double spacing = 20;

    /** Flags of the arrangement; the row arrangement reads none. */
    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public boolean canLayout(LayoutGraph graph) {
        final NodeMap component = graph.createNodeMap();
        final int count = Components.connectedComponents(graph, component);
        if (count < 2) {
            return canLayoutCore(graph);
        }
        boolean can = true;
        final PartitionHelper parts = new PartitionHelper(graph, component);
        for (int i = 0; i < count && can; i++) {
            parts.showPartition(Integer.valueOf(i));
            can = canLayoutCore(graph);
        }
        parts.restoreAll();
        return can;
    }

    public void doLayout(LayoutGraph graph) {
        final NodeMap component = graph.createNodeMap();
        final int count = Components.connectedComponents(graph, component);
        if (count < 2) {
            doLayoutCore(graph);
            return;
        }
        final PartitionHelper parts = new PartitionHelper(graph, component);
        double x = 0;
        double y = 0;
        try {
            for (int i = 0; i < count; i++) {
                parts.showPartition(Integer.valueOf(i));
                doLayoutCore(graph);
                final RectD box = graph.getBounds();
                if (i == 0) {
                    x = box.x;
                    y = box.y;
                }
                GraphTranslator.translate(graph, x - box.x, y - box.y);
                x += box.width + spacing;
            }
        } finally {
            parts.restoreAll();
        }
    }
}
