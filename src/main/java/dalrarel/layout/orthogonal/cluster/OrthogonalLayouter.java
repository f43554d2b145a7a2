/*
 * Lays out a graph with group nodes orthogonally in three steps: it builds an R instance over the
 * graph, splits edges whose end nodes lie in different faces, and hands everything to a configured
 * L run. doLayoutCore sets the per-run fields at the start (node and edge snapshots, face index, R
 * instance, and the spacing and order maps) and resets them at the end, so they hold values only
 * during that call. Edge spacings and incidence orders are read from the input's data providers,
 * copied into maps, and extended for each split edge. The caller's spacing provider is restored
 * afterwards. The accessors hold the options that are passed to L and its stages.
 */
package dalrarel.layout.orthogonal.cluster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import dalrarel.A.A.H;
import dalrarel.A.A.K;
import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.A.Z;
import dalrarel.A.D.e;
import dalrarel.A.G.C.A.A.A;
import dalrarel.A.G.C.A.A.B;
import dalrarel.A.G.C.A.A.F;
import dalrarel.A.G.C.A.A.I;
import dalrarel.A.G.C.A.A.N;
import dalrarel.A.G.C.A.B.G;
import dalrarel.A.G.C.A.B.Q;
import dalrarel.A.G.C.A.B.R;
import dalrarel.A.G.C.A.D;
import dalrarel.A.G.C.A.E;
import dalrarel.A.G.C.D.S;
import dalrarel.A.G.C.D_2;
import dalrarel.A.G.C.F.L;
import dalrarel.A.G.D.J;
import dalrarel.layout.mapping.FixupStage;
import dalrarel.A.G.O_2;
import dalrarel.A.G.PA;
import dalrarel.A.G.RA;

/**
 * Automatic orthogonal node and edge router for cluster/nested graphs.
 */
public class OrthogonalLayouter extends PA {
  /**
   * When this is null, doLayoutCore builds an index with F.A. In either case it is reset to null
   * after the run, so an index given through setFaceIndex serves only one run.
   */
  private A faceIndex =
      null; // link to the faces of the graph
  private R orthoGraph;
  private RA inputGraph;
  private int gridSize;
  /**
   * edgeDistance, fixedPorts and allowBends are forwarded to the G post-processor in doLayoutCore.
   */
  private int edgeDistance = 1;
  private boolean allowBends = true;
  private boolean fixedPorts = true;
  private dalrarel.A.A.A edgeCorners;
  private X nodeList;
  private D_2 defaultEdgeSpacing;
  /**
   * compactLayout chooses 1 rather than 3 for NodeSplitterStage.Y, hideSplitNodes goes to E, and
   * fixedComponents goes to L through Ç.
   */
  private boolean compactLayout = true;
  private boolean hideSplitNodes = false;
  private boolean fixedComponents = false;

  public OrthogonalLayouter() {
    setGroupNodeHidingEnabled(false);
    setParallelEdgeLayouterEnabled(false);
    setComponentLayouter(new J());
    setComponentLayouterEnabled(true);
    defaultEdgeSpacing = new D_2();
    setGridSize(25);
  }


  public boolean getFixedComponents() {
    return fixedComponents;
  }

  public void setFixedComponents(boolean fixedComponents) {
    this.fixedComponents = fixedComponents;
  }

  public boolean getCompactLayout() {
    return compactLayout;
  }

  public void setCompactLayout(boolean compactLayout) {
    this.compactLayout = compactLayout;
  }

  public boolean getHideSplitNodes() {
    return hideSplitNodes;
  }

  public void setHideSplitNodes(boolean hideSplitNodes) {
    this.hideSplitNodes = hideSplitNodes;
  }

  public void setFaceIndex(A index) {
    this.faceIndex = index;
  }

  public D_2 getDefaultEdgeSpacing() {
    return defaultEdgeSpacing;
  }

  public void setDefaultEdgeSpacing(D_2 spacing) {
    this.defaultEdgeSpacing = spacing;
  }

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  public int getGridSize() {
    return gridSize;
  }

  public void setEdgeDistance(int distance) {
    this.edgeDistance = distance;
  }

  public int getEdgeDistance() {
    return edgeDistance;
  }

  public void setAllowBends(boolean allowBends) {
    this.allowBends = allowBends;
  }

  public boolean getAllowBends() {
    return allowBends;
  }

  public void setFixedPorts(boolean fixedPorts) {
    this.fixedPorts = fixedPorts;
  }

  public boolean getFixedPorts() {
    return fixedPorts;
  }

  /**
   * Always returns <code>true</code>.
   * @return <code>true</code>
   */
  public boolean canLayoutCore(RA graph) {
    return true;
  }

  /**
   * Starts the orthogonal layout algorithm.
   */
  public void doLayoutCore(RA graph) {
    boolean cond = D.r;
    inputGraph = graph;
    // Both lists are filled before any split node or split edge is created. edgeCorners is later
    // given to the G and D stages.
    nodeList = new X();
    edgeCorners = new dalrarel.A.A.A();
    nodeList.A(inputGraph.nodes());
    edgeCorners.A(inputGraph.edges());

    // retrieve algorithm specific edge data
    K oldEdgeSpacings =
        inputGraph.getDataProvider(dalrarel.A.G.C.A_2.э);
    // During the run, spacingsMap takes the place of the caller's provider under this key, which
    // is why oldEdgeSpacings is kept. getEdgeSpacing is called before that replacement, so it
    // still reads the caller's values or falls back to defaultEdgeSpacing.
    dalrarel.A.A.J spacingsMap = e.B();
    for (Z ec = inputGraph.edges();
         ec.ok();
         ec.next()) {
      H edge = ec.D();
      D_2 spacing =
          getEdgeSpacing(edge);

      if (cond) {
        break;
      }
      // An edge is left out of the map only when no per-edge value exists and defaultEdgeSpacing
      // is null.
      if (spacing != null) {
        spacingsMap.set(edge, spacing.B());
      }
      if (cond) {
        dalrarel.A.A.D.z++;
      }
    }
    inputGraph.addDataProvider(dalrarel.A.G.C.A_2.э, spacingsMap);

    // This map is always created, and disposed at the end of the run.
    dalrarel.A.A.J orderMap = inputGraph.createEdgeMap();
    K incidenceOrder = inputGraph.getDataProvider(dalrarel.A.G.Z.É);
    if (incidenceOrder != null) {
      for (Z ec = graph.edges();
           ec.ok();
           ec.next()) {
        H edge = ec.D();
        O_2[] spacings = (O_2[]) incidenceOrder.get(
            edge);
        if (cond) {
          break;
        }
        // Each O_2 array is copied into a list and sorted by EdgeOrderComparator, so LOW-ranked
        // entries come before MIDDLE, then HIGH.
        if (spacings != null) {
          ArrayList list = toArrayList(spacings);
          dalrarel.A.D.X.A(list, new EdgeOrderComparator());
          orderMap.set(edge, list);
        }
      }
    }

    if (faceIndex == null) {
      faceIndex = F.A(inputGraph);
    }

    // compensate node sizes of group nodes
    K groupNodeSizes =
        inputGraph.getDataProvider(dalrarel.A.G.D.C.D);

    if (groupNodeSizes != null) {
      dalrarel.A.G.D.K hierarchy = new dalrarel.A.G.D.K(inputGraph);
      for (dalrarel.A.A.E nc = inputGraph.nodes();
           nc.ok();
           nc.next()) {
        Y v = nc.B();
        I n = faceIndex.A(v);
        if (cond) {
          break;
        }

        // Sizes here only grow, one dimension at a time. A node of 40 by 60 with a provided size
        // of 50 by 30 becomes 50 by 60. Only nodes whose face entry is non-null with n.A() true,
        // and for which hierarchy.B(v) holds, are changed.
        if (n != null && n.A() && hierarchy.B(v)) {
          dalrarel.A.J.I realSize
              = (dalrarel.A.J.I) groupNodeSizes.get(v);
          dalrarel.A.J.I d = inputGraph.getSize(v);
          if (realSize != null) {
            inputGraph.setSize(v, Math.max(d.ù, realSize.ù),
                               Math.max(d.ø, realSize.ø));
          }
        }
      }
      hierarchy.B();
    }

    // create internal graph representation
    orthoGraph = new R(inputGraph, faceIndex);

    for (Z ec = orthoGraph.L().edges();
         ec.ok();
         ec.next()) {
      H edge = ec.D();
      orthoGraph.a(edge);
      if (cond) {
        break;
      }
    }

    // split edges that go through the boundary of clusters
    splitEdgesAtNodes(orderMap, spacingsMap);

    // Splitting runs first, so the list built here from orthoGraph.L() and the maps passed to D.A
    // already contain the split parts and their entries.
    for (Z ec = dalrarel.A.G.C.A.B.A.B(
             orthoGraph.L(), orthoGraph.A()).Ý();
         ec.ok();
         ec.next()) {
      H edge = ec.D();
      orthoGraph.___2(edge);
      if (cond) {
        break;
      }
    }

    // adjust incidence order
    dalrarel.A.G.C.A.B.D.A(orthoGraph, orderMap, spacingsMap);

    // ----- perform orthogonal layout --------------

    L x = new L();

    // set the base size for the orthogonal grid
    x.a(gridSize);

    // set default edge gap
    x.C(defaultEdgeSpacing);
    x.setComponentLayouterEnabled(false);
    x.Ç(getFixedComponents());
    x.A(orthoGraph);

    G postProcessor = new G(orthoGraph, edgeCorners);
    postProcessor.E(edgeDistance);
    postProcessor.H(fixedPorts);
    postProcessor.I(allowBends);
    x.A(postProcessor);
    x.setGroupNodeHidingEnabled(false);
    x.A(new D(orthoGraph, edgeCorners));

    E drawLayout = new E();
    drawLayout.D(hideSplitNodes);
    drawLayout.A(faceIndex);
    drawLayout.A(orthoGraph);
    x.A(drawLayout);

    NodeSplitterStage nf = new NodeSplitterStage();
    // The S.Я provider holds a fixed 5 for this run, and it is removed again after the run.
    nf.Y(compactLayout ? 1 : 3);

    inputGraph.addDataProvider(S.Я,
        dalrarel.A.D.I.A(new Integer(5)));
    x.A(nf);

    // These flags are set only when the input has the matching providers. Å tests the same key
    // whose arrays fill orderMap.
    x.Ä(inputGraph.getDataProvider(dalrarel.A.G.Z.Ê) !=
                              null);
    x.Å(inputGraph.getDataProvider(dalrarel.A.G.Z.É) !=
                                    null);
    x.A(new Q(orderMap));
    x.Æ(false);

    x.Ã(true);
    x.setOrientationLayouterEnabled(false);

    // now lay out the orthogonal drawing
    x.doLayout(inputGraph);

    // remove the dummy nodes that were introduced for split edges
    removeSplitNodes();

    orthoGraph.I();

    new FixupStage().doLayout(inputGraph);

    // If the caller had a spacing provider, it is registered again under the key and replaces
    // spacingsMap. Otherwise the key is removed, so the run's map does not remain on the graph.
    if (oldEdgeSpacings != null) {
      inputGraph.addDataProvider(dalrarel.A.G.C.A_2.э,
                                 oldEdgeSpacings);
      if (cond) {
        inputGraph.removeDataProvider(dalrarel.A.G.C.A_2.
            э);
      }
    } else {
      inputGraph.removeDataProvider(dalrarel.A.G.C.A_2.э);
    }
    inputGraph.removeDataProvider(S.Я);

    inputGraph.disposeEdgeMap(orderMap);
    // Resetting the per-run fields makes the next call build its own face index and R instance.
    faceIndex = null;
    orthoGraph = null;
    inputGraph = null;
    edgeCorners = null;
    nodeList = null;
  }

  /**
   * Copies the array into a list of the same size, keeping the order. An empty array gives an
   * empty list.
   */
  private static ArrayList toArrayList(Object[] spacings) {
    boolean cond = D.r;
    ArrayList list = new ArrayList(spacings.
                                   length);
    int i = 0;
    while (i < spacings.length) {
      list.add(spacings[i]);
      i++;
      if (cond) {
        break;
      }
    }
    return
        list;
  }

  /** Removes all nodes that have been introduced for splitted edge paths.*/
  void removeSplitNodes() {
    boolean cond = D.r;
    for (Z ec = inputGraph.edges();
         ec.ok();
         ec.next()) {
      H edge = ec.D();
      // For each edge that has a piece list, the V() node of its Ü() piece is removed.
      // splitEdgesAtNodes builds edge1 from the source to the inserted node, so when Ü() is edge1
      // the removed node is the inserted one.
      dalrarel.A.A.A ol = orthoGraph.d(edge);
      if (ol != null) {
        inputGraph.removeNode(ol.Ü().V());
      }
      if (cond) {
        break;
      }
    }
  }

  /**
   * Walks the edges backwards from the last one and skips self-loops. B.D chooses a face from the
   * faces of the edge's two ends. If that face is one of the two, the steps are: create a
   * zero-size node in that face's C() face and register it with faceIndex; replace the edge with
   * edge1 (source to node) and edge2 (node to target); derive their order and spacing entries;
   * record the pair in orthoGraph; hide the original edge. If B.D returns neither face, the edge
   * is left unchanged.
   */
  private void splitEdgesAtNodes(dalrarel.A.A.J orderMap,
                                 dalrarel.A.A.J spacingsMap) {
    boolean cond = D.r;
    Z ec = inputGraph.edges();
    ec.toLast();
    while (ec.ok()) {
      H edge = ec.D();
      if (edge.X() != edge.V()) {
        N face1
            = faceIndex.A(edge.X());
        N face2
            = faceIndex.A(edge.V());
        N combinedFace
            = (N) B.D(face1, face2);
        H edge1;
        H edge2;
        N face3;
        if (combinedFace == face1) {
          face3 = (N) face1.C();
          Y node = inputGraph.createNode();

          inputGraph.setSize(node, 0.0, 0.0);
          face3.B(faceIndex.A(face3, node));
          edge1 = inputGraph.createEdge(edge.X(), node);
          edge2 = inputGraph.createEdge(node, edge.V());
          dalrarel.A.A.A splittedList = new dalrarel.A.A.A();

          splittedList.K(edge1);
          splittedList.K(edge2);
          distributeEdgeData(edge, splittedList,
                             orderMap, false);
          propagateSpacing(edge, splittedList, spacingsMap);
          orthoGraph.B(edge, splittedList);
          inputGraph.hide(edge);
        } else if (combinedFace == face2) {
          face3 = (N) face2.C();

          Y node = inputGraph.createNode();

          inputGraph.setSize(node, 0.0, 0.0);
          face3.B(faceIndex.A(face3, node));
          edge1 = inputGraph.createEdge(edge.X(), node);
          edge2 = inputGraph.createEdge(node, edge.V());
          dalrarel.A.A.A splittedList = new dalrarel.A.A.A();

          splittedList.K(edge1);
          splittedList.K(edge2);
          distributeEdgeData(edge, splittedList,
                             orderMap, false);
          propagateSpacing(edge, splittedList, spacingsMap);
          orthoGraph.B(edge, splittedList);
          inputGraph.hide(edge);
        }
      }
      ec.prev();
      if (cond) {
        break;
      }
    }
  }

  /**
   * Splits the original edge's sorted entries between the two parts and keeps their order within
   * each part. With sourceSplit false, as every call here passes, an entry whose context has
   * neither V() nor a() goes to the Û() part, and all others go to the Ü() part. With sourceSplit
   * true, a() or c() sends an entry to Û(). If there is no list or it is empty, neither part gets
   * entries.
   */
  private void distributeEdgeData(H originalEdge,
                                                   dalrarel.A.A.A splittedList,
                                                   dalrarel.A.A.J orderMap,
                                                   boolean sourceSplit) {
    boolean cond = D.r;
    ArrayList list = (ArrayList) orderMap.get(originalEdge);
    if (list != null && !list.isEmpty()) {
      ArrayList upperOrder = new ArrayList();
      ArrayList lowerOrder = new ArrayList();

      for (Iterator it = list.iterator(); it.hasNext(); ) {
        O_2 spacing =
            (O_2) it.next();
        dalrarel.A.G.A_2 ctx =
            spacing.l();

        if (cond) {
          return;
        }
        if (sourceSplit) {
          if (ctx.a() || ctx.c()) {
            lowerOrder.add(spacing);
            continue;
          }
          upperOrder.add(spacing);
          continue;
        }
        if (!ctx.V() && !ctx.a()) {
          lowerOrder.add(spacing);
          continue;
        }
        upperOrder.add(spacing);
      }

      orderMap.set(splittedList.Ü(), upperOrder);
      orderMap.set(splittedList.Û(), lowerOrder);
    }
  }

  /**
   * Reads whichever provider is registered under the spacing key at the time of the call. Returns
   * defaultEdgeSpacing when there is no provider or it has no value for the edge.
   */
  private D_2 getEdgeSpacing(H edge) {
    K spacings = inputGraph.getDataProvider(dalrarel.A.G.C.A_2.
        э);
    if (spacings != null && spacings.get(edge) != null) {
      return (D_2)
          spacings.get(edge);
    } else {
      return defaultEdgeSpacing;
    }
  }

  /**
   * Gives each part a spacing based on the original's. A part without one gets the original's B(),
   * with A(0.0) applied on every part except the first and C(0.0) on every part except the last;
   * in a two-part split, the first part gets C(0.0) and the second gets A(0.0). A part that
   * already has a spacing gets B(...) from the larger of the two C() values. It also gets A(...)
   * from the larger A() only if it is the first part, and C(...) from the larger D() only if it is
   * the last.
   */
  private void propagateSpacing(H originalEdge,
                                                 dalrarel.A.A.A splittedList,
                                                 dalrarel.A.A.J spacingsMap) {
    boolean cond = D.r;
    D_2 spacing =
        (D_2)
        spacingsMap.get(originalEdge);
    if (spacing != null) {
      int i = 0;
      for (Z ec = splittedList.Ý(); ec.ok();
           ec.next(), i++) {
        H part = ec.D();
        D_2 newSpacing =
            (D_2) spacingsMap.get(part);
        if (newSpacing == null) {
          newSpacing = spacing.B();

          if (i > 0) {
            newSpacing.A(0.0);
          }
          if (i < splittedList.size() - 1) {
            newSpacing.C(0.0);
          }
          spacingsMap.set(part, newSpacing);
        } else {
          newSpacing.B(Math.max(newSpacing.C(),
              spacing.C()));
          if (i == 0) {
            newSpacing.A(Math.max(newSpacing.
                A(),
                                  spacing.A()));
          }
          if (i == splittedList.size() - 1) {
            newSpacing.C(Math.max(newSpacing.
                D(),
                                  spacing.D()));
          }
        }
        if (cond) {
          break;
        }
      }
    }
  }


  /**
   * Prints each node of _graph.Q(), followed by the edges from its G() cursor, to standard output.
   */
  protected void printOutEdges(dalrarel.A.G.M.A_2 _graph) {
    boolean cond = D.r;
    for (dalrarel.A.A.E nc = _graph.Q().nodes(); nc.ok();
         nc.next()) {
      Y v = nc.B();

      System.out.println("\nNode [" + v + "]: ");
      System.out.println("Outedges: ");
      Z out = v.G();
      while (out.ok()) {
        System.out.println("\t" + out.D());
        out.next();
        if (cond) {
          break;
        }
      }
      if (cond) {
        return;
      }
    }
  }

  /**
   * Prints the faces from _graph.J() to standard output.
   */
  protected void printFaces(dalrarel.A.G.M.A_2 _graph) {
    boolean cond = D.r;
    System.out.println("\nFaces: \n------");
    for (dalrarel.A.G.M.Z faces =
         _graph.J();
         faces.ok();
         faces.next()) {
      System.out.println(faces.N());
      if (cond) {
        break;
      }
    }
  }

  /** Orders the incidence order entries of an edge by the rank of their context.
   */
  static class EdgeOrderComparator
      implements Comparator {
    private final static int LOW_RANK = 0;
    private final static int MIDDLE_RANK = 1;
    private final static int HIGH_RANK = 2;

    public int compare(Object spacing1, Object spacing2) {

      O_2 spc1 = (O_2) spacing1;
      O_2 spc2 = (O_2) spacing2;

      dalrarel.A.G.A_2 ctx1 = spc1.
          l();
      dalrarel.A.G.A_2 ctx2 = spc2.
          l();
      int _rank1 = rank(ctx1);
      int _rank2 = rank(ctx2);

      if (_rank1 < _rank2) {
        return -1;
      }
      if (_rank1 > _rank2) {
        return 1;
      } else {
        return 0;
      }
    }

    /**
     * ctx.a() gives MIDDLE_RANK, ctx.V() gives LOW_RANK, and anything else gives HIGH_RANK.
     * compare orders by ascending rank, so contexts ranked MIDDLE, HIGH, LOW end up as LOW,
     * MIDDLE, HIGH, and equal ranks compare as 0.
     */
    private int rank(dalrarel.A.G.A_2 ctx) {
      if (ctx.a()) {
        return MIDDLE_RANK;
      }
      if (ctx.V() || ctx.a()) {
        return LOW_RANK;
      } else {
        return HIGH_RANK;
      }
    }
  }

}
