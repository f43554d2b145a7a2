package dalrarel.graph.util;

import java.util.LinkedHashMap;

/**
 * Named properties, in the order they were first put.
 */
public class PropertyMap extends LinkedHashMap {
}
