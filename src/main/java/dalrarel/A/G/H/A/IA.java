/*
 * Forwards spacing and edge-style settings to the two objects given at construction: C and D go to
 * the TreeCoreLayouter, E to the LayoutSupport. Nothing is stored here.
 */
package dalrarel.A.G.H.A;

import layout.balance.LayoutSupport;
import layout.balance.TreeCoreLayouter;

/**
 * The distances of the layered engine: between rows (D) and between neighbours in a row (E). C
 * asks for orthogonal edges between the rows.
 */
public class IA {
    private final TreeCoreLayouter engine;
    private final LayoutSupport placer;

    public IA(TreeCoreLayouter engine, LayoutSupport placer) {
        this.engine = engine;
        this.placer = placer;
    }

    public void C(boolean orthogonal) { engine.setOrthogonalEdges(orthogonal); }

    public void D(double spacing) { engine.setLayerSpacing(spacing); }

    public void E(double spacing) { placer.setNodeSpacing(spacing); }
}
