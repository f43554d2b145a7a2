/*
 * Declares the read side of per-element data: one value per holder, read as an object, int, double
 * or boolean.
 */
package dalrarel.graph.base;

/**
 * Gives a value for a data holder, such as a node or an edge.
 */
public interface DataProvider extends dalrarel.A.A.K {
    Object get(Object dataHolder);

    int getInt(Object dataHolder);

    double getDouble(Object dataHolder);

    boolean getBool(Object dataHolder);
}
