/*
 * A label rectangle that a core can also place by its center.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.RectD;

/**
 * The box of a label as a layouter's core sees and moves it.
 */
public class LabelData extends RectD {
    public LabelData(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    public void setCenter(double cx, double cy) {
        // Width and height stay; the corner moves by half of each, so a 20 by 10 box centred at
        // (50, 30) gets its corner at (40, 25).
        setLocation(cx - width / 2, cy - height / 2);
    }
}
