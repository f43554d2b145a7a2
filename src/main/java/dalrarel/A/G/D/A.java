package dalrarel.A.G.D;

import dalrarel.layout.mapping.grouping.GroupNodeHider;

/** A stage that hides the group nodes while its core runs; see {@link GroupNodeHider}. */
public class A extends GroupNodeHider {
}
