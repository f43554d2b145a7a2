package dalrarel.A.G.C;

/** Keys of the orthogonal engine's edge data. */
public interface A_2 {
    /** Key of the provider that gives each edge its spacing (a {@link D_2}). */
    Object э = "dalrarel.A.G.C.A_2.EDGE_SPACING_KEY";
}
