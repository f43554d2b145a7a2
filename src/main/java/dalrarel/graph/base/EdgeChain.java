/*
 * Gives an ObjectList the name of an edge chain, built either empty or filled from a collection.
 */
package dalrarel.graph.base;

import java.util.Collection;

/**
 * A doubly linked list of the items along an edge, or of any objects: an {@link ObjectList}.
 */
public class EdgeChain extends ObjectList {
    public EdgeChain() {
    }

    public EdgeChain(Collection c) {
        super(c);
    }
}
