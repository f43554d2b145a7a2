/*
 * Implementers supply node(); the default B only forwards to it, so both names give one node.
 */
package dalrarel.A.A;

import dalrarel.graph.base.Cursor;
import dalrarel.graph.base.Node;

/** A node cursor under its short name; see {@link dalrarel.graph.base.NodeCursor}. */
public interface E extends Cursor {
    Node node();

    default Node B() { return node(); }
}
