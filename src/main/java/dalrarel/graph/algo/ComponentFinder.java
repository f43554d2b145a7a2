package dalrarel.graph.algo;

/**
 * Graph algorithms.
 */
public final class ComponentFinder {
    private ComponentFinder() {
    }
}
