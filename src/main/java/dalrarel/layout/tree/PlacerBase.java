/*
 * Holds the placement shared by tree placers. Its final PlacementStrategy methods forward to
 * aliases it overrides: place gives every child the connector from childConnector, and
 * createNodeShape stores the graph and providers in fields before calling placeSubtree, which
 * reads them. The static arrange frames each box so children lie below the node, lays them out in
 * rows or columns, moves the subtrees and routes the edges, then turns back.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * The base of the tree node placers. A placer gives each child of a node the side it connects on
 * ({@link #childConnector}) and places the node's subtree ({@link #placeSubtree(Node, byte)}); the
 * names of {@link PlacementStrategy} lead there. {@link #arrange} is the placement the placers share.
 */
public abstract class PlacerBase implements PlacementStrategy {
    /** Read only to break out of loops; nothing sets it. */
    public static boolean FLAG;

    /** Read only to break out of loops; nothing sets it. */
    public static boolean ABORTED;

    /**
     * The side of a node its subtree grows on, as a turn of the downward tree: 0 below, 1 left,
     * 2 above, 3 right. DEFAULT and the centered sides grow downward.
     */
    public enum PortSide {
        NONE(0), DEFAULT(0), CENTER(0), CENTER_OUTER(0), TOP(1), LEFT(2), LEFT_OUTER(2), RIGHT(3), RIGHT_OUTER(3);

        private final int turn;

        PortSide(int turn) {
            this.turn = turn;
        }

        /**
         * Returns the declaration position, not the turn: RIGHT gives 7 while its turn is 3.
         */
        public int getValue() {
            return ordinal();
        }

        public int getTurn() {
            return turn;
        }

        /** Whether the sides are one; DEFAULT is CENTER. */
        public boolean matches(PortSide other) {
            return (this == DEFAULT ? CENTER : this) == (other == DEFAULT ? CENTER : other);
        }

        /** The side that turns a point back: transforming by it undoes transforming by this one. */
        public PortSide getAlignment() {
            // Turns 1 and 3 undo each other, so they swap. Turns 0 and 2 are their own inverse, so
            // those sides answer themselves.
            return turn == 1 ? RIGHT : turn == 3 ? TOP : this;
        }
    }

    /** Where a parent stands over its children. */
    public enum Alignment {
        CENTER
    }

    /** The connector side of a child, by the side it lies on: E, N, S or W for left, below, above, right. */
    static final byte[] CONNECTOR = {1, 0, 2, 3};

    protected final PortSide portSide;
    /**
     * Overwritten by each createNodeShape call and read by placeSubtree, so they hold the graph
     * and providers of the latest placement.
     */
    protected LayoutGraph graph;
    protected DataProvider nodeShapes;
    protected DataProvider shapes;

    protected PlacerBase(PortSide portSide) {
        this.portSide = portSide;
    }

    public PortSide getPortSide() {
        return portSide;
    }

    public PortSide getSide() {
        return getPortSide();
    }

    /** The connector side the node's children get. */
    protected abstract byte childConnector(Node rootNode);

    /** Places the subtree of the node, whose children are placed, with the fields set. */
    protected abstract SubtreeBox placeSubtree(Node rootNode, byte orientation);

    /**
     * Ends the forwarding of PlacementStrategy: the alias called here is overridden below, so the
     * call does not come back.
     */
    public final LayoutStep createEdgeContext(GenericTreeLayouter layouter, LayoutGraph graph, Node node) {
        return createSubtreeLayout(layouter, graph, node);
    }

    public final void cleanupNode(Node node, NodeIdIndex orientations) {
        place(node, orientations);
    }

    public final GenericTreeLayouter.SubtreeShape routeEdge(DataProvider nodeShapes, DataProvider shapes,
            LayoutGraph graph, Node node, byte orientation) {
        return createNodeShape(nodeShapes, shapes, graph, node, orientation);
    }

    /** No step of its own. */
    public LayoutStep createSubtreeLayout(GenericTreeLayouter layouter, LayoutGraph graph, Node root) {
        return null;
    }

    /**
     * Every out-edge target gets the connector childConnector returns; a leaf writes nothing.
     */
    public void place(Node root, NodeIdIndex orientations) {
        for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            orientations.setInt(e.target(), childConnector(root));
        }
    }

    public GenericTreeLayouter.SubtreeShape createNodeShape(DataProvider nodeShapes, DataProvider shapes,
            LayoutGraph graph, Node root, byte orientation) {
        // Set first because subclasses read the graph and providers from these fields, not from
        // arguments.
        this.graph = graph;
        this.nodeShapes = nodeShapes;
        this.shapes = shapes;
        return placeSubtree(root, orientation).toShape();
    }

    /** The point turned into the frame of the side: its subtree grows downward there. */
    public static PointD transform(PortSide side, PointD p) {
        // With TOP (turn 1), (3, 5) becomes (5, -3); RIGHT (turn 3), its getAlignment, brings it
        // back to (3, 5).
        return turn(side.getTurn(), p.x, p.y);
    }

    static PointD turn(int turn, double x, double y) {
        switch (turn) {
            case 1:
                return new PointD(y, -x);
            case 2:
                return new PointD(x, -y);
            case 3:
                return new PointD(-y, x);
            default:
                return new PointD(x, y);
        }
    }

    /**
     * The point in the frame where children on the side dir lie below: turned, but for the right
     * side mirrored, so that the children's order runs left to right or top to bottom.
     */
    static PointD frame(int dir, double x, double y) {
        // Side 3 swaps x and y instead of turning, so its children still run top to bottom: (2, 7)
        // becomes (7, 2).
        return dir == 3 ? new PointD(y, x) : turn(dir, x, y);
    }

    /** The point of the frame of the side dir back in the graph. */
    static PointD unframe(int dir, double x, double y) {
        // Turn 3 undoes turn 1; the identity, the y mirror and the swap each undo themselves.
        return dir == 1 ? turn(3, x, y) : frame(dir, x, y);
    }

    /** The box in the frame of the side dir. */
    private static RectD frame(int dir, double x1, double y1, double x2, double y2) {
        // Starts at the first framed corner and adds the second, since framing can put the second
        // corner left of or above the first.
        final RectD r = new RectD();
        r.setFrame(frame(dir, x1, y1).x, frame(dir, x1, y1).y, 0, 0);
        r.add(frame(dir, x2, y2));
        return r;
    }

    /**
     * Places the subtrees of the root's children, taken from the shapes, on the side dir of the root
     * (0 below, 1 left, 2 above, 3 right), in the order of the out-edges, and routes the edges to
     * them. Style 0 and 1 put the subtrees side by side, spacing apart, the children's nodes
     * distance beyond the node, which stands over them by align: 0 centred on the subtrees, 1
     * centred on the first and last child, 2 at the first, 3 at the last one. Style 2 puts them one after the other in a
     * column, distance / 2 in from the node's start; style 3 in two such columns, alternately left
     * and right of the node's middle. Edges run straight in style 0, else with bends: in style 1
     * through a channel at the fraction channel of the distance, in styles 2 and 3 through one bend
     * level with the child. Returns the root's shape holding all.
     */
    static GenericTreeLayouter.SubtreeShape arrange(LayoutGraph graph, Node root, GenericTreeLayouter.SubtreeShape shape,
            DataProvider shapes, int dir, double spacing, double distance, int align, int style, double channel) {
        // Everything below is in the frame of dir, where the children lie at larger y than the
        // node.
        final RectD node = frame(dir, graph.getX(root), graph.getY(root), graph.getX(root) + graph.getWidth(root),
                graph.getY(root) + graph.getHeight(root));
        final int n = root.outDegree();
        final GenericTreeLayouter.SubtreeShape[] children = new GenericTreeLayouter.SubtreeShape[n];
        final double[] dx = new double[n];
        final double[] dy = new double[n];
        double cursor = 0;
        double first = 0;
        double last = 0;
        double top = node.getMaxY() + distance;
        double bottom = top;
        int i = 0;
        // The first pass only computes offsets; the moves wait until the row width, and so the
        // shift, is known.
        for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            children[i] = (GenericTreeLayouter.SubtreeShape) shapes.get(e.target());
            final RectD b = frame(dir, children[i].getLeft(), children[i].getTop(), children[i].getRight(),
                    children[i].getBottom());
            if (style <= 1) {
                final RectD c = frame(dir, graph.getX(e.target()), graph.getY(e.target()),
                        graph.getX(e.target()) + graph.getWidth(e.target()),
                        graph.getY(e.target()) + graph.getHeight(e.target()));
                // Each subtree box starts at the cursor, with its child node's top distance beyond
                // the node. Example: spacing 20 and subtrees 30 and 50 wide give 0..30 and
                // 50..100, leaving the cursor at 120.
                dx[i] = cursor - b.x;
                dy[i] = node.getMaxY() + distance - c.y;
                cursor += b.width + spacing;
                last = c.getCenterX() + dx[i];
                first = i == 0 ? last : first;
            } else {
                // Style 2 opens a new row for every later child, style 3 only for even indexes, so
                // its children pair up. Each new row starts spacing below the lowest box so far.
                if (i > 0 && (style == 2 || i % 2 == 0)) {
                    top = bottom + spacing;
                }
                // Style 2 puts each box's left edge distance / 2 in from the node's left. Style 3
                // puts even children's right edges and odd children's left edges spacing / 2
                // either side of the node's middle.
                dx[i] = style == 2 ? node.x + distance / 2 - b.x
                        : i % 2 == 0 ? node.getCenterX() - spacing / 2 - b.getMaxX() : node.getCenterX() + spacing / 2 - b.x;
                dy[i] = top - b.y;
                bottom = Math.max(bottom, top + b.height);
            }
        }
        double shift = 0;
        // Skipped without children. Continuing the example with the node at x 0..40: end is 100,
        // align 0 gives shift 20 - 50 = -30, so the row spans -30..70 around the middle 20.
        if (style <= 1 && n > 0) {
            final double end = cursor - spacing;
            shift = align == 1 ? node.getCenterX() - (first + last) / 2
                    : align == 2 ? node.x : align == 3 ? node.getMaxX() - end : node.getCenterX() - end / 2;
        }
        i = 0;
        for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            // The frame offset is turned back into graph coordinates; only the row styles add the
            // shift.
            final PointD move = unframe(dir, dx[i] + (style <= 1 ? shift : 0), dy[i]);
            children[i].translate(move.x, move.y);
            final EdgeLayout el = graph.getLayout(e);
            // Old bends are dropped, and the path is rebuilt from the source point to the moved
            // subtree's end point.
            el.clearPoints();
            final PointD s = frame(dir, graph.getSourcePointAbs(e).x, graph.getSourcePointAbs(e).y);
            final PointD t = frame(dir, children[i].getEndX(), children[i].getEndY());
            // A child whose end lies directly beyond the source, at the same framed x, keeps a
            // straight edge. Style 1 bends twice at node.getMaxY() + distance * channel, which is
            // halfway for a channel of 0.5.
            if (style == 1 && s.x != t.x) {
                final double c = node.getMaxY() + distance * channel;
                addPoint(el, unframe(dir, s.x, c));
                addPoint(el, unframe(dir, t.x, c));
            } else if (style >= 2 && s.x != t.x) {
                // One bend at the source's x, level with the end: the edge leaves the node
                // straight, then runs across to the child.
                addPoint(el, unframe(dir, s.x, t.y));
            }
            children[i].addBendsTo(el);
            // The root's shape itself collects every child outline and edge, and it is the object
            // returned.
            shape.copyBorderFrom(children[i]);
            shape.addEdgeBends(graph, e);
        }
        return shape;
    }

    private static void addPoint(EdgeLayout el, PointD p) {
        el.addPoint(p.x, p.y);
    }
}
