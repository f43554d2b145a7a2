/*
 * Created per layout run and handed to every decomposition node and NodeShifter call. It resolves
 * per-edge and per-node settings from graph data providers, with the layouter's values as
 * fallback, builds the router lazily, snapshots out-edge order for ranking and records hidden
 * edges. Call dispose once the run is over so those edges come back.
 */
package layout.seriesparallel;

import java.util.Comparator;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.layout.mapping.LabelLayouter;
import dalrarel.layout.mapping.LayoutGraph;

/**
 * What one run of SeriesParallelLayouter2 shares: the graph, the layouter's settings, the router,
 * the boxes of the decomposition tree's nodes and of the graph's nodes, and the edge markers:
 * nodes that stand in for an edge while it is hidden. dispose shows the hidden edges again.
 */
class LayoutContext {
  private final LayoutGraph graph;
  private final SeriesParallelLayouter2 layouter;
  private final NodeMap boxes = DataProviderFactory.createNodeMap();
  private final NodeMap markers = DataProviderFactory.createNodeMap();
  private final ChildOrder hidden;
  private final LabelLayouter labelLayouter = new LabelLayouter();
  private SeriesParallelRouter router;
  /**
   * Out-edge positions, taken once for all nodes on the first getRank call and never recomputed.
   */
  private EdgeMap ranks;

  LayoutContext(LayoutGraph graph, SeriesParallelLayouter2 layouter) {
    this.graph = graph;
    this.layouter = layouter;
    this.hidden = new ChildOrder(graph);
  }

  /** The router of this run, made on first use. */
  SeriesParallelRouter getRouter() {
    if (router == null) {
      router = new SeriesParallelRouter(graph, this);
    }
    return router;
  }

  LayoutGraph getGraph() {
    return graph;
  }

  LayoutGraph getLayoutGraph() {
    return getGraph();
  }

  /** For each marker node, the EdgeMarker of the edge it stands in for. */
  NodeMap getMarkers() {
    return markers;
  }

  /** Hides the edge until dispose. */
  void hide(Edge e) {
    // Reading the rank first takes the snapshot, if not yet taken, before the edge is hidden, so
    // its rank is counted with it still present.
    getRank(e);
    hidden.hide(e);
  }

  /**
   * The edge's place among the out-edges of its source as they were when this was first asked or
   * an edge first hidden.
   */
  int getRank(Edge e) {
    // Example: a node whose out-edges are e, f, g in that order gives them ranks 0, 1 and 2.
    // Sorting the out-edges later, as NodeShifter.alignNode does, leaves these values unchanged,
    // which is why ParallelDecomposition can sort by them.
    if (ranks == null) {
      ranks = DataProviderFactory.createEdgeMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        int i = 0;
        for (Edge f = nc.node().firstOutEdge(); f != null; f = f.nextOutEdge()) {
          ranks.setInt(f, i++);
        }
      }
    }
    return ranks.getInt(e);
  }

  /** New empty boxes, kept as the node's. */
  PortBoxes createPortBoxes(Node node) {
    // A second call for the same node replaces the boxes kept for it.
    final PortBoxes pb = new PortBoxes(graph);
    boxes.set(node, pb);
    return pb;
  }

  PortBoxes getPortBoxes(Node node) {
    return (PortBoxes) boxes.get(node);
  }

  void setPortBoxes(Node node, PortBoxes pb) {
    boxes.set(node, pb);
  }

  /** The edge's lengths from the layouter's descriptor key, else the layouter's preprocessor. */
  Preprocessor getPreprocessor(Edge e) {
    final DataProvider dp = graph.getDataProvider(SeriesParallelLayouter2.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    // A missing provider or a null value for the edge falls back to the layouter's preprocessor; a
    // value that is not a Preprocessor fails the cast.
    final Object pre = dp != null ? dp.get(e) : null;
    return pre != null ? (Preprocessor) pre : layouter.getPreprocessor();
  }

  /** The least distance between a node and the next one above or below it. */
  double getMinSpacing() {
    return layouter.getNodeDistance();
  }

  /** The distance between parts side by side. */
  double getSpacing() {
    return layouter.getSpacing();
  }

  /** The node's out-edge order from the comparator key, else the layouter's comparator. */
  Comparator getComparator(Node node) {
    final DataProvider dp = graph.getDataProvider(SeriesParallelKeys.OUT_EDGE_COMPARATOR_DPKEY);
    // Same fallback as getPreprocessor: no provider or no entry for the node uses the layouter's
    // comparator.
    final Object c = dp != null ? dp.get(node) : null;
    return c != null ? (Comparator) c : layouter.getComparator();
  }

  Edge getOriginalEdge(Edge e) {
    return getRouter().getOriginalEdge(e);
  }

  PortLayouter getPortLayouter() {
    return layouter.getDecomposer();
  }

  LabelLayouter getLabelLayouter() {
    return labelLayouter;
  }

  LabelLayouter getLabelUpdater() {
    return getLabelLayouter();
  }

  boolean isEdgeLabelling() {
    return layouter.isEdgeLabelingEnabled();
  }

  boolean isNodeLabelling() {
    return layouter.isNodeLabelingEnabled();
  }

  /** Disposes the router, if one was made, and shows the hidden edges again. */
  void dispose() {
    // The router is only assigned in getRouter; it is disposed before the hidden edges come back.
    if (router != null) {
      router.dispose();
    }
    hidden.restore();
  }
}
