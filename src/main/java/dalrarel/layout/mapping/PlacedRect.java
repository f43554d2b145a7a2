/*
 * Adds nothing to LabelData; the constructor passes the corner and size straight through.
 */
package dalrarel.layout.mapping;

/**
 * The box of a label: see {@link LabelData}.
 */
public class PlacedRect extends LabelData {
    public PlacedRect(double x, double y, double width, double height) {
        super(x, y, width, height);
    }
}
