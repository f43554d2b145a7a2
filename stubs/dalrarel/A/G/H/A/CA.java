package dalrarel.A.G.H.A;

import java.util.ArrayList;
import java.util.List;

import dalrarel.A.A.Y;
import dalrarel.A.G.RA;

/**
 * STAND-IN for the order constraints of the layered engine: A(a, b) asks for b after a in their
 * row, B(a, b) for b before a. They are kept as pairs until B() drops them; the engine,
 * TreeCoreLayouter, orders its rows without them.
 */
public class CA {
    private final List pairs = new ArrayList();

    public CA(RA graph) {
    }

    public void A(Y a, Y b) {
        pairs.add(new Y[] {a, b});
    }

    public void B(Y a, Y b) {
        pairs.add(new Y[] {b, a});
    }

    public void B() {
        pairs.clear();
    }
}
