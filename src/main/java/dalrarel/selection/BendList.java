/*
 * Exposes the list's ordinary cursor under the BendCursor type. Every call on the returned cursor
 * is forwarded unchanged to the one ObjectCursor taken when bends() is called.
 */
package dalrarel.selection;

import dalrarel.graph.base.ObjectCursor;
import dalrarel.graph.base.ObjectList;

/**
 * A list of bends.
 */
public class BendList extends ObjectList {
    public BendCursor bends() {
        // Each bends() call takes its own cursor, so two bend cursors move independently.
        final ObjectCursor c = cursor();
        // Nothing is filtered or cast here, so callers that cast current() to Bend depend on the
        // list holding only bends.
        return new BendCursor() {
            public boolean ok() {
                return c.ok();
            }

            public Object current() {
                return c.current();
            }

            public void next() {
                c.next();
            }

            public void prev() {
                c.prev();
            }

            public void toFirst() {
                c.toFirst();
            }

            public void toLast() {
                c.toLast();
            }

            public int size() {
                return c.size();
            }
        };
    }
}
