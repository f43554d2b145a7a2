/*
 * Edge cursor interface; implementers supply edge(), and the default D forwards to it.
 */
package dalrarel.A.A;

import dalrarel.graph.base.Cursor;
import dalrarel.graph.base.Edge;

/** An edge cursor under its short name; see {@link dalrarel.graph.base.EdgeCursor}. */
public interface Z extends Cursor {
    Edge edge();

    default Edge D() { return edge(); }
}
