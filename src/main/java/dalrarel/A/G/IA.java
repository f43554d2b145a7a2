/*
 * ḣ is the inherited SCOPE_KEY object itself, so both names look up the same data.
 */
package dalrarel.A.G;

import dalrarel.layout.mapping.ParallelEdgeLayouter;

/** The parallel edge layouter under its short name; {@link #ḣ} is its scope key. */
public class IA extends ParallelEdgeLayouter {
    public static final Object ḣ = SCOPE_KEY;
}
