/*
 * Read side of the data maps: one getter per value type, each keyed by a data holder object.
 */
package dalrarel.A.A;

/** A data provider under its short name; see {@link dalrarel.graph.base.DataProvider}. */
public interface K {
    Object get(Object dataHolder);

    int getInt(Object dataHolder);

    double getDouble(Object dataHolder);

    boolean getBool(Object dataHolder);
}
