/*
 * A layouter that wraps another one, whose core can be read and replaced.
 */
package dalrarel.layout.mapping;

/**
 * A layout stage: a layouter that does its work around a core layouter.
 */
public interface CoreLayouterHolder extends Layouter {
    Layouter getCoreLayouter();

    void setCoreLayouter(Layouter core);
}
