/*
 * Two distinct string keys for the PlacedRect arrays that LabelLayoutTranslator adds before its
 * core runs and removes in a finally block afterwards; LabelLayoutKeys reuses the edge key under
 * another name.
 */
package dalrarel.layout.mapping;

/**
 * Keys under which the label translation hands label boxes to a layouter's core.
 */
public final class LayoutKeys {
    private LayoutKeys() {
    }

    /**
     * The boxes of each node's labels ({@link PlacedRect}[]): until the core makes them absolute, a
     * box's x and y hold the offset of its center from the node's center.
     */
    public static final Object NODE_BOXES = "dalrarel.layout.mapping.LayoutKeys.NODE_BOXES";

    /**
     * The boxes of each edge's labels ({@link PlacedRect}[]): until the core makes them absolute, a
     * box's x and y hold the offset of its center from its target's upper left corner.
     */
    public static final Object EDGE_BOXES = "dalrarel.layout.mapping.LayoutKeys.EDGE_BOXES";
}
