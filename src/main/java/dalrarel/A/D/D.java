package dalrarel.A.D;

import dalrarel.graph.util.ObjectDataProvider;

/** A data provider adapter under its short name; see {@link ObjectDataProvider}. */
public class D extends ObjectDataProvider {
}
