// Stand-in: the orthogonal layout engine (see the class comment and the README's Stand-ins).
package dalrarel.A.G.C.F;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.A.A.Y;
import dalrarel.A.G.DA;
import dalrarel.A.G.PA;
import dalrarel.A.G.RA;
import dalrarel.A.G.C.D_2;
import dalrarel.A.G.C.A.A.N;
import dalrarel.A.G.C.A.B.R;
import dalrarel.A.G.C.D.S;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.LayoutGraph;
import ralrazo.LayoutKeys;

/**
 * STAND-IN for the orthogonal layout engine. Its core lets the node splitter split the nodes of
 * the representation and widen them, then places the faces of the representation's face index in
 * nested grids, row by row: each box in a cell of whole grid units, the cells a grid unit apart
 * (times the node splitter's Y), a group's box one grid unit around its cells and at least as
 * large as it was. It routes every edge with horizontal and vertical segments from the node boxes
 * (ralrazo.LayoutKeys) and then puts each split node on the nearer left or right side of its
 * group. The stages added with A run around the core, the first outermost. The edge spacing and
 * the component, port and incidence order switches (Ç, Ä, Å, Æ, Ã) are taken and not used.
 */
public class L extends PA {
    private double grid = 1;
    private double gap;
    private R shape;
    private S splitter;
    private final Map sizes = new HashMap();

    /** Sets the size of the grid. */
    public void a(int grid) {
        this.grid = grid;
    }

    public void C(D_2 spacing) {
    }

    public void Ç(boolean fixedComponents) {
    }

    public void Ä(boolean flag) {
    }

    public void Å(boolean flag) {
    }

    public void Æ(boolean flag) {
    }

    public void Ã(boolean flag) {
    }

    /** Sets the representation to lay out. */
    public void A(R shape) {
        this.shape = shape;
    }

    /** Sets the node splitter the core calls. */
    public void A(S splitter) {
        this.splitter = splitter;
    }

    /** Adds a stage inside the ones added before. */
    public void A(DA stage) {
        appendStage(stage);
    }

    protected boolean canLayoutCore(RA graph) {
        return true;
    }

    protected void doLayoutCore(RA graph) {
        gap = grid;
        if (splitter != null) {
            splitter.A(graph, shape, grid);
            gap = grid * splitter.Y();
        }
        sizes.clear();
        place(graph, shape.A().root(), 0, 0);
        new LayoutKeys().doLayout((LayoutGraph) graph);
        dalrarel.A.G.C.A.A.C.A(face -> {
            if (face.D() && face.C() != null) {
                split((LayoutGraph) graph, (Node) ((N) face).K());
            }
        }, shape.A());
    }

    /**
     * Puts a split node on the left or right side of the group its edge was split at, whichever is
     * nearer, level with the port of the edge's other end inside the group, and runs the edge from
     * there straight to that port; the part at the group has no length.
     */
    private void split(LayoutGraph graph, Node s) {
        final Edge in = s.firstInEdge();
        final Edge out = s.firstOutEdge();
        final N source = shape.A().A(in.source());
        final boolean groupFirst = dalrarel.A.G.C.A.A.B.D(source, shape.A().A(out.target())) == source;
        final Edge outer = groupFirst ? in : out;
        final Edge inner = groupFirst ? out : in;
        final RectD group = graph.getRectangle(outer.opposite(s));
        final PointD port = groupFirst ? graph.getTargetPointAbs(inner) : graph.getSourcePointAbs(inner);
        graph.setLocation(s, port.x - group.x < group.getMaxX() - port.x ? group.x : group.getMaxX(), port.y);
        for (Edge e : new Edge[] {outer, inner}) {
            graph.setSourcePointAbs(e, e == inner && !groupFirst ? port : graph.getLocation(s));
            graph.setTargetPointAbs(e, e == inner && groupFirst ? port : graph.getLocation(s));
            graph.setPoints(e, new ArrayList());
        }
    }

    /** Places the face's node at (x, y), a group as large as its cells, and its faces in them. */
    private void place(RA graph, N face, double x, double y) {
        final Y v = face.K();
        final double pad = v != null ? grid : 0;
        if (v != null) {
            graph.setLocation(v, x, y);
            if (face.A()) {
                final double[] size = size(graph, face);
                graph.setSize(v, size[0], size[1]);
            }
        }
        final List faces = boxes(face);
        final double[][] cells = cells(graph, face);
        double cy = y + pad;
        for (int r = 0; r < cells[1].length; r++) {
            double cx = x + pad;
            for (int c = 0; c < cells[0].length && r * cells[0].length + c < faces.size(); c++) {
                place(graph, (N) faces.get(r * cells[0].length + c), cx, cy);
                cx += cells[0][c] + gap;
            }
            cy += cells[1][r] + gap;
        }
    }

    /** The width and height the face takes: its node's box, a group's at least as large as its cells. */
    private double[] size(RA graph, N face) {
        double[] size = (double[]) sizes.get(face);
        if (size == null) {
            final Node v = (Node) face.K();
            final LayoutGraph g = (LayoutGraph) graph;
            size = v == null ? new double[2] : new double[] {up(g.getWidth(v)), up(g.getHeight(v))};
            if (!boxes(face).isEmpty()) {
                final double[][] cells = cells(graph, face);
                final double pad = v != null ? 2 * grid : 0;
                size[0] = Math.max(size[0], extent(cells[0]) + pad);
                size[1] = Math.max(size[1], extent(cells[1]) + pad);
            }
            sizes.put(face, size);
        }
        return size;
    }

    /** The widths of the columns and the heights of the rows the face's faces take. */
    private double[][] cells(RA graph, N face) {
        final List faces = boxes(face);
        final int columns = (int) Math.ceil(Math.sqrt(faces.size()));
        final double[][] cells = {new double[columns], new double[columns == 0 ? 0 : (faces.size() + columns - 1) / columns]};
        for (int i = 0; i < faces.size(); i++) {
            final double[] size = size(graph, (N) faces.get(i));
            cells[0][i % columns] = Math.max(cells[0][i % columns], size[0]);
            cells[1][i / columns] = Math.max(cells[1][i / columns], size[1]);
        }
        return cells;
    }

    /** The faces the face holds that have boxes of their own. */
    private static List boxes(N face) {
        final List boxes = new ArrayList();
        for (Object o : face.children()) {
            if (!((N) o).D()) {
                boxes.add(o);
            }
        }
        return boxes;
    }

    private double extent(double[] cells) {
        double sum = (cells.length - 1) * gap;
        for (int i = 0; i < cells.length; i++) {
            sum += cells[i];
        }
        return sum;
    }

    private double up(double length) {
        return Math.ceil(length / grid) * grid;
    }
}
