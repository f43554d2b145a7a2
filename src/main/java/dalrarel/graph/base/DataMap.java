package dalrarel.graph.base;

/**
 * A map from data holders to values, readable and writable.
 */
public interface DataMap extends MutableDataProvider, dalrarel.A.A.F {
}
