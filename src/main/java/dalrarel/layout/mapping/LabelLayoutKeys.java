/*
 * Gives the edge box key a label-data name, so code using either name finds the translator's
 * PlacedRect arrays.
 */
package dalrarel.layout.mapping;

/**
 * Keys of the label data a layouter's core reads.
 */
public final class LabelLayoutKeys {
    private LabelLayoutKeys() {
    }

    /** The label data of each edge: the same as {@link LayoutKeys#EDGE_BOXES}. */
    public static final Object EDGE_LABEL_DATA_KEY = LayoutKeys.EDGE_BOXES;
}
