package dalrarel.graph.util;

/**
 * Makes and wraps data providers.
 */
public final class DataProviders {
    private DataProviders() {
    }
}
