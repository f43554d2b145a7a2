package dalrarel.layout.mapping;

/**
 * Keys under which the label translation hands the labels themselves to a layouter's core.
 */
public final class LabelKeys {
    private LabelKeys() {
    }

    /** The labels of each node ({@link EdgeLabel}[]). */
    public static final Object NODE_LABELS_KEY = "dalrarel.layout.mapping.LabelKeys.NODE_LABELS_KEY";

    /** The labels of each edge ({@link EdgeLabel}[]). */
    public static final Object EDGE_LABELS_KEY = "dalrarel.layout.mapping.LabelKeys.EDGE_LABELS_KEY";
}
