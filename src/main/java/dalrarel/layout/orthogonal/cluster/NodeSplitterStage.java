/*
 * Before the inherited stage runs, converts per-edge insets and halo values, and group node sizes
 * tied to border corner nodes, into grid counts and constraints held by Ъ. The first pass reads
 * two optional edge-keyed providers and uses each edge's direction to choose one inset side and
 * one halo side. It writes the rounded-up counts to the edge and to Ъ.A(e). The second pass groups
 * edges by the corner node that the border provider gives for them, works out corner roles from
 * the directions around each corner, and adds two constraints sized from the group node. super.Ɠ()
 * runs only after both passes.
 */
package dalrarel.layout.orthogonal.cluster;

import dalrarel.A.A.A;
import dalrarel.A.A.H;
import dalrarel.A.A.I;
import dalrarel.A.A.K;
import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.A.Z;
import dalrarel.A.G.C.A.D;
import dalrarel.A.G.C.D.S;
import dalrarel.A.G.C.F.B;
import dalrarel.A.G.SA;

/**
 * Extension of the standard node splitter stage to
 * handle the specially required insets provided for cluster nodes.
 */
public class NodeSplitterStage extends S {

  public void Ɠ() {
    boolean cond = D.r;
    // check if there are custom insets or halos
    K insetsProvider =
        Ч.getDataProvider("y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY");
    K haloProvider =
        Ч.getDataProvider("y.layout.orthogonal.cluster.NodeSplitter.HALO_KEY");
    // This pass is skipped when neither provider is registered. A value missing from either
    // provider counts as 0.
    if (insetsProvider != null || haloProvider != null) {
      for (Z ec = Ч.edges();
           ec.ok();
           ec.next()) {
        H e = ec.D();
        if (cond) {
          break;
        }
        if (!Ъ.Q(e)) {
          dalrarel.A.J.S nodeInsets = (insetsProvider == null) ? null :
                                                             (dalrarel.A.J.S) insetsProvider.get(e);
          SA halo = (haloProvider == null) ? null :
                                       (SA) haloProvider.
                                       get(e);
          if (nodeInsets != null || halo != null) {
            B dir = Ъ.I(
                e);
            // Each direction pairs one inset side with one halo side. For B.C, for example, width
            // is nodeInsets.D and height is halo.E. A direction that matches none of the four
            // cases leaves both values at 0.
            double width = 0, height = 0;
            if (B.C.C(dir)) {
              width = nodeInsets == null ? 0 : nodeInsets.D;
              height = halo == null ? 0 : halo.E;
            } else if (B.H.C(dir)) {
              width = nodeInsets == null ? 0 : nodeInsets.E;
              height = halo == null ? 0 : halo.F;
            } else if (B.F.C(dir)) {
              width = halo == null ? 0 : halo.D;
              height = nodeInsets == null ? 0 : nodeInsets.C;
            } else if (B.I.C(dir)) {
              width = halo == null ? 0 : halo.B;
              height = nodeInsets == null ? 0 : nodeInsets.B;
            }

            // adjust node size in grid coordinates
            width = Math.ceil(width / б);
            // Both values are rounded up. A value of 30 with б at 25 gives ceil(1.2) = 2 grid
            // units, and 0 stays 0.
            height = Math.ceil(height / б);

            // assign to the proper edges
            Ъ.A(e, (int) height);
            Ъ.A(Ъ.A(e), (int) height);
            Ъ.E(e, (int) width);
            Ъ.E(Ъ.A(e), (int) width);
          }
        }
      }
    }

    // check if group node sizes and border corner nodes are provided
    K groupNodeSizes =
        Ч.getDataProvider(dalrarel.A.G.D.C.D);
    K provider =
        Ч.getDataProvider("y.layout.orthogonal.cluster.NodeSplitter.BORDER_INFO_KEY");
    // This pass needs both providers. Each corner is added to list only the first time it is seen,
    // so it is processed once while inEdges collects all of its edges. Edges without a corner, and
    // edges for which Ъ.Q(e) holds, are left out.
    if (groupNodeSizes != null && provider != null) {
      // collect the incoming edges of each corner node of a group node's border
      X list = new X();
      I inEdges = Ч.createNodeMap();
      for (Z ec = Ч.edges();
           ec.ok();
           ec.next()) {
        H e = ec.D();
        Y corner = (Y) provider.get(e);
        if (cond) {
          break;
        }
        if (!Ъ.Q(e)) {
          if (corner != null) {
            A edges = (A) inEdges.
                get(corner);
            if (edges != null) {
              edges.add(e);
            } else {
              inEdges.set(corner, new A(e));
              list.add(corner);
            }
          }
        }
      }

      // for each corner node we have a list of incoming edges
      dalrarel.A.A.E nc = list.à();
      while (nc.ok()) {
        Y corner = nc.B();
        A edges = (A) inEdges.get(
            corner);
        dalrarel.A.J.I size =
            (dalrarel.A.J.I) groupNodeSizes.get(corner);
        if (cond) {
          break;
        }
        // Corners without a group size are skipped. For example, an á() of 130 and an â() of 60
        // with б at 25 give width ceil(5.2) = 6 and height ceil(2.4) = 3.
        if (size != null) {

          // we have the size: adjust sizes based on the group node size
          int width = (int) Math.ceil(size.á() / б);
          int height = (int) Math.ceil(size.â() / б);

          CornerNodes cornerNodes = collectCornerNodes(edges);

          Ъ.A(new dalrarel.A.G.C.F.C(
              cornerNodes.topNode, cornerNodes.
              bottomNode,
              width, 1,
              B.H));
          Ъ.A(new dalrarel.A.G.C.F.C(
              cornerNodes.topNode, cornerNodes.
              bottomNode,
              height, 1,
              B.F));
        }
        nc.next();
      }

      // The node map was created on Ч, so it is released there before the inherited stage runs.
      Ч.disposeNodeMap(inEdges);
    }
    // This call runs last, so the inherited stage sees the edge values and constraints set above.
    super.Ɠ();
  }

  /**
   * Gives a corner role to the X() node of each edge by joining the string forms of Ъ.I for the
   * edges from its G() cursor. Only the listed strings match, in either order: for example, both
   * "_>" and ">_" set topNode. A role with no match stays null, and a later edge that matches the
   * same role replaces the earlier one.
   */
  private CornerNodes collectCornerNodes(
      A edges) {
    boolean cond = D.r;
    CornerNodes cornerNodes = new CornerNodes();
    for (Z ec = edges.Ý();
         ec.ok();
         ec.next()) {
      H edge = ec.D();
      Y corner = edge.X();
      // which directions does the corner node have?
      String directions = "";
      for (Z adj = corner.G();
          adj.ok();
          adj.next()) {
        H e = adj.D();
        B dir = Ъ.I(
            e);
        directions += "" + dir;
        if (cond) {
          break;
        }
      }
      if (directions.equals(">_") ||
          directions.equals("_>")) {
        cornerNodes.topNode = corner;
      }
      if (cond) {
        break;
      }
      if (directions.equals("<_") ||
          directions.equals("_<")) {
        cornerNodes.rightNode = corner;
      }
      if (cond) {
        break;
      }
      if (directions.equals(">^") ||
          directions.equals("^>")) {
        cornerNodes.leftNode = corner;
      }
      if (cond) {
        break;
      }
      if (directions.equals("<^") ||
          directions.equals("^<")) {
        cornerNodes.bottomNode = corner;
      }
    }
    return cornerNodes;
  }

  /**
   * Container class storing the corner nodes of a cluster.
   */
  static class CornerNodes {
    Y topNode;
    Y rightNode;
    Y bottomNode;
    Y leftNode;
  }

}
