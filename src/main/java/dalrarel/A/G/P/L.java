package dalrarel.A.G.P;

/** Keys of the edge router {@link D}. */
public interface L {
    /** The edges the router works on. */
    Object ᅆ = "dalrarel.A.G.P.L.AFFECTED_EDGES_KEY";
}
