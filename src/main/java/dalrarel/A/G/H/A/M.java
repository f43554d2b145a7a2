/*
 * Passes a row alignment value straight to the engine given at construction; no value is kept or
 * checked here.
 */
package dalrarel.A.G.H.A;

import layout.balance.TreeCoreLayouter;

/** The alignment of the layered engine's nodes in their rows; see {@link TreeCoreLayouter#setRowAlignment}. */
public class M {
    private final TreeCoreLayouter engine;

    public M(TreeCoreLayouter engine) {
        this.engine = engine;
    }

    public void A(double alignment) { engine.setRowAlignment(alignment); }
}
