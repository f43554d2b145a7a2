/*
 * Second names for the two label keys: each holds the same object, so either name reaches one
 * provider.
 */
package dalrarel.layout.mapping;

/**
 * The label keys of {@link LabelKeys} under other names.
 */
public final class GraphDataKeys {
    private GraphDataKeys() {
    }

    public static final Object NODE_LABELS_DPKEY = LabelKeys.NODE_LABEL_DPKEY;

    public static final Object EDGE_LABELS_DPKEY = LabelKeys.EDGE_LABEL_DPKEY;
}
