/*
 * Only two distinct keys exist; the plural names alias them, so a provider added under one name is
 * found under the other.
 */
package dalrarel.layout.mapping;

/**
 * Keys of the providers that give each node or edge its labels, as an array of LabelLayout, while
 * the label stage hands them to a layouter's core. Several names stand for one key.
 */
public final class LabelKeys {
    private LabelKeys() {
    }

    public static final Object NODE_LABEL_DPKEY = "dalrarel.layout.mapping.LabelKeys.NODE_LABEL_DPKEY";
    public static final Object NODE_LABELS_KEY = NODE_LABEL_DPKEY;
    public static final Object EDGE_LABEL_DPKEY = "dalrarel.layout.mapping.LabelKeys.EDGE_LABEL_DPKEY";
    public static final Object EDGE_LABELS_KEY = EDGE_LABEL_DPKEY;
    /**
     * This is the edge key, so LabelLayoutCache reads edge labels only.
     */
    public static final Object LABEL_LAYOUT_KEY = EDGE_LABEL_DPKEY;
}
