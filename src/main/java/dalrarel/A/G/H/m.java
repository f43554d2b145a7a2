/*
 * Builds a layered engine whose node placer wraps a RowBalancer. The IA and M handles returned by
 * ɐ and ȑ forward setting calls to this engine and that balancer.
 */
package dalrarel.A.G.H;

import dalrarel.A.G.H.A.CA;
import dalrarel.A.G.H.A.IA;
import dalrarel.A.G.H.A.M;
import dalrarel.A.G.RA;
import layout.balance.LabelAwareLayouter;
import layout.balance.RowBalancer;
import layout.balance.TreeCoreLayouter;

/**
 * The layered engine under its short name; see {@link TreeCoreLayouter}. Its node placer is a
 * RowBalancer wrapped by a LabelAwareLayouter, whose gap between neighbours {@link #ɐ} sets.
 */
public class m extends TreeCoreLayouter {
    /** The same key as {@link #SAVED_KEY}. */
    public static final Object ը = SAVED_KEY;

    /**
     * Field initializers run before the constructor body, so the balancer exists when IA gets it
     * and when the constructor wraps it.
     */
    private final RowBalancer balancer = new RowBalancer();
    private final IA distances = new IA(this, balancer);
    private final M rows = new M(this);

    public m() {
        setNodePlacer(new LabelAwareLayouter(balancer));
    }

    /** The distances between rows and between neighbours in a row. */
    public IA ɐ() { return distances; }

    /** The alignment of the nodes in their rows. */
    public M ȑ() { return rows; }

    /** A new holder of order constraints between the nodes of the graph, which the rows honour. */
    public CA £(RA graph) { return new CA(getOrderPairs(), graph); }

    /**
     * The byte goes unchanged to setLayeringStrategy.
     */
    public void L(byte strategy) { setLayeringStrategy(strategy); }
}
