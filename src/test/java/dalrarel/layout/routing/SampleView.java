/*
 * Builds the fixed graph that the routing tests share. The constructor places five 40-by-40 nodes
 * at the corners it is given and creates the seven edges in a fixed order, so tests refer to edges
 * by index.
 */
package dalrarel.layout.routing;

import java.util.List;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.selection.Graph2DView;

/** A view of 5 nodes, 40 by 40, and 7 edges: two parallel pairs a-b and c-d, then a-c, b-e, d-e. */
class SampleView extends Graph2DView {
    final Node a, b, c, d, e;
    final Edge[] edges;

    /** The nodes' corners, x and y of a, b, c, d and e. */
    SampleView(double... xy) {
        final Node[] n = new Node[5];
        for (int i = 0; i < 5; i++) {
            n[i] = createNode();
            setSize(n[i], 40, 40);
            // xy needs ten values; node i takes xy[2i] and xy[2i+1], so for c (i = 2) these are
            // xy[4] and xy[5].
            setLocation(n[i], xy[2 * i], xy[2 * i + 1]);
        }
        a = n[0]; b = n[1]; c = n[2]; d = n[3]; e = n[4];
        // Indices 0 and 1 are a-b, 2 and 3 are c-d, then 4 is a-c, 5 is b-e and 6 is d-e.
        edges = new Edge[] {createEdge(a, b), createEdge(a, b), createEdge(c, d), createEdge(c, d),
                createEdge(a, c), createEdge(b, e), createEdge(d, e)};
    }

    List path(int edge) {
        return getPathList(edges[edge]);
    }

    static PointD p(double x, double y) {
        return new PointD(x, y);
    }
}
