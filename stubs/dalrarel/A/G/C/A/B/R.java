package dalrarel.A.G.C.A.B;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dalrarel.A.A.H;
import dalrarel.A.A.Y;
import dalrarel.A.G.RA;
import dalrarel.A.G.C.A.A.A;
import dalrarel.A.G.C.F.B;
import dalrarel.A.G.C.F.C;
import dalrarel.graph.base.Edge;

/**
 * STAND-IN for the orthogonal representation of a clustered graph. It holds the layout graph and
 * its face index, the edges taken in (a), the artificial ones (___2) and the parts of each split
 * edge, and the shape the node splitter works on: each node's border sides, self-loops at the
 * node made by {@link #side}, one for each direction, and the room each side asks in grid units
 * (E for its width, A for its height). Only border sides are in the shape (Q is false for them
 * alone) and each is its own twin. The stand-in merges no parallel edges and draws each edge as
 * itself, so G and R give null; size constraints are not applied.
 */
public class R {
    private final RA graph;
    private final A faces;
    private final dalrarel.A.A.A edges = new dalrarel.A.A.A();
    private final Set artificial = new HashSet();
    private final Map splits = new HashMap();
    private final Map borders = new HashMap();
    private final Map sides = new HashMap();
    private final Map widths = new HashMap();
    private final Map heights = new HashMap();

    public R(RA graph, A faces) {
        this.graph = graph;
        this.faces = faces;
    }

    /** The layout graph behind the representation. */
    public RA L() {
        return graph;
    }

    public A A() {
        return faces;
    }

    /** Takes the edge in. */
    public void a(H e) {
        edges.add(e);
    }

    /** Takes the edge in as an artificial one, a part of a split edge. */
    public void ___2(H e) {
        artificial.add(e);
    }

    /** The edges taken in by {@link #a}. */
    public dalrarel.A.A.A edges() {
        return edges;
    }

    public boolean F(H e) {
        return artificial.contains(e);
    }

    /** Sets the parts an edge was split into. */
    public void B(H e, dalrarel.A.A.A parts) {
        splits.put(e, parts);
    }

    /** The parts the edge was split into, or null. */
    public dalrarel.A.A.A d(H e) {
        return (dalrarel.A.A.A) splits.get(e);
    }

    /** The edge this one was merged with; the stand-in merges none. */
    public H G(H e) {
        return null;
    }

    /** The chain of edges that draws this one; the stand-in draws each edge as itself. */
    public dalrarel.A.A.A R(H e) {
        return null;
    }

    /** The border sides of the node, or null. */
    public dalrarel.A.A.A H(Y v) {
        return (dalrarel.A.A.A) borders.get(v);
    }

    /** Gives the node a border side running in the direction. */
    public void side(Y v, B dir) {
        final Edge e = graph.createEdge(v, v);
        if (borders.get(v) == null) {
            borders.put(v, new dalrarel.A.A.A());
        }
        H(v).add(e);
        sides.put(e, dir);
    }

    /** Removes the border sides from the graph and lets go of all it holds. */
    public void I() {
        for (Object o : sides.keySet()) {
            graph.removeEdge((H) o);
        }
        edges.clear();
        artificial.clear();
        splits.clear();
        borders.clear();
        sides.clear();
        widths.clear();
        heights.clear();
    }

    /** Whether the edge is not in the shape. */
    public boolean Q(H e) {
        return !sides.containsKey(e);
    }

    /** The direction of a border side. */
    public B I(H e) {
        return (B) sides.get(e);
    }

    /** The twin of the edge. */
    public H A(H e) {
        return e;
    }

    public void A(H e, int height) {
        heights.put(e, height);
    }

    public void E(H e, int width) {
        widths.put(e, width);
    }

    /** The room the side asks: its width and height added. */
    public int room(H e) {
        return (widths.containsKey(e) ? (Integer) widths.get(e) : 0) + (heights.containsKey(e) ? (Integer) heights.get(e) : 0);
    }

    /** Takes a size constraint; the stand-in does not apply it. */
    public void A(C constraint) {
    }
}
