package dalrarel.graph.base;

/**
 * A data provider whose values can be set: the same as a {@link WritableDataProvider}.
 */
public interface MutableDataProvider extends WritableDataProvider {
}
