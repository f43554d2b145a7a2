/*
 * Stores data in the inherited HashMap, so any object can be a key, and a key never set reads as
 * null, 0, 0.0 or false instead of failing. The typed setters box their value before put, and the
 * typed getters unbox what get returns. ForNodes and ForEdges add nothing but the node or edge map
 * type.
 */
package dalrarel.graph.util;

import java.util.HashMap;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.NodeIdIndex;

/**
 * A data map held in a hash map. A missing key reads as null, 0, 0.0 or false.
 */
public class HashedDataMap extends HashMap implements DataMap, NodeIdIndex {
    /**
     * Subclasses override get and put to store values elsewhere, and every typed accessor goes
     * through those two methods.
     */
    public Object get(Object key) {
        return super.get(key);
    }

    public int getInt(Object key) {
        final Object value = get(key);
        // A value that is not a number, such as a String, reads as 0, the same as a missing key.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(Object key) {
        final Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    public boolean getBool(Object key) {
        // Only a Boolean true reads as true; null or any other object gives false.
        return Boolean.TRUE.equals(get(key));
    }

    public void set(Object key, Object value) {
        put(key, value);
    }

    public void setInt(Object key, int value) {
        put(key, Integer.valueOf(value));
    }

    public void setDouble(Object key, double value) {
        put(key, Double.valueOf(value));
    }

    public void setBool(Object key, boolean value) {
        put(key, Boolean.valueOf(value));
    }

    /** The map for nodes. */
    public static class ForNodes extends HashedDataMap implements dalrarel.graph.base.NodeMap {
    }

    /** The map for edges. */
    public static class ForEdges extends HashedDataMap implements dalrarel.graph.base.EdgeMap {
    }
}
