package dalrarel.graph.algo;

/**
 * Graph algorithms.
 */
public final class WeightedPaths {
    private WeightedPaths() {
    }
}
