/*
 * Adapts boolean storage to DataMap. get boxes getBool, set stores true only for a Boolean true,
 * so null or any other object writes false, and the int and double setters throw
 * UnsupportedOperationException.
 */
package dalrarel.graph.util;

import dalrarel.graph.base.DataMap;

/**
 * A data map of booleans kept elsewhere: subclasses read and write them through getBool and
 * setBool. get gives the Boolean; ints and doubles cannot be set.
 */
abstract class BoolMap extends ObjectDataProvider implements DataMap {
    public abstract boolean getBool(Object key);

    public abstract void setBool(Object key, boolean value);

    public Object get(Object key) {
        return Boolean.valueOf(getBool(key));
    }

    public void set(Object key, Object value) {
        setBool(key, Boolean.TRUE.equals(value));
    }

    public void setInt(Object key, int value) {
        throw new UnsupportedOperationException("a boolean map");
    }

    public void setDouble(Object key, double value) {
        throw new UnsupportedOperationException("a boolean map");
    }
}
