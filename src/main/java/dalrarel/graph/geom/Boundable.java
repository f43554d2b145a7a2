/*
 * Gives one method for reading an object's bounding box as a RectD.
 */
package dalrarel.graph.geom;

/**
 * Something with a bounding box.
 */
public interface Boundable {
    RectD getBounds();
}
