/*
 * Callback for C's walk; A gets each face once, parents before children.
 */
package dalrarel.A.G.C.A.A;

/** Visits the faces of a face index; see {@link C}. */
public interface G {
    void A(J face);
}
