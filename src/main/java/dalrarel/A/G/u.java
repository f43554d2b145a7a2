/*
 * Æ just calls setMirrorMask with the same int; implementations supply only setMirrorMask.
 */
package dalrarel.A.G;

/** The orientation layouter under its short name; see {@link dalrarel.layout.mapping.OrientationLayouter}. */
public interface u {
    void setMirrorMask(int mirrorMask);

    default void Æ(int mirrorMask) { setMirrorMask(mirrorMask); }
}
