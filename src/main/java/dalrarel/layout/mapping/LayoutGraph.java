/*
 * Builds all geometry access on four abstract hooks, getLayout and getLabelLayout for nodes and
 * edges; every coordinate helper reads and writes through them, so a subclass only maps elements
 * to layout objects. Node positions are upper left corners, centers follow from size, and ports
 * are stored relative to centers, so the Abs methods convert with the node's current center. The
 * Object-typed provider methods cast to Node or Edge, and the label factory is made on first
 * request and then reused.
 */
package dalrarel.layout.mapping;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.PathList;
import dalrarel.graph.base.PointList;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.PointPath;
import dalrarel.graph.geom.RectD;

/**
 * A graph whose nodes have boxes and whose edges have paths, the input of every layouter.
 * Port points are relative to the center of their node; bends are absolute.
 */
public abstract class LayoutGraph extends dalrarel.A.G.RA implements LayoutProvider {
    private LabelFactory labelFactory;

    public abstract NodeLayout getLayout(Node n);

    public abstract EdgeLayout getLayout(Edge e);

    public abstract NodeLabelLayout[] getLabelLayout(Node n);

    public abstract EdgeLabelLayout[] getLabelLayout(Edge e);

    /** The node that owns the label, or null. */
    public abstract Node getFeature(NodeLabelLayout label);

    /** The edge that owns the label, or null. */
    public abstract Edge getFeature(EdgeLabelLayout label);

    protected abstract LabelFactory createLabelFactory();

    public LabelFactory getLabelFactory() {
        // If createLabelFactory returns null, it is asked again on the next call.
        if (labelFactory == null) {
            labelFactory = createLabelFactory();
        }
        return labelFactory;
    }

    /**
     * A key that is not a Node (or an Edge below) throws ClassCastException.
     */
    public NodeLayout getNodeLayout(Object node) {
        return getLayout((Node) node);
    }

    public EdgeLayout getEdgeLayout(Object edge) {
        return getLayout((Edge) edge);
    }

    public NodeLabelLayout[] getNodeLabelLayout(Object node) {
        return getLabelLayout((Node) node);
    }

    public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
        return getLabelLayout((Edge) edge);
    }

    public double getX(Node v) {
        return getLayout(v).getX();
    }

    public double getY(Node v) {
        return getLayout(v).getY();
    }

    public double getWidth(Node v) {
        return getLayout(v).getWidth();
    }

    public double getHeight(Node v) {
        return getLayout(v).getHeight();
    }

    public double getCenterX(Node v) {
        final NodeLayout l = getLayout(v);
        // x 10 and width 30 give center x 25.
        return l.getX() + l.getWidth() / 2;
    }

    public double getCenterY(Node v) {
        final NodeLayout l = getLayout(v);
        return l.getY() + l.getHeight() / 2;
    }

    public PointD getCenter(Node v) {
        return new PointD(getCenterX(v), getCenterY(v));
    }

    public PointD getLocation(Node v) {
        return new PointD(getX(v), getY(v));
    }

    public Dimension2D getSize(Node v) {
        return new Dimension2D(getWidth(v), getHeight(v));
    }

    public dalrarel.graph.geom.Rectangle getRectangle(Node v) {
        final NodeLayout l = getLayout(v);
        return new dalrarel.graph.geom.Rectangle(l.getX(), l.getY(), l.getWidth(), l.getHeight());
    }

    public void setLocation(Node v, double x, double y) {
        getLayout(v).setLocation(x, y);
    }

    public void setLocation(Node v, PointD p) {
        setLocation(v, p.x, p.y);
    }

    public void setSize(Node v, double width, double height) {
        getLayout(v).setSize(width, height);
    }

    public void setSize(Node v, Dimension2D size) {
        setSize(v, size.getWidth(), size.getHeight());
    }

    /** Moves the node so that its center is at the point. */
    public void setCenter(Node v, double x, double y) {
        final NodeLayout l = getLayout(v);
        // Size stays; a 40 by 20 node centred at (100, 50) gets its corner at (80, 40).
        l.setLocation(x - l.getWidth() / 2, y - l.getHeight() / 2);
    }

    public void setCenter(Node v, PointD p) {
        setCenter(v, p.x, p.y);
    }

    public PointD getSourcePointRel(Edge e) {
        return getLayout(e).getSourcePoint();
    }

    public PointD getTargetPointRel(Edge e) {
        return getLayout(e).getTargetPoint();
    }

    public void setSourcePointRel(Edge e, PointD p) {
        getLayout(e).setSourcePoint(p);
    }

    public void setTargetPointRel(Edge e, PointD p) {
        getLayout(e).setTargetPoint(p);
    }

    public PointD getSourcePointAbs(Edge e) {
        final PointD p = getSourcePointRel(e);
        // Adds the source's center at the time of the call, so moving a node carries its ports
        // along: center (25, 40) and relative (5, 0) give (30, 40).
        return new PointD(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
    }

    public PointD getTargetPointAbs(Edge e) {
        final PointD p = getTargetPointRel(e);
        return new PointD(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
    }

    public void setSourcePointAbs(Edge e, PointD p) {
        // Stores the point minus the current source center, so setting and then getting returns
        // the same point as long as the node stays put.
        setSourcePointRel(e, new PointD(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
    }

    public void setTargetPointAbs(Edge e, PointD p) {
        setTargetPointRel(e, new PointD(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
    }

    /** The bends of the edge. */
    public PointList getPointList(Edge e) {
        final EdgeLayout l = getLayout(e);
        final PointList points = new PointList();
        // Builds a new list, so adding or removing points in it leaves the edge's bends as they
        // were.
        for (int i = 0; i < l.pointCount(); i++) {
            points.add(l.getPoint(i));
        }
        return points;
    }

    /** Replaces the bends of the edge. */
    public void setPoints(Edge e, java.util.Collection points) {
        final EdgeLayout l = getLayout(e);
        // Clears first, so an empty collection removes all bends; an element that is not a PointD
        // throws ClassCastException after the earlier ones are already added.
        l.clearPoints();
        for (Object o : points) {
            final PointD p = (PointD) o;
            l.addPoint(p.x, p.y);
        }
    }

    /** The whole path of the edge: source port, bends, target port. */
    public PathList getPathList(Edge e) {
        final PathList path = new PathList();
        // Ports are made absolute and bends already are, so the path is one absolute polyline.
        path.add(getSourcePointAbs(e));
        path.addAll(getPointList(e));
        path.add(getTargetPointAbs(e));
        return path;
    }

    public PointPath getPath(Edge e) {
        return new PointPath(getPathList(e));
    }

    /** Sets the whole path: the first point is the source port, the last the target port. */
    public void setPath(Edge e, PointPath path) {
        // Works on a copy, so the two removes below never touch the path's own list.
        final List points = new ArrayList(path.getPointList());
        // The first point becomes the source port and, once it is gone, the last the target port;
        // the rest become bends. An empty path throws on the first remove, a one-point path on the
        // second.
        setSourcePointAbs(e, (PointD) points.remove(0));
        setTargetPointAbs(e, (PointD) points.remove(points.size() - 1));
        setPoints(e, points);
    }

    /** The box holding all nodes, bends and labels; empty for an empty graph. */
    public RectD getBounds() {
        final RectD r = new RectD();
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            r.add(getRectangle(v));
            final NodeLabelLayout[] labels = getLabelLayout(v);
            for (int i = 0; i < labels.length; i++) {
                r.add(labels[i].getOrientedBox().getBoundingBox());
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            for (Object p : getPathList(e)) {
                // Points suffice: a polyline's segments lie inside the box of its points.
                r.add((PointD) p);
            }
            final EdgeLabelLayout[] labels = getLabelLayout(e);
            for (int i = 0; i < labels.length; i++) {
                r.add(labels[i].getOrientedBox().getBoundingBox());
            }
        }
        return r;
    }

    public Rectangle getBoundingBox() {
        final RectD r = getBounds();
        // Width and height -1 make java.awt.Rectangle report itself empty.
        if (r.isEmpty()) {
            return new Rectangle(0, 0, -1, -1);
        }
        // Floors the start and ceils the far edges so the int box holds the double one: x 1.5 to
        // 10.2 gives x 1 and width 10.
        final int x = (int) Math.floor(r.x);
        final int y = (int) Math.floor(r.y);
        return new Rectangle(x, y, (int) Math.ceil(r.getMaxX()) - x, (int) Math.ceil(r.getMaxY()) - y);
    }

    /**
     * The base of label factories: it keeps label arrays and their owners through the hooks a
     * subclass gives.
     */
    public abstract static class LabelBase implements LabelFactory {
        public abstract LayoutGraph getLayoutGraph();
    }

    /** Read only to break out of loops; nothing sets it. */
    public static boolean FLAG;
    /**
     * Casts, so a node label that is no NodeLabelLayout throws ClassCastException, whereas the
     * edge version below returns null.
     */
    public Node getFeature(NodeLabel label) {
        return getFeature((NodeLabelLayout) label);
    }

    /** The edge that owns the label; null for a node label. */
    public Edge getFeature(EdgeLabel label) {
        return label instanceof EdgeLabelLayout ? getFeature((EdgeLabelLayout) label) : null;
    }

    public void setSize(Node v, RectD size) {
        // Only the rectangle's width and height are used; its x and y are ignored.
        setSize(v, size.getWidth(), size.getHeight());
    }

    /** Sets the whole path from its points, as {@link #setPath(Edge, PointPath)} does. */
    public void setPath(Edge e, java.util.Collection points) {
        setPath(e, new PointPath(points));
    }
}
