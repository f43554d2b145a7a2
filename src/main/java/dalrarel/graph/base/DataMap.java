package dalrarel.graph.base;

/**
 * A map from data holders to values, readable and writable.
 */
public interface DataMap extends WritableDataProvider, dalrarel.A.A.F {
}
