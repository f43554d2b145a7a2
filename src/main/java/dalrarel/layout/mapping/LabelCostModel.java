/*
 * One method, so any class can plug in its own rating of candidates.
 */
package dalrarel.layout.mapping;

/**
 * Rates label candidates: the lower the cost, the better the candidate.
 */
public interface LabelCostModel {
    double getCost(EdgeLabelCost candidate);
}
