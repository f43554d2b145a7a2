package dalrarel.graph.layout.hierarchic.core;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;

/**
 * STAND-IN for the layered layout engine, as FixedGroupLayoutStage configures it: to lay out
 * only the edges an edge data key selects. It keeps every node where it is and lets the selected
 * edges (all edges without a key or provider) run straight from center to center. Orientation,
 * minimum distance and sort weight are kept but change nothing here.
 */
public class HierarchicLayouter implements Layouter {
    private final DistanceSettings distanceSettings = new DistanceSettings();
    private Object edgeDataKey;
    private byte orientation;
    private double sortWeight;

    public void setEdgeDataKey(Object key) {
        edgeDataKey = key;
    }

    public void setOrientation(byte orientation) {
        this.orientation = orientation;
    }

    public void setSortWeight(double weight) {
        sortWeight = weight;
    }

    public DistanceSettings getDistanceSettings() {
        return distanceSettings;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        final DataProvider selected = edgeDataKey != null ? graph.getDataProvider(edgeDataKey) : null;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (selected == null || selected.getBool(ec.edge())) {
                EdgeShifter.resetPath(graph, ec.edge());
            }
        }
    }

    /** The distances the engine keeps between its elements. */
    public static class DistanceSettings {
        private double minimumDistance;

        public void setMinimumDistance(double distance) {
            minimumDistance = distance;
        }
    }
}
