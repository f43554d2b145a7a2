/*
 * Type-safe set of four directions: the private constructor allows only the four constants, so
 * comparing by reference in C is enough, and toString gives the arrow.
 */
package dalrarel.A.G.C.F;

/**
 * A direction of the orthogonal grid, written as the arrow it points: up (C), right (H), down (F)
 * or left (I). Going round a box clockwise, its left side runs up, its top right, its right side
 * down and its bottom left.
 */
public final class B {
    public static final B C = new B("^");
    public static final B H = new B(">");
    public static final B F = new B("_");
    public static final B I = new B("<");

    private final String arrow;

    private B(String arrow) {
        this.arrow = arrow;
    }

    /** Whether the direction is this one. */
    public boolean C(B dir) {
        // Example: H.C(H) is true and H.C(F) is false.
        return this == dir;
    }

    public String toString() {
        return arrow;
    }
}
