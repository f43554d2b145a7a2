package dalrarel.A.G.C.D;

import dalrarel.A.G.RA;
import dalrarel.A.G.C.A.A.N;
import dalrarel.A.G.C.A.B.R;
import dalrarel.A.G.C.F.B;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * STAND-IN for the node splitter of the orthogonal engine. The engine calls {@link #A} before it
 * places the nodes: the splitter gives each node that has a box of its own four border sides in
 * the shape (left side up, top right, right side down, bottom left) and runs the hook
 * {@link #Ɠ()}. A subclass registers extra room there (in grid units of б) and calls super.Ɠ(),
 * which widens each node by the room its left and right sides ask and heightens it by the room of
 * its top and bottom. Y sets the grid units the engine keeps between boxes. The provider under Я
 * is not read by the stand-in.
 */
public class S {
    public static final Object Я = "dalrarel.A.G.C.D.S.NODE_KEY";

    protected RA Ч;
    protected R Ъ;
    protected double б;
    private int spacing = 1;

    public void Y(int spacing) {
        this.spacing = spacing;
    }

    public int Y() {
        return spacing;
    }

    /** Splits the nodes of the graph into the shape and runs the hook. */
    public void A(RA graph, R shape, double grid) {
        Ч = graph;
        Ъ = shape;
        б = grid;
        dalrarel.A.G.C.A.A.C.A(face -> {
            if (!face.A() && !face.D()) {
                for (B dir : new B[] {B.C, B.H, B.F, B.I}) {
                    shape.side(((N) face).K(), dir);
                }
            }
        }, shape.A());
        Ɠ();
    }

    public void Ɠ() {
        final LayoutGraph graph = (LayoutGraph) Ч;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            if (Ъ.H(v) == null) {
                continue;
            }
            int wider = 0;
            int higher = 0;
            for (EdgeCursor ec = Ъ.H(v).edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                if (Ъ.I(e) == B.C || Ъ.I(e) == B.F) {
                    wider += Ъ.room(e);
                } else {
                    higher += Ъ.room(e);
                }
            }
            graph.setSize(v, graph.getWidth(v) + wider * б, graph.getHeight(v) + higher * б);
        }
    }
}
