package dalrarel.layout.mapping;

/**
 * Hands the graph's labels to the core: see {@link LabelLayoutTranslator}.
 */
public class LabelLayouter extends LabelLayoutTranslator {
    public void setNodeLabelingEnabled(boolean enabled) {
        setTranslateNodeLabels(enabled);
    }

    public void setEdgeLabelingEnabled(boolean enabled) {
        setTranslateEdgeLabels(enabled);
    }

    public void setEdgeLabelPlacementEnabled(boolean enabled) {
        setWriteBackEdgeLabels(enabled);
    }
}
