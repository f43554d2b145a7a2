/*
 * Derives the int, double and boolean reads of a data provider from one object read, so a subclass
 * need only override get. Values that are not numbers read as 0 and 0.0, and anything but
 * Boolean.TRUE reads as false.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataProvider;

/**
 * A data provider whose typed values all come from {@link #get(Object)}: numbers give the int and
 * double values, Boolean.TRUE gives true. Subclasses override what they provide.
 */
public abstract class ObjectDataProvider implements DataProvider {
    /**
     * With no override every holder reads as null, so getInt gives 0, getDouble 0.0 and getBool
     * false.
     */
    public Object get(Object dataHolder) {
        return null;
    }

    public int getInt(Object dataHolder) {
        final Object value = get(dataHolder);
        // intValue truncates, so a Double of 2.7 reads as 2 and one of -2.7 reads as -2.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(Object dataHolder) {
        final Object value = get(dataHolder);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    public boolean getBool(Object dataHolder) {
        // Only Boolean.TRUE counts, so a String "true" or a null value reads as false.
        return Boolean.TRUE.equals(get(dataHolder));
    }
}
