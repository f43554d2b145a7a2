/*
 * A class holding one mutable static int, which cannot be instantiated.
 */
package dalrarel.core.layout.engine.tree;

/**
 * The flag the partition grid stage reads only to break out of its loops; nothing sets it.
 */
final class OpaqueFlags {
    static int FLAG;

    private OpaqueFlags() {
    }
}
