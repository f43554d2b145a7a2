package dalrarel.graph.util;

import dalrarel.graph.base.EdgeMap;

/**
 * An edge map of booleans that subclasses keep through getBool and setBool.
 */
public abstract class AbstractEdgeBoolMap extends BoolMap implements EdgeMap {
}
