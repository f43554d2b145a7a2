/*
 * Writes the final geometry back into the layout graph that orthoGraph.L() returns, in two passes
 * over that shared graph. The first pass visits the face index and resizes and moves each node to
 * the bounding box of the points on its edges. The second pass rebuilds the point list of every
 * edge in edgeList, joining the paths of an edge's two pieces when orthoGraph holds a piece list
 * for it. routeEdges runs the node pass first, because it reads point lists that the path pass
 * then overwrites.
 */
package dalrarel.layout.orthogonal.cluster;

import dalrarel.A.A.H;
import dalrarel.A.A.Y;
import dalrarel.A.A.Z;
import dalrarel.A.A.a;
import dalrarel.A.G.C.A.A.A;
import dalrarel.A.G.C.A.A.G;
import dalrarel.A.G.C.A.A.J;
import dalrarel.A.G.C.A.A.N;
import dalrarel.A.G.C.A.B.R;
import dalrarel.A.G.C.A.D;
import dalrarel.A.G.RA;
import dalrarel.A.J.M;
import dalrarel.A.J.T;

/**
 * Assigns the edge paths and updates the node bounds accordingly.
 */
public class EdgePathRouter {
  private R orthoGraph;
  private RA graph;
  private A faceIndex;
  private dalrarel.A.A.A edgeList;

  /**
   * The graph is the layout graph behind orthoGraph, orthoGraph.L().
   */
  public EdgePathRouter(R graph, dalrarel.A.A.A edgeList) {
    this.orthoGraph = graph;
    this.graph = (RA) orthoGraph.L();
    this.faceIndex = orthoGraph.A();
    this.edgeList = edgeList;
  }

  public static void route(R graph, dalrarel.A.A.A edgeList) {
    new EdgePathRouter(graph, edgeList).routeEdges();
  }

  public void routeEdges() {
    updateNodeBounds();
    applyPaths();
  }

  private void applyPaths() {
    boolean cond = D.r;
    for (Z ec = edgeList.Ý();
         ec.ok();
         ec.next()) {
      a allBends = null;
      dalrarel.A.A.A split = new dalrarel.A.A.A();
      H edge = ec.D();
      // Edges in the list can be hidden at this point, and they are unhidden so that their points
      // can be set.
      if (!graph.contains(edge)) {
        graph.unhide(edge);
      }
      // When orthoGraph has a piece list for the edge, the paths of its Ü() and Û() pieces are
      // joined into one list. Otherwise the edge's own path is used.
      dalrarel.A.A.A orig = orthoGraph.d(edge);
      if (orig != null) {
        allBends = buildPath(orig.Ü());
        allBends.addAll(buildPath(orig.Û()));
      } else {
        allBends = buildPath(edge);
      }

      // The end points come from the Ò() and Ô() entries of the joined list, and the two entries
      // taken out by A(...) are not among the bends passed to setPoints.
      graph.setSourcePointAbs(edge, (M)
                              allBends.Ò());
      graph.setTargetPointAbs(edge, (M)
                              allBends.
                              Ô());

      allBends.A(allBends.Ø());
      allBends.A(allBends.Ó());
      graph.setPoints(edge, allBends);
      if (cond) {
        break;
      }
    }
  }

  /**
   * Collects one path in this order: the source point of the chain's first edge, the point list of
   * each chain edge, and the target point of the last edge, which is added through K. The chain
   * comes from orthoGraph.R for the orthoGraph.G counterpart, with members flagged by orthoGraph.F
   * removed, or from orthoGraph.R for the edge itself. If there is no chain, the edge alone is
   * used.
   */
  private a buildPath(H edge) {
    boolean cond = D.r;
    a bendList = new a();
    dalrarel.A.A.A ol = null;
    H parallel = orthoGraph.G(edge);
    if (parallel != null) {
      ol = orthoGraph.R(parallel);
      for (Z ec = ol.Ý(); ec.ok();
           ec.next()) {
        H currentEdge = ec.D();
        boolean artificial =
            orthoGraph.F(currentEdge);

        if (cond) {
          break;
        }
        if (artificial) {
          ol.remove(currentEdge);
        }
      }
    } else {
      ol = orthoGraph.R(edge);
    }
    if (ol == null) {
      ol = new dalrarel.A.A.A(edge);
    }

    Z ec = ol.Ý();
    ec.toFirst();
    bendList.add(graph.getSourcePointAbs(ec.
        D()));
    for (; ec.ok(); ec.next()) {
      H e = ec.D();
      bendList.addAll(graph.getPointList(e));
      if (cond) {
        break;
      }
    }
    ec.toLast();
    bendList.K(graph.getTargetPointAbs(
        ec.D()));
    return bendList;
  }
  private void updateNodeBounds() {
    dalrarel.A.G.C.A.A.C.A(new NodeBoundsUpdater(), faceIndex);
  }

  /** This visitor is invoked in order to resize the nodes in accordance
   *  to the route paths
   */
  private class NodeBoundsUpdater implements G {
    public void A(J face) {
      boolean cond = D.r;
      // Faces for which D() or A() holds are skipped. Every other face is cast to N, and its K()
      // node is resized.
      if (face.D())
        return;
      if (face.A())
        return;

      N nodeFace =
          (N) face;
      Y v = nodeFace.K();
      graph.unhide(v);

      // The first point replaces all four extremes. If the node's edges carry no points, right -
      // left works out to -Double.MAX_VALUE - Double.MAX_VALUE, which is negative infinity.
      double left = Double.MAX_VALUE;
      double right = -Double.MAX_VALUE;
      double top = Double.MAX_VALUE;
      double bottom = -Double.MAX_VALUE;

      Z ec = orthoGraph.H(v).Ý();
      while (ec.ok()) {
        H edge = ec.D();
        T points = graph.getPoints(edge).
            K();
        while (points.ok()) {
          double px = points.R().A();
          double py = points.R().B();

          //Update min, max coords
          if (px < left) {
            left = px;
          }
          if (px > right) {
            right = px;
          }
          if (py < top) {
            top = py;
          }
          if (py > bottom) {
            bottom = py;
          }
          points.next();
          if (cond) {
            break;
          }
        }
        ec.next();
        if (cond) {
          break;
        }
      }
      graph.setSize(v, right - left, bottom -
                                     top);
      graph.setLocation(v, left, top);
    }
  }
}
