/*
 * Collects placed label boxes, each reported along with its graph.
 */
package dalrarel.layout.mapping;

import dalrarel.graph.geom.RectD;

/**
 * What a layout keeps while it places labels: the label boxes placed so far.
 */
public interface LayoutContext {
    void add(LayoutGraph graph, RectD box);
}
