package layout.balance;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.graph.geom.RectD;

/**
 * This is a wrapper for another layouter which takes node labels into account.
 * While the other layouter runs, the left and right label data providers of
 * the graph are replaced by providers whose values also cover how far the
 * labels of a node reach beyond the node's left or right side.
 */
public class LabelAwareLayouter implements Layouter {

  /**
   * Every Layouter call is passed on to this instance. Only layoutGraph adds the label handling.
   */
  private Layouter delegate;

  private LayoutGraph graph;

  public LabelAwareLayouter(Layouter delegate) {
    this.delegate = delegate;
  }

  public void layoutGraph(LayoutGraph graph, NodeList[] rows,
      DataProvider indexProvider) {

    // The originals are fetched before they are replaced, because the wrappers read from them and
    // the finally block puts them back. Both keys must already have providers, otherwise every
    // lookup through a wrapper fails.
    DataProvider leftLayouter = graph.getDataProvider(LEFT_LABEL_KEY);
    DataProvider tempLeftLayouter = new LabelDataProvider(leftLayouter, true);

    DataProvider rightLayouter = graph.getDataProvider(RIGHT_LABEL_KEY);
    DataProvider tempRightLayouter = new LabelDataProvider(rightLayouter, false);

    // labelOverhang reads this field while the delegate runs, so it must be set before the call.
    // It is only valid during the call, which means one instance can serve only one layout at a
    // time.
    this.graph = graph;
    graph.addDataProvider(LEFT_LABEL_KEY, tempLeftLayouter);
    graph.addDataProvider(RIGHT_LABEL_KEY, tempRightLayouter);
    try {
      delegate.layoutGraph(graph, rows, indexProvider);
    } finally {
      this.graph = null;
      // The originals are restored even when the delegate throws, so the graph never keeps the
      // wrappers.
      graph.addDataProvider(LEFT_LABEL_KEY, leftLayouter);
      graph.addDataProvider(RIGHT_LABEL_KEY, rightLayouter);
    }
  }

  /**
   * Returns how far the labels of a node reach beyond the left or the right
   * side of the node.
   * 
   * @param node Node
   * @param left boolean
   * @return maximum overhang of the labels
   */
  protected double labelOverhang(Node node, boolean left) {
    NodeLayout nodeLayout = graph.getNodeLayout(node);
    LabelLayout[] labelLayouts = graph.getLabelLayout(node);
    if ((labelLayouts != null) && labelLayouts.length > 0) {
      // Starting at 0 means labels lying inside the node give no overhang, so the result is never
      // negative. Example: node x = 10, label x = 4 gives a left overhang of 6.
      double maxX = 0;
      for (int j = 0; j < labelLayouts.length; j++) {
        LabelLayout label = labelLayouts[j];
        RectD lb = label.getBox();
        if (left) {
          // overhang on the left side relative to the left node corner
          maxX = Math.max(maxX, nodeLayout.getX() - lb.getX());
          if (LayoutSupport.OPTIMIZED_ROUTING) {
            maxX = Math.max(maxX, lb.getX() + lb.getWidth()
                - (nodeLayout.getX() + nodeLayout.getWidth()));
          }
        } else {
          // right side overhang is always relative to the right node corner.
          maxX = Math.max(maxX, lb.getX() + lb.getWidth()
              - (nodeLayout.getX() + nodeLayout.getWidth()));
        }
        if (LayoutSupport.OPTIMIZED_ROUTING) {
          break;
        }
      }
      return maxX;
    }
    return 0;
  }

  public void setNodeMap(NodeMap clusterToEdgeId) {
    delegate.setNodeMap(clusterToEdgeId);
  }

  public void setMinX(double minX) {
    delegate.setMinX(minX);
  }

  public void setMinY(double minY) {
    delegate.setMinY(minY);
  }

  public void setMaxX(double maxX) {
    delegate.setMaxX(maxX);
  }

  public void setMaxY(double maxY) {
    delegate.setMaxY(maxY);
  }

  final class LabelDataProvider implements
      DataProvider {
    DataProvider provider;

    boolean isLeftSide;

    LabelDataProvider(DataProvider provider, boolean isLeftSide) {
      this.provider = provider;
      this.isLeftSide = isLeftSide;
    }

    public Object get(Object dataHolder) {
      return provider.get(dataHolder);
    }

    public boolean getBool(Object dataHolder) {
      return provider.getBool(dataHolder);
    }

    public double getDouble(Object dataHolder) {
      // The larger of the stored value and the label overhang is used. Example: stored 5 and
      // overhang 8 give 8. The cast requires every data holder to be a Node.
      return Math.max(provider.getDouble(dataHolder),
          LabelAwareLayouter.this.labelOverhang((Node)dataHolder, isLeftSide));
    }

    public int getInt(Object dataHolder) {
      return provider.getInt(dataHolder);
    }
  }
}
