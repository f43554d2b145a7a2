package dalrarel.A.G.D;

import dalrarel.layout.mapping.ComponentLayouter;

/** The component layouter, which keeps each group with its nodes, under its short name. */
public class J extends ComponentLayouter {
}
