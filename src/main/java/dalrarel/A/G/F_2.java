package dalrarel.A.G;

import dalrarel.layout.mapping.FixupStage;

/** The path tidier under its short name; see {@link FixupStage}. */
public class F_2 extends FixupStage {
}
