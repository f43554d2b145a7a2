package dalrarel.A.G;

import dalrarel.layout.mapping.Layouter;

/** A layout stage's core holder under its short name; see {@link dalrarel.layout.mapping.CoreLayouterHolder}. */
public interface Q_2 {
    Layouter getCoreLayouter();
}
