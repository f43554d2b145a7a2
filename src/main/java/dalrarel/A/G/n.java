/*
 * Two methods on RA; t calls doLayout on each value its provider gives.
 */
package dalrarel.A.G;

/**
 * A layouter under its short name: the superinterface of
 * {@link dalrarel.layout.mapping.Layouter}, which lays out an RA by its own members.
 */
public interface n {
    boolean canLayout(RA graph);

    void doLayout(RA graph);
}
