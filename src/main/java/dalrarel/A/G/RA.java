package dalrarel.A.G;

import java.util.Collection;

import dalrarel.A.A.H;
import dalrarel.A.A.I;
import dalrarel.A.A.J;
import dalrarel.A.A.K;
import dalrarel.A.A.Y;
import dalrarel.A.A.a;
import dalrarel.A.J.M;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.PointList;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLabelLayout;
import dalrarel.layout.mapping.NodeLayout;

/**
 * The layout graph under its short name: the superclass of {@link LayoutGraph}, holding the
 * members the short-name files call, each in terms of the layout graph's own.
 */
public abstract class RA extends Graph {
    /**
     * Every geometry method goes through this cast, so an RA that isn't a LayoutGraph throws
     * ClassCastException there.
     */
    private LayoutGraph lg() { return (LayoutGraph) this; }

    public abstract NodeLayout getNodeLayout(Object node);

    public abstract EdgeLayout getEdgeLayout(Object edge);

    public abstract NodeLabelLayout[] getNodeLabelLayout(Object node);

    /**
     * The cast picks the DataProvider overload, so the call reaches Graph's own method rather than
     * this one.
     */
    public void addDataProvider(Object key, K provider) { addDataProvider(key, (DataProvider) provider); }

    public void disposeNodeMap(I map) { disposeNodeMap((NodeMap) map); }

    public void disposeEdgeMap(J map) { disposeEdgeMap((EdgeMap) map); }

    /**
     * Returns the library Edge; the new edge is not converted to H.
     */
    public Edge createEdge(Y source, Y target) { return createEdge((Node) source, (Node) target); }

    public void removeNode(Y v) { removeNode((Node) v); }

    public void removeEdge(H e) { removeEdge((Edge) e); }

    public void hide(H e) { hide((Edge) e); }

    public void unhide(H e) { unhide((Edge) e); }

    public void unhide(Y v) { unhide((Node) v); }

    public boolean contains(H e) { return contains((Edge) e); }

    public void reverseEdge(H e) { reverseEdge((Edge) e); }

    public NodeLayout getLayout(Y v) { return lg().getLayout((Node) v); }

    /**
     * M.of reuses a returned point that is already an M and builds a new one otherwise.
     */
    public M getCenter(Y v) { return M.of(lg().getCenter((Node) v)); }

    public double getCenterX(Y v) { return lg().getCenterX((Node) v); }

    public double getCenterY(Y v) { return lg().getCenterY((Node) v); }

    public dalrarel.A.J.I getSize(Y v) { return new dalrarel.A.J.I(lg().getWidth((Node) v), lg().getHeight((Node) v)); }

    /**
     * A new K is built from the graph's rectangle on each call.
     */
    public dalrarel.A.J.K getRectangle(Y v) { return new dalrarel.A.J.K(lg().getRectangle((Node) v)); }

    public void setSize(Y v, double width, double height) { lg().setSize((Node) v, width, height); }

    public void setSize(Y v, Dimension2D size) { lg().setSize((Node) v, size); }

    public void setCenter(Y v, PointD p) { lg().setCenter((Node) v, p); }

    public void setCenter(Y v, double x, double y) { lg().setCenter((Node) v, x, y); }

    public void setLocation(Y v, double x, double y) { lg().setLocation((Node) v, x, y); }

    public M getSourcePointAbs(H e) { return M.of(lg().getSourcePointAbs((Edge) e)); }

    public M getTargetPointAbs(H e) { return M.of(lg().getTargetPointAbs((Edge) e)); }

    public void setSourcePointAbs(H e, PointD p) { lg().setSourcePointAbs((Edge) e, p); }

    public void setTargetPointAbs(H e, PointD p) { lg().setTargetPointAbs((Edge) e, p); }

    public void setSourcePointRel(H e, PointD p) { lg().setSourcePointRel((Edge) e, p); }

    public void setTargetPointRel(H e, PointD p) { lg().setTargetPointRel((Edge) e, p); }

    public PointList getPointList(H e) { return lg().getPointList((Edge) e); }

    /** The bends of the edge, as a list. */
    public a getPoints(H e) { return new a(getPointList(e)); }

    public void setPoints(H e, Collection points) { lg().setPoints((Edge) e, points); }
}
