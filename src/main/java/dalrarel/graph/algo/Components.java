package dalrarel.graph.algo;

/**
 * Graph algorithms.
 */
public final class Components {
    private Components() {
    }
}
