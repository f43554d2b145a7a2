package dalrarel.A.A;

import dalrarel.graph.base.GraphStructureException;

/** A graph structure exception under its short name. */
public class R extends GraphStructureException {
    public R(String message) {
        super(message);
    }
}
