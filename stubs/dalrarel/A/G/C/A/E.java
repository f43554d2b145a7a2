package dalrarel.A.G.C.A;

import java.util.ArrayList;
import java.util.List;

import dalrarel.A.G.DA;
import dalrarel.A.G.RA;
import dalrarel.A.G.C.A.A.A;
import dalrarel.A.G.C.A.A.N;
import dalrarel.A.G.C.A.B.R;
import dalrarel.A.G.C.F.B;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * STAND-IN for the stage that draws the orthogonal representation. After its core it gives each
 * border side of a node the two corners of the node's box that the side runs between, clockwise,
 * so the sides outline the box. Whether split nodes are hidden is taken and not used: the
 * stand-in draws them as points.
 */
public class E extends DA {
    private A faces;
    private R representation;

    public void D(boolean hideSplitNodes) {
    }

    public void A(A faces) {
        this.faces = faces;
    }

    public void A(R representation) {
        this.representation = representation;
    }

    public boolean canLayout(RA graph) {
        return canLayoutCore((LayoutGraph) graph);
    }

    public void doLayout(final RA graph) {
        doLayoutCore(graph);
        dalrarel.A.G.C.A.A.C.A(face -> {
            if (!face.A() && !face.D()) {
                final Node v = (Node) ((N) face).K();
                final RectD r = ((LayoutGraph) graph).getRectangle(v);
                final PointD[] corners = {new PointD(r.x, r.getMaxY()), new PointD(r.x, r.y),
                        new PointD(r.getMaxX(), r.y), new PointD(r.getMaxX(), r.getMaxY())};
                for (EdgeCursor ec = representation.H(v).edges(); ec.ok(); ec.next()) {
                    final Edge e = ec.edge();
                    final int i = side(representation.I(e));
                    final List points = new ArrayList();
                    points.add(corners[i]);
                    points.add(corners[(i + 1) % 4]);
                    graph.setPoints(e, points);
                }
            }
        }, faces);
    }

    /** The corner a side starts at: the left side runs up from the lower left corner, and so on. */
    static int side(B dir) {
        return dir == B.C ? 0 : dir == B.H ? 1 : dir == B.F ? 2 : 3;
    }
}
