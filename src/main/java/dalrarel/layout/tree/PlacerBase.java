package dalrarel.layout.tree;

/**
 * The base of the tree node placers.
 */
public abstract class PlacerBase {
    /** Read only to break out of loops; nothing sets it. */
    public static boolean FLAG;

    /** Read only to break out of loops; nothing sets it. */
    public static boolean ABORTED;
}
