package dalrarel.graph.util;

import dalrarel.graph.base.NodeMap;

/**
 * A node map of booleans that subclasses keep through getBool and setBool.
 */
public abstract class AbstractNodeBoolMap extends BoolMap implements NodeMap {
}
