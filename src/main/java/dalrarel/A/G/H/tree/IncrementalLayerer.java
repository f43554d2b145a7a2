package dalrarel.A.G.H.tree;

/**
 * Takes the largest of several spacing contributions, then adds portSpacing on top.
 */
public class IncrementalLayerer implements LayerStage {
  private static final double SQRT_TWO = Math.sqrt(2.0);

  /**
   * The layer distance, passed on to the spacing calculator.
   */
  private double layerDistance = 30.0;

  /**
   * The node distance, passed on to the spacing calculator.
   */
  private double nodeDistance = 15.0;

  /**
   * The edge distance, passed on to the spacing calculator.
   */
  private double edgeDistance = 20.0;

  /**
   * Whether the spacing of the sequence layerer is used.
   */
  private boolean enabled = true;

  /**
   * Compact mode flag, passed on to the spacing calculator and the edge layerer.
   */
  private boolean compactMode;

  private SpacingCalculator orderingBuilder;

  private SequenceLayerer sequenceLayerer;

  private EdgeLayerer edgeLayerer;

  private PortLayerer portLayerer;

  /**
   * When set, two nodes whose descriptors have different groups get no spacing.
   */
  private boolean ignoreGroups;

  public IncrementalLayerer() {
    orderingBuilder = new SpacingCalculator();
    sequenceLayerer = new SequenceLayerer();
    edgeLayerer = new EdgeLayerer();
    portLayerer = new PortLayerer();
  }

  /**
   * Pre-calculation step.
   *
   * @param graph        The graph.
   * @param laneSettings The lanes.
   * @param sequence     The node sequence.
   * @see LayerStage#finish
   */
  public void prepare(dalrarel.layout.mapping.LayoutGraph graph, Lane laneSettings, Sequence sequence) {
    // Distances and compact mode are pushed before each calculator's prepare.
    orderingBuilder.setEdgeDistance(getEdgeDistance());
    orderingBuilder.setLayerDistance(getLayerDistance());
    orderingBuilder.setNodeDistance(getNodeDistance());
    orderingBuilder.setCompactMode(isCompactMode());
    orderingBuilder.prepare(graph, laneSettings, sequence);

    // With the defaults (edge 20, node 15) the minimum distance is 20.
    sequenceLayerer.setMinDistance(Math.max(getEdgeDistance(), getNodeDistance()));
    sequenceLayerer.prepare(graph, laneSettings, sequence);

    edgeLayerer.prepare(graph, laneSettings, sequence);
    edgeLayerer.setCompactMode(isCompactMode());

    portLayerer.prepare(graph, laneSettings, sequence);

    // When the provider is absent, the value from an earlier prepare, or 0, stays in place.
    dalrarel.graph.base.DataProvider dp = graph.getDataProvider("y.layout.hierarchic.incremental.HierarchicLayouter.minBorderLineDist");
    if(dp != null) {
      minBorderLineDist = dp.getDouble(graph);
    }
  }

  private double minBorderLineDist;

  /**
   * Post-calculation step.
   *
   * @param graph        The graph.
   * @param laneSettings The lanes.
   * @param sequence     The node sequence.
   * @see LayerStage#prepare
   */
  public void finish(dalrarel.layout.mapping.LayoutGraph graph, Lane laneSettings, Sequence sequence) {
    orderingBuilder.finish(graph, laneSettings, sequence);
    sequenceLayerer.finish(graph, laneSettings, sequence);
    edgeLayerer.finish(graph, laneSettings, sequence);
    portLayerer.finish(graph, laneSettings, sequence);
  }

  /**
   * Returns whether the spacing of the sequence layerer is used.
   *
   * @return whether the spacing of the sequence layerer is used.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets whether the spacing of the sequence layerer is used.
   *
   * @param enabled whether the spacing of the sequence layerer is used.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the compact mode flag.
   *
   * @return the compact mode flag.
   */
  public boolean isCompactMode() {
    return compactMode;
  }

  /**
   * Sets the compact mode flag and passes it on to the spacing calculator and the edge layerer.
   *
   * @param compact the compact mode flag.
   */
  public void setCompactMode(boolean compact) {
    compactMode = compact;

    if(orderingBuilder != null) orderingBuilder.setCompactMode(compact);
    if(edgeLayerer != null) edgeLayerer.setCompactMode(compact);
  }

  /**
   * Returns additional spacing for nodes of kind 2, 3, 8 or 9 whose lane config has the matching side flag set,
   * or <code>0</code> if no spacing is necessary.
   *
   * @param graph    The graph.
   * @param sequence The node sequence.
   * @return the additional spacing or <code>0</code>.
   */
  private double portSpacing(dalrarel.layout.mapping.LayoutGraph graph, Sequence sequence, dalrarel.graph.base.Node node1, dalrarel.graph.base.Node node2) {
    // A null node adds nothing. node1 counts only when its centre lies left of its item's node,
    // and node2 only when it lies right. Each counted side adds spacing/√2, doubled for kinds 8
    // and 9. With spacing 10, node1 of kind 8 and node2 of kind 3 give 14.14 + 7.07 = 21.21.
    double result = 0;

    boolean isSequence1 = false;
    boolean isSequence2 = false;

    if(node1 != null) {
      NodeItem layer1 = sequence.itemOf(node1);
      byte kind = layer1.getKind();
      isSequence1 = (kind == 8) || (kind == 9);
      if(isSequence1 || (kind == 3) || (kind == 2)) {
        dalrarel.graph.base.Node node = layer1.getNode();
        // With no lane config this side adds nothing.
        RankConfig rankConfig1 = sequence.laneAt(layer1.getLaneIndex()).getConfig();

        if((rankConfig1 != null) && (graph.getCenterX(node1) < graph.getCenterX(node))) {
          SideFlags rootFlags1 = rankConfig1.getSides();
          boolean condition1 = (isSequence1 && (rootFlags1.port() == 1)) || ((kind == 3) && (rootFlags1.right() == 1)) || ((kind == 2) && (rootFlags1.left() == 1));

          if(condition1) {
            // Negative config spacing counts as 0.
            double rootSeparation1 = Math.max(0.0, rankConfig1.getSpacing() / SQRT_TWO);
            result += isSequence1 ? 2.0 * rootSeparation1 : rootSeparation1;
          }
        }
      }
    }

    if(node2 != null) {
      NodeItem layer2 = sequence.itemOf(node2);
      byte kind = layer2.getKind();
      isSequence2 = (kind == 8) || (kind == 9);
      if(isSequence2 || (kind == 3) || (kind == 2)) {
        dalrarel.graph.base.Node node = layer2.getNode();
        RankConfig rankConfig2 = sequence.laneAt(layer2.getLaneIndex()).getConfig();

        if((rankConfig2 != null) && (graph.getCenterX(node2) > graph.getCenterX(node))) {
          SideFlags rootFlags2 = rankConfig2.getSides();
          boolean condition2 = (isSequence2 && (rootFlags2.port() == 1)) || ((kind == 3) && (rootFlags2.right() == 1)) || ((kind == 2) && (rootFlags2.left() == 1));

          if(condition2) {
            double rootSeparation2 = Math.max(rankConfig2.getSpacing() / SQRT_TWO, 0.0);
            result += isSequence2 ? 2.0 * rootSeparation2 : rootSeparation2;
          }
        }
      }
    }

    return result;
  }

  /**
   * Helper method to read a double value indicating spacing for a given pair of nodes.
   *
   * @param graph    The graph.
   * @param sequence The node sequence.
   * @return the side spacing or <code>0</code> if the graph has no spacing provider.
   */
  private static double sideSpacing(dalrarel.layout.mapping.LayoutGraph graph, Sequence sequence, dalrarel.graph.base.Node node1, dalrarel.graph.base.Node node2) {
    SpacingProvider provider = SpacingProvider.forGraph((dalrarel.graph.base.Graph)graph);
    return provider == null ? 0.0 : provider.spacing(graph, sequence, node1, node2);
  }

  /**
   * Determines the minimum distance between <code>node1</code> and <code>node2</code>.
   *
   * @param graph        The graph.
   * @param laneStrategy The lane item.
   * @param sequence     The node sequence.
   * @param node1        The first node.
   * @param node2        The second node.
   * @return the minimum distance between <code>node1</code> and <code>node2</code>.
   */
  public double spacing(dalrarel.layout.mapping.LayoutGraph graph, LaneItem laneStrategy, Sequence sequence, dalrarel.graph.base.Node node1, dalrarel.graph.base.Node node2) {
    NodeItem layer1 = node1 != null ? sequence.itemOf(node1) : null;
    NodeItem layer2 = node2 != null ? sequence.itemOf(node2) : null;

    // With exactly one node and that node of kind 15, the edge distance is returned at once,
    // skipping every other rule.
    if((node1 == null) || (node2 == null)) { // a single node of kind 15 gets the edge distance
      if((node1 != null) && (layer1.getKind() == 15)) return getEdgeDistance();
      if((node2 != null) && (layer2.getKind() == 15)) return getEdgeDistance();
    }

    if(ignoreGroups && node1 != null && node2 != null) {
      NodeDescriptor a = layer1.getDescriptor();
      NodeDescriptor b = layer2.getDescriptor();

      // Groups are compared by reference.
      if(a != null && b != null && a.getGroup() != b.getGroup()) {
        return 0; // Nodes of different groups need no spacing
      }
    }
    boolean stronglyConstrained = Constraints.isConstrained(graph, sequence, node1, node2, compactMode);

    double minimalSequenceSpacing = 0;
    if(!stronglyConstrained && enabled) minimalSequenceSpacing = sequenceLayerer.spacing(graph, laneStrategy, sequence, node1, node2);
    double minimalOrderedSpacing;
    // A positive sequence spacing below the edge distance replaces the calculator's value. With
    // edge distance 20, a sequence spacing of 12 gives 12, while 0 or 25 falls back to the
    // calculator.
    if(minimalSequenceSpacing > 0 && minimalSequenceSpacing < getEdgeDistance()) {
       minimalOrderedSpacing = minimalSequenceSpacing;
    } else {
      minimalOrderedSpacing = orderingBuilder.spacing(graph, laneStrategy, sequence, node1, node2);
    }

    double minimalEdgeSpacing = edgeLayerer.spacing(graph, laneStrategy, sequence, node1, node2);
    // Constrained pairs get at least minBorderLineDist plus the edge spacing. Otherwise the edge
    // spacing is added to the larger of the two: ordered 15, border 10, edge 5 gives 20.
    if(stronglyConstrained) {
      minimalOrderedSpacing = Math.max(minimalOrderedSpacing, minBorderLineDist + minimalEdgeSpacing);
    } else if(minimalEdgeSpacing > 0) {
      minimalOrderedSpacing = Math.max(minimalOrderedSpacing, Math.max(minBorderLineDist, minimalOrderedSpacing) + minimalEdgeSpacing);
    }

    double portSpacing = portLayerer.spacing(graph, laneStrategy, sequence, node1, node2);

    // Port and side spacing only raise a floor and are not added.
    if(portSpacing > 0) {
      minimalOrderedSpacing = Math.max(minimalOrderedSpacing, portSpacing);
    }

    // use the spacing of a provider attached to the graph, if there is one
    double sideSpacing = sideSpacing(graph, sequence, node1, node2);
    if(sideSpacing > 0) {
      minimalOrderedSpacing = Math.max(minimalOrderedSpacing, sideSpacing);
    }

    // This term is added even when the value above is 0.
    return minimalOrderedSpacing + portSpacing(graph, sequence, node1, node2);
  }

  /**
   * Gets the layer distance.
   *
   * @return the layer distance.
   */
  public double getLayerDistance() {
    return layerDistance;
  }

  /**
   * Sets the layer distance.
   *
   * @param layerDistance the layer distance.
   */
  public void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }

  /**
   * Gets the node distance.
   *
   * @return the node distance.
   */
  public double getNodeDistance() {
    return nodeDistance;
  }

  /**
   * Sets the node distance.
   *
   * @param nodeDistance the node distance.
   */
  public void setNodeDistance(double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  /**
   * Gets the edge distance.
   *
   * @return the edge distance.
   */
  public double getEdgeDistance() {
    return edgeDistance;
  }

  /**
   * Sets the edge distance.
   *
   * @param edgeDistance the edge distance.
   */
  public void setEdgeDistance(double edgeDistance) {
    this.edgeDistance = edgeDistance;
  }

  public void setIgnoreGroups(boolean ignoreGroups) {
    this.ignoreGroups = ignoreGroups;
  }

  public boolean isIgnoreGroups() {
    return ignoreGroups;
  }
}
