/*
 * A tree edge router that carries one flag, fixed at construction, marking its leaves as
 * connecting from outside their sibling row.
 */
package dalrarel.layout.tree;

/**
 * The leaf placement of {@link TreeEdgeRouter} that tells whether its leaves connect from outside
 * the row of their siblings: the reverse-edge wrapper picks their port side by it.
 */
public class LeafPlacer extends TreeEdgeRouter {
    private final boolean outer;

    public LeafPlacer(boolean outer) {
        this.outer = outer;
    }

    public boolean isOuter() {
        return outer;
    }
}
