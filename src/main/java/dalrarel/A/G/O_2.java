/*
 * Holds the context given at construction in a final field; l returns it.
 */
package dalrarel.A.G;

/** An entry of an edge's incidence order, with the context it belongs to. */
public class O_2 {
    private final A_2 context;

    public O_2(A_2 context) {
        this.context = context;
    }

    public A_2 l() {
        return context;
    }
}
