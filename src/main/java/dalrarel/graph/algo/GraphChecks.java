package dalrarel.graph.algo;

/**
 * Graph algorithms.
 */
public final class GraphChecks {
    private GraphChecks() {
    }
}
