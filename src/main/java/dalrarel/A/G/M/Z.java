/*
 * Adds one accessor, N, returning Object, to the library's Cursor.
 */
package dalrarel.A.G.M;

import dalrarel.graph.base.Cursor;

/** A cursor over the faces of a planar embedding. */
public interface Z extends Cursor {
    Object N();
}
