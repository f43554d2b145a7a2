package dalrarel.A.G.C.A.A;

/** A face in the tree of faces. */
public interface J extends I {
    /** The face that holds this one; null for the root. */
    J C();

    /** Whether the face has no box of its own: the root, or the face of a split node. */
    boolean D();
}
