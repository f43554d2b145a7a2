package dalrarel.selection;

import dalrarel.graph.base.ObjectCursor;

/**
 * A cursor over bends.
 */
public interface BendCursor extends ObjectCursor {
}
