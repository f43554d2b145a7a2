package dalrarel.layout.mapping;

/**
 * A layout stage: a layouter that does its work around a core layouter.
 */
public interface CoreLayouterHolder extends Layouter, dalrarel.A.G.Q_2 {
    Layouter getCoreLayouter();

    void setCoreLayouter(Layouter core);
}
