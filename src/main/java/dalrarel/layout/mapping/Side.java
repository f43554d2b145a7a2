/*
 * Names four segment directions; isVertical is true for UP and DOWN only.
 */
package dalrarel.layout.mapping;

/**
 * The direction an edge segment runs in.
 */
public enum Side {
    UP, RIGHT, DOWN, LEFT;

    public boolean isVertical() {
        return this == UP || this == DOWN;
    }
}
