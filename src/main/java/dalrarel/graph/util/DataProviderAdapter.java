package dalrarel.graph.util;

/**
 * An {@link ObjectDataProvider} under the name the labelers extend.
 */
public abstract class DataProviderAdapter extends ObjectDataProvider {
}
