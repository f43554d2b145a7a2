/*
 * Ḁ is the SelfLoopLayouter's own scope key; u just calls setMode with the same byte.
 */
package dalrarel.A.G;

import dalrarel.layout.mapping.SelfLoopLayouter;

/** The self-loop layouter under its short name; see {@link SelfLoopLayouter}. */
public interface q {
    Object Ḁ = SelfLoopLayouter.SCOPE_KEY;

    void setMode(byte mode);

    default void u(byte mode) { setMode(mode); }
}
