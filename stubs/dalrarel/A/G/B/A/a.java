package dalrarel.A.G.B.A;

/**
 * Stand-in for the spring embedder's handler of fixed-bounds groups: with one set, the embedder
 * keeps the groups the provider under {@link #O} marks in their boxes.
 */
public class a {
    public static final Object O = "dalrarel.A.G.B.A.a.FIXED_BOUNDS_KEY";
}
