/*
 * Wraps the context layouter so that a core of type n is cast to Layouter on the way in; E and ě
 * forward to the inherited setters.
 */
package dalrarel.A.G.D;

import dalrarel.A.G.n;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.mapping.Layouter;

/** The recursive group layouter under its short name; see {@link ContextLayouter}. */
public class B extends ContextLayouter {
    public B(n core) {
        super((Layouter) core);
    }

    public B(n core, D provider) {
        super((Layouter) core, provider);
    }

    public void E(D provider) { setNodeBoundsProvider(provider); }

    public void ě(boolean keep) { setKeepCenters(keep); }
}
