package dalrarel.A.G.C.A.A;

/** A face of the cluster representation: the region a node or group takes. */
public interface I {
    /** Whether the face is a group's: it holds the faces of the group's nodes. */
    boolean A();
}
