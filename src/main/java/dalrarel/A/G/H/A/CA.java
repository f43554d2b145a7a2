package dalrarel.A.G.H.A;

import java.util.List;

import dalrarel.A.A.Y;

/**
 * The order constraints of the layered engine: A(a, b) asks for b after a in their row, B(a, b)
 * for b before a. The pairs go to the engine's list (TreeCoreLayouter.getOrderPairs), whose rows
 * honour them, until B() drops them.
 */
public class CA {
    private final List pairs;

    public CA(List pairs) {
        this.pairs = pairs;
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
