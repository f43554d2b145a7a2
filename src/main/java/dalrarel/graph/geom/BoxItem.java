/*
 * Gives one method that returns the box of an item as a RectD.
 */
package dalrarel.graph.geom;

/**
 * Something with a box, as a sweep over boxes takes it.
 */
public interface BoxItem {
    RectD getBox();
}
