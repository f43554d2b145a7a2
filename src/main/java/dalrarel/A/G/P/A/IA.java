/*
 * Two statics: an int that starts at 0, as Java ints do, and a constant string key.
 */
package dalrarel.A.G.P.A;

/** A flag that loops read to break out; nothing sets it. And the key of the edges' groups. */
public class IA {
    public static int ະ;

    /** The key under which a grouped run keeps each edge's group. */
    public static final Object ເ = "dalrarel.A.G.P.A.IA.EDGE_GROUP_KEY";
}
