/*
 * Never reads the candidate, so even null gets cost zero and every tie is left to the caller's
 * order.
 */
package dalrarel.layout.mapping;

/**
 * The cost model that rates every candidate 0, so the order the label model gives decides.
 */
public class DefaultLabelCostModel implements LabelCostModel {
    public double getCost(EdgeLabelCost candidate) {
        return 0;
    }
}
