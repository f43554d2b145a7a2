package dalrarel.layout.mapping;

/**
 * The label stage of a layouter: which labels its core translates with their nodes and edges and
 * whether edge labels are written back. It runs its core.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
    private boolean translateNodeLabels;
    private boolean translateEdgeLabels;
    private boolean writeBackEdgeLabels;

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
    }

    public void setTranslateNodeLabels(boolean translate) {
        translateNodeLabels = translate;
    }

    public void setTranslateEdgeLabels(boolean translate) {
        translateEdgeLabels = translate;
    }

    public void setWriteBackEdgeLabels(boolean writeBack) {
        writeBackEdgeLabels = writeBack;
    }
}
