package ralrazo;

/**
 * STAND-IN for a pattern based orthogonal path finder: it keeps its costs, but routes as
 * {@link LayoutKeys} does.
 */
public class EdgeMapLayouter extends LayoutKeys {
    private double bendCostFactor;
    private double nodeCrossingCost;
    private double segmentCost;

    public double getBendCostFactor() {
        return bendCostFactor;
    }

    public void setBendCostFactor(double factor) {
        bendCostFactor = factor;
    }

    public double getNodeCrossingCost() {
        return nodeCrossingCost;
    }

    public void setNodeCrossingCost(double cost) {
        nodeCrossingCost = cost;
    }

    public void setSegmentCost(double cost) {
        segmentCost = cost;
    }
}
