package dalrarel.labeling;

import java.util.HashMap;
import java.util.Iterator;

import dalrarel.graph.algo.AbortHandler;
import dalrarel.graph.base.Cursor;
import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ItemList;
import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.geom.IntersectionFinder;
import dalrarel.graph.geom.LineSegment;
import dalrarel.graph.geom.LineSegmentCursor;
import dalrarel.graph.geom.OrientedRectangle;
import dalrarel.graph.geom.Rectangle;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.DefaultLabelCostModel;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.EdgeLabelCost;
import dalrarel.layout.mapping.EdgeLabelFlags;
import dalrarel.layout.mapping.EdgeLabelModel;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.FreeNodeLabelModel;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LabelBox;
import dalrarel.layout.mapping.LabelCostModel;
import dalrarel.layout.mapping.LabelModel;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.ModelParameters;
import dalrarel.layout.mapping.NodeLabel;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.NodeLayoutProvider;
import dalrarel.layout.mapping.SelfLoopLabel;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.graph.util.DataProviderAdapter;
import dalrarel.graph.util.DataProviders;
import dalrarel.graph.util.Maps;

/**
 * Base class for algorithms that place node and edge labels.
 * This class creates the label candidates and removes candidates that
 * overlap nodes or edges. Choosing a candidate for each label is done by
 * {@link #assignLabels(LayoutGraph, LabelCandidate[])} in derived classes.
 */
public abstract class AbstractLabelingAlgorithm extends AbstractLayoutStage {
  /**
   * Data provider key whose value for each label is the label model
   * to use for that label.
   */
  public final static Object LABEL_MODEL_DPKEY
      = "y.layout.labeling.AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY";

  /**
   * If a data provider is registered under this key, canLayout and placeLabelsWith skip the
   * zero-size node check.
   */
  private static final String NODE_SIZE_CHECKED_DPKEY
      = "y.layout.labeling.ABSTRACT_LABELING_ALGORITHM_NODE_SIZE_CHECKED_DPKEY"; 
  
  private LabelCostModel costModel = null;
  private boolean selfLoopLabels = false;
  private boolean labelModelSet = false;
  private boolean fixedLabels = false;
  private boolean placeEdgeLabels = false;
  private boolean placeNodeLabels = false;
  private boolean nodeLabelsFirst = true;
  private boolean edgeLabelsFirst = true;
  private boolean considerEdgeNodes = false;

  private Object userData = null;


  /**
   * Whether a cost model has been set by {@link #setCostModel(LabelCostModel)}.
   */
  protected boolean costModelSet = false;

  GroupHierarchy groupHierarchy;

  ItemList labelPositions;
  boolean labelPositionsSet = false;

  private boolean optimizeLabels = false;



  /**
   * Test boxes for hasDefaultModel. A model passes only if, for each box, the placement it returns
   * lies inside that box within a tolerance of 1.0, relative to defaultBox.
   */
  private final static OrientedRectangle[] LABEL_MODELS = new OrientedRectangle[]{
      new OrientedRectangle(15.0, 5.0, 30.0, 10.0, 1.0, 0.0),
      new OrientedRectangle(-15.0, -15.0, 100.0, 30.0, .5, .5),
      new OrientedRectangle(50.0, 90.0, 40.0, 15.0, 0, -1.0)
  };

  /**
   * The node box against which the test boxes are placed.
   */
  private final static NodeLayout defaultBox = new LabelBox(0.0, 0.0, 30.0, 30.0);


  /**
   * Creates a new instance that uses the default cost model.
   */
  protected AbstractLabelingAlgorithm() {
    costModel = new DefaultLabelCostModel();
  }

  public LabelCostModel getCostModel() {
    return costModel;
  }

  public boolean isPlaceEdgeLabels() {
    return placeEdgeLabels;
  }

  public void setPlaceEdgeLabels(boolean b) {
    placeEdgeLabels = b;
  }

  public boolean isPlaceNodeLabels() {
    return placeNodeLabels;
  }

  public void setPlaceNodeLabels(boolean b) {
    placeNodeLabels = b;
  }

  public boolean isConsiderEdgeNodes() {
    return considerEdgeNodes;
  }

  public void setConsiderEdgeNodes(boolean considerEdgeNodes) {
    this.considerEdgeNodes = considerEdgeNodes;
  }

  /**
   * Specifies whether label candidates that overlap nodes are removed.
   * @param labelModelSet if <code>true</code> candidates overlapping nodes
   * are removed
   */
  public void setLabelModelSet(boolean labelModelSet) {
    this.labelModelSet = labelModelSet;
  }

  /**
   * Specifies whether label candidates that overlap edges are removed.
   * @param selfLoopLabels if <code>true</code> candidates overlapping edges
   * are removed
   */
  public void setSelfLoopLabels(boolean selfLoopLabels) {
    this.selfLoopLabels = selfLoopLabels;
  }

  public boolean isLabelModelSet() {
    return labelModelSet;
  }

  public boolean isSelfLoopLabels() {
    return selfLoopLabels;
  }

  /**
   * Specifies whether node labels are placed. If <code>false</code>,
   * all node labels are treated as fixed.
   * The default setting is <code>true</code>.
   */
  public void setNodeLabelsFirst(boolean nodeLabelsFirst) {
    this.nodeLabelsFirst = nodeLabelsFirst;
  }

  /**
   * Specifies whether edge labels are placed. If <code>false</code>,
   * all edge labels are treated as fixed.
   * The default setting is <code>true</code>.
   */
  public void setEdgeLabelsFirst(boolean edgeLabelsFirst) {
    this.edgeLabelsFirst = edgeLabelsFirst;
  }

  public boolean isNodeLabelsFirst() {
    return nodeLabelsFirst;
  }

  public boolean isEdgeLabelsFirst() {
    return edgeLabelsFirst;
  }

  /**
   * Sets the key of the data provider that selects the labels to place.
   * @param userData the data provider key used by {@link #placeLabels(LayoutGraph)}.
   */
  public void setUserData(Object userData) {
    this.userData = userData;
  }

  public Object getUserData() {
    return userData;
  }


  public boolean isOptimizeLabels() {
    return optimizeLabels;
  }

  public void setOptimizeLabels(boolean optimizeLabels) {
    this.optimizeLabels = optimizeLabels;
  }

  public boolean canLayout(LayoutGraph graph) {
    // Returns false instead of throwing, so a graph with a zero-width or zero-height node is
    // reported as not layoutable.
    if (graph.getDataProvider(NODE_SIZE_CHECKED_DPKEY) == null) {
      try {
        ensureNodeSizesChecked( graph );
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    if (getCoreLayouter() != null) {
      return getCoreLayouter().canLayout(graph);
    }

    return true;
  }

  /**
   * Runs the core layouter, if any, and then places the labels of the
   * specified graph.
   *
   * @param graph the graph to be layouted
   */
  public void doLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      getCoreLayouter().doLayout(graph);
    }
    placeLabels(graph);
  }

  private void ensureNodeSizesChecked(LayoutGraph graph) {
    checkNodeSizes(graph, graph);
  }

  /**
   * Nodes that the GROUP_DPKEY provider marks as groups go to checkGroupNodeSize, all others to
   * checkNodeSize. Without that provider every node is checked as a plain node. The first failing
   * node ends the check with an IllegalArgumentException.
   */
  private void checkNodeSizes(Graph graph, NodeLayoutProvider provider) {
    boolean stopIfFail = debugMode;
    
    DataProvider groupDP
      = graph.getDataProvider(LayoutDataKeys.GROUP_DPKEY);
    if (groupDP == null) {
      groupDP = DataProviders.createConstantDataProvider(Boolean.FALSE);
    }
    for (Iterator it = graph.nodeObjects(); it.hasNext();) {
      Object node = it.next();
      if (!groupDP.getBool(node)) {
        checkNodeSize( provider, node );
        if( !stopIfFail ) {
          continue;
        }
      }      
      checkGroupNodeSize( provider, node );
      if( stopIfFail ) {
        break;
      }
    }
  }

  protected void checkNodeSize(NodeLayoutProvider provider, Object node) throws IllegalArgumentException{
    NodeLayout layout = provider.getNodeLayout(node);
    // Only a size of exactly zero in either dimension is rejected. Tiny positive sizes pass.
    if (layout.getWidth() == 0.0 || layout.getHeight() == 0.0) {
      throw new IllegalArgumentException(
          "Graph contains nodes with zero width/height. "
          + "Please enlarge those nodes manually or by using "
          + "LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  protected void checkGroupNodeSize(NodeLayoutProvider provider, Object node) throws IllegalArgumentException{
    NodeLayout layout = provider.getNodeLayout(node);
    if (layout.getWidth() == 0.0 || layout.getHeight() == 0.0) {
      throw new IllegalArgumentException(
          "Graph contains group nodes with zero width/height. "
          + "Please enlarge those nodes manually or by using "
          + "LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * Places the labels of the specified <code>graph</code> and stores the
   * result in the <code>graph</code>.
   * Calls {@link #placeLabelsFor(LayoutGraph, Object)} with
   * {@link #getUserData()} as data provider key.
   */
  public void placeLabels(LayoutGraph graph) {
    placeLabelsFor(graph, userData);
  }

  /**
   * Places the labels of the specified <code>graph</code> and stores the
   * result in the <code>graph</code>.
   * @param graph the graph for which the label placement is to be calculated.
   * @param userDPKey the key of a boolean data provider. Labels for which
   * the provider's method {@link DataProvider#getBool(Object)}
   * returns <code>false</code> are treated as fixed.
   */
  public void placeLabelsFor(LayoutGraph graph, Object userDPKey) {
    // If no provider is registered under userDPKey, userDP is null and no label is fixed because
    // of it.
    placeLabelsWith(graph, graph.getDataProvider(userDPKey));
  }

  private void placeLabelsWith(
      LayoutGraph graph,
      DataProvider userDP)
  {
    // Throws IllegalArgumentException before any candidate is built if a node has zero width or
    // height.
    if (graph.getDataProvider(NODE_SIZE_CHECKED_DPKEY) == null) {
      ensureNodeSizesChecked(graph);
    }
    try {
      //init stage specific group check
      if (graph.getDataProvider(LayoutDataKeys.GROUP_DPKEY) != null) {
        // The hierarchy is built only when groups are defined. With a null hierarchy,
        // NodeCostChecker treats every node as a plain node.
        groupHierarchy = new GroupHierarchy(graph);
      }
      LabelCandidate[] labels = createLabelCandidates(graph, userDP);
      assignLabels(graph, labels);
      // Collected after assignLabels, so the list holds the candidates as they stand after the
      // assignment.
      collectLabelPositions(labels);

      // The optimizer runs only when node labels are to be placed and no AbortHandler is
      // registered for the graph.
      if( !AbortHandler.hasHandler( graph ) && placeNodeLabels ) {
        optimizeLabelPlacement(graph, userDP, labels.length);
      }
    } finally {
      // Disposed in finally, so a failing or aborted run does not leave the hierarchy in the field
      // for the next run.
      if( groupHierarchy != null ) {
        groupHierarchy.dispose();
        groupHierarchy = null;
      }
    }
  }

  /**
   * Places the labels of the specified <code>graph</code> according to a
   * subset selection of node and edge labels.
   * @param graph the graph for which the label placement is to be calculated.
   * @param nodeLabelSet a label container that provides a selection of those
   * node labels that are to be taken into account for the label placement
   * @param edgeLabelSet a label container that provides a selection of those
   * edge labels that are to be taken into account for the label placement
   */
  public void placeLabelsForSets(
      LayoutGraph graph,
      ItemList nodeLabelSet,
      ItemList edgeLabelSet)
  {
    boolean stopIfFail = debugMode;  
      
    // Both node and edge labels go into this map. A label is placeable when it maps to the marker
    // object. Every label not listed in either set is treated as fixed.
    HashMap selectedNodeLabels = new HashMap();
    Object selected = new Object();
    for( Cursor labelIt = nodeLabelSet.cursor();
    labelIt.ok(); labelIt.next() )
    {
      selectedNodeLabels.put((NodeLabel) labelIt.current(), selected);
      if( stopIfFail ) {
        break;
      }
    }

    for( Cursor labelIt = edgeLabelSet.cursor();
    labelIt.ok(); labelIt.next() )
    {
      selectedNodeLabels.put( (EdgeLabel) labelIt.current(), selected );
      if( stopIfFail ) {
        break;
      }
    }

    placeLabelsWith(graph, new DataProviderAdapter() {
      public boolean getBool(Object dataHolder) {
        return selectedNodeLabels.get(dataHolder) != null;
      }
    });
  }

  /**
   * The step size depends on nodes + edges + labels: over 5000 gives 20, 1001 to 5000 gives 10, up
   * to 1000 gives 5. For 300 nodes, 400 edges and 500 labels the count is 1200, so the step is 10.
   * With debugMode the step always ends at 5.
   */
  void optimizeLabelPlacement(
      LayoutGraph layoutGraph,
      DataProvider userDP,
      int labelCount) {
    boolean stopOptimizing = debugMode;
    
    LabelingOptimizer optimizer = new LabelingOptimizer();
    int elementCount = layoutGraph.nodeCount() + layoutGraph.edgeCount()
        + labelCount;
    if (elementCount > 5000) {
      optimizer.setStepSize(20.0);
    }
    if( elementCount <= 5000 || stopOptimizing ) {
      if (elementCount > 1000) {
        optimizer.setStepSize(10.0);
        if( stopOptimizing ) {
          optimizer.setStepSize(5.0);
        }
      } else {
        optimizer.setStepSize(5.0);
      }
    }

    // Distance limits for the optimizer. Fixed labels are excluded from moving.
    optimizer.setMaxDistance(35.0);
    optimizer.setMinDistance(5.0);
    optimizer.setMoveNodeLabels(true);
    optimizer.setMoveEdgeLabels(true);
    optimizer.setMoveFixedLabels(false);
    optimizer.optimize(layoutGraph, userDP);
  }


  /**
   * True only when the label lies inside the box within EPSILON and its model fails
   * hasDefaultModel.
   */
  private static boolean isLabelInsideBox(Rectangle box, NodeLabel label) {
    if (OrientedRectangle.contains(
            new OrientedRectangle(box),
            label.getOrientedBox(),
            EPSILON))
    {
      if (!hasDefaultModel(label.getLabelModel())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the model reproduces each of the test boxes.
   */
  private static boolean hasDefaultModel(LabelModel model) {
    // A FreeNodeLabelModel is accepted without testing the boxes.
    if (model instanceof FreeNodeLabelModel) {
      return true;
    }
    for (int i = 0; i < LABEL_MODELS.length; i++) {
      Object param = model.createModelParameter(LABEL_MODELS[i], defaultBox);
      OrientedRectangle bounds = model.getLabelPlacement(
          LABEL_MODELS[i].getSize(), defaultBox, param);
      if (!OrientedRectangle.contains(
          LABEL_MODELS[i], bounds, 1.0)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Creates a label candidate for each node and edge label of the graph
   * and removes candidates that overlap nodes or edges, if enabled.
   */
  private LabelCandidate[] createLabelCandidates(
      LayoutGraph layoutGraph,
      DataProvider userDP) {
    // Without a LABEL_MODEL_DPKEY provider, the model passed to the helpers is null for every
    // label.
    DataProvider modelDP = layoutGraph
        .getDataProvider(LABEL_MODEL_DPKEY);
    // Node labels take the first slots and edge labels follow, in cursor order. labelIndex runs
    // across both loops, so the array size from countLabels must equal the number of labels both
    // loops visit.
    LabelCandidate[] labelCandidates = new LabelCandidate[countLabels(layoutGraph)];
    int labelIndex = 0;
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Rectangle box = layoutGraph.getRectangle(node);
      NodeLabel[] labels = layoutGraph.getLabelLayout(node);
      for (int i = 0; i < labels.length; i++, labelIndex++) {
        labelCandidates[labelIndex] = new LabelNodeCandidate(labelIndex, labels[i]);
        // && binds tighter than ||: a node label is fixed when node label placement is off, when
        // edge labels are not placed and the label already lies inside its node with a model that
        // hasDefaultModel rejects, or when userDP returns false for it.
        boolean deleteOverlaps = !nodeLabelsFirst
            || !placeEdgeLabels && isLabelInsideBox(box, labels[i])
            || userDP != null && !userDP.getBool(labels[i]);
        // A fixed label still gets a candidate list. The same flag is passed to the helper.
        labelCandidates[labelIndex].setFixed(deleteOverlaps);
        
        LabelModel model = modelDP == null
            ? null : (LabelModel) modelDP.get(labels[i]);
        ItemList cost
            = NodeLabelHelper.createCandidates(layoutGraph, node, labels[i], model,
                deleteOverlaps);
        labelCandidates[labelIndex].setCandidates(cost);
      }
    }

    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      EdgeLabel[] labels = layoutGraph.getLabelLayout(edge);
      for (int i = 0; i < labels.length; i++, labelIndex++) {
        labelCandidates[labelIndex] = new LabelEdgeCandidate(labelIndex, labels[i]);
        // An edge label is fixed when edge label placement is off or userDP returns false for it.
        boolean deleteOverlaps = !edgeLabelsFirst
            || userDP != null && !userDP.getBool(labels[i]);
        labelCandidates[labelIndex].setFixed(deleteOverlaps);
        
        EdgeLabelModel model = modelDP == null
            ? null : (EdgeLabelModel) modelDP.get(labels[i]);
        ItemList costList
            = EdgeLabelHelper.createCandidates(layoutGraph, edge, labels[i], model,
                deleteOverlaps,
                considerEdgeNodes, optimizeLabels);
        labelCandidates[labelIndex].setCandidates(costList);
      }
    }

    // Node overlaps are removed before edge overlaps. Both passes thin the same candidate lists
    // that assignLabels later chooses from.
    if (labelModelSet) {
      assignEdgeLabelRects(layoutGraph, labelCandidates);
    }
    if (selfLoopLabels) {
      assignLabelRects(layoutGraph, labelCandidates);
    }

    return labelCandidates;
  }

  /**
   * Removes every candidate with a positive node overlap penalty whose box meets a node, apart
   * from the group exceptions in NodeCostChecker.
   */
  void assignEdgeLabelRects(
      LayoutGraph layoutGraph,
      LabelCandidate[] labelCandidates)
  {
    // collect node boxes and label candidates
    ItemList nodeObstacles
        = new ItemList();
    for (NodeCursor nc = layoutGraph.nodes();
        nc.ok(); nc.next())
    {
      nodeObstacles.add(new LabelNodeRect(
              layoutGraph.getRectangle(nc.node()), nc.node()));
    }
    for (int i = 0; i < labelCandidates.length; ++i)
    {
      for (Cursor it
          = labelCandidates[i].getCandidates().cursor();
          it.ok(); it.next())
      {
        EdgeLabelCost cost
            = (EdgeLabelCost) it.current();
        // Candidates with zero width or height are never obstacles, so they can never be marked
        // and always survive this pass.
        if (cost.getWidth() > 0d && cost.getHeight() > 0d) {
          nodeObstacles.add(cost);
        }
      }
    }

    DataMap hits = Maps.createHashedDataMap();
    IntersectionFinder.findIntersections(
      nodeObstacles, new NodeCostChecker(layoutGraph, groupHierarchy, hits));

    for (int i = 0; i < labelCandidates.length; ++i) {
      ItemList edgeLabels
          = labelCandidates[i].getCandidates();
      for (ListCell it
          = edgeLabels.firstCell();
          it != null; it = it.next())
      {
        EdgeLabelCost cost
            = (EdgeLabelCost) it.getValue();
        // A candidate with a node overlap penalty of zero is kept even when it overlaps a node.
        if (cost.getNodeOverlapPenalty() > 0d && hits.getBool(cost)) {
          // remove candidates that overlap a node
          edgeLabels.removeCell(it);
        }
      }
    }
  }

  /**
   * Removes every candidate with a positive edge overlap penalty whose box meets a segment of any
   * edge path, apart from the exceptions in EdgeCostChecker.
   */
  void assignLabelRects(
      LayoutGraph layoutGraph,
      LabelCandidate[] labelCandidates)
  {
    // collect label candidates and edge segments
    ItemList nodeObstacles
        = new ItemList();
    for (int i = 0; i < labelCandidates.length; ++i)
    {
      for (Cursor it
          = labelCandidates[i].getCandidates().cursor();
          it.ok(); it.next())
      {
        EdgeLabelCost cost
            = (EdgeLabelCost) it.current();
        if (cost.getWidth() > 0d && cost.getHeight() > 0d) {
          nodeObstacles.add(cost);
        }
      }
    }
    // add the line segments of all edges
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok();
        ec.next())
    {
      // Each segment of the path from EdgeShifter becomes one obstacle that carries its edge.
      LineSegmentCursor shift
          = EdgeShifter.getPath(layoutGraph, ec.edge()).lineSegments();
      for (; shift.ok(); shift.next()) {
        LineSegment poly = shift.segment();
        nodeObstacles.add(new LabelEdgeRef(poly, ec.edge()));
      }
    }

    // mark candidates that overlap an edge
    DataMap markedEdgeLabels = Maps.createHashedDataMap();
    IntersectionFinder.findIntersections(nodeObstacles,
        new EdgeCostChecker(layoutGraph, fixedLabels, markedEdgeLabels));

    for (int i = 0; i < labelCandidates.length; ++i) {
      ItemList edgeLabels
          = labelCandidates[i].getCandidates();
      for (ListCell it
          = edgeLabels.firstCell();
          it != null; it = it.next())
      {
        EdgeLabelCost cost
            = (EdgeLabelCost) it.getValue();
        // A candidate with an edge overlap penalty of zero is kept even when it overlaps an edge.
        if (cost.getEdgeOverlapPenalty() > 0d && markedEdgeLabels.getBool(cost)) {
          // remove candidates that overlap an edge
          edgeLabels.removeCell(it);
        }
      }
    }
  }


  /**
   * Must count exactly the labels that createLabelCandidates visits, node labels first and edge
   * labels after.
   */
  private static int countLabels(LayoutGraph layoutGraph) {
    boolean stopIfFail = debugMode;
    int cnt = 0;
    for (NodeCursor nc = layoutGraph.nodes();
        nc.ok(); nc.next())
    {
      cnt += layoutGraph.getLabelLayout(nc.node()).length;
      if( stopIfFail ) {
        break;
      }      
    }
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok();
        ec.next())
    {
      cnt += layoutGraph.getLabelLayout(ec.edge()).length;
      if( stopIfFail ) {
        break;
      }      
    }
    return cnt;
  }


  /**
   * Sets the model that rates the label candidates.
   * @param newCostModel the cost model, or <code>null</code> to use the
   * built-in rating
   */
  public void setCostModel(LabelCostModel newCostModel) {
    // Passing null switches getLabelCost back to the built-in rating.
    costModel = newCostModel;
    if (costModel != null) {
      costModelSet = true;
    } else {
      costModelSet = false;
    }
  }

  /**
   * Returns the cost of the given label candidate. Uses the cost model
   * if one is set.
   * @param label the label candidate for which the cost is to be determined.
   */
  public double getLabelCost(EdgeLabelCost label) {
    if (costModel != null) {
      return costModel.getCost(label);
    } else {
      Object model = label.getParameter();
      // The rating falls linearly from 1 at ratio 0.5 to 0 at ratios 0 and 1. Ratio 0.25 gives 1 -
      // |(0.5 - 0.25) * 2| = 0.5.
      if (model instanceof ModelParameters.RatioParameter) {
        // highest at a ratio of 0.5
        return 1
            - Math.abs(
                (0.5 - ((ModelParameters.RatioParameter) model).getRatio()) * 2
            );
      }
    }
    // Without a cost model, and for parameters other than RatioParameter, every candidate rates
    // 1.0.
    return 1.0;
  }



  /**
   * Chooses a candidate for each label in <code>labels</code>.
   */
  abstract void assignLabels(
    LayoutGraph layoutGraph,
    LabelCandidate[] labels);

  /**
   * Returns the candidates collected by the last label placement.
   */
  public ItemList getLabelPositions() {
    return labelPositions;
  }

  /**
   * If set to <code>true</code>, the candidates of all labels are
   * collected after the label placement.
   */
  public void setLabelPositionsSet(boolean labelPositionsSet) {
    this.labelPositionsSet = labelPositionsSet;
  }

  public boolean isLabelPositionsSet() {
    return labelPositionsSet;
  }

  /**
   * Adds the candidates of all labels to {@link #labelPositions}.
   */
  private void collectLabelPositions(LabelCandidate[] labels) {
    boolean stopIfFail = debugMode;
      
    // Does nothing unless setLabelPositionsSet(true) was called. The same list object is then
    // reused, and its previous contents are cleared on each run.
    if (!labelPositionsSet) return;
    if (labelPositions == null) {
      labelPositions = new ItemList();
      if( stopIfFail ) {
        labelPositions.clear();
      }
    } else {
      labelPositions.clear();
    }
    for (int i = 0; i < labels.length; ++i) {
      for (Cursor labelIt
          = labels[i].getCandidates().cursor();
          labelIt.ok(); labelIt.next())
      {
        labelPositions.add(labelIt.current());
        if( stopIfFail ) {
          break;
        }        
      }
      if( stopIfFail ) {
        break;
      }
    }
  }

  public boolean isFixedLabels() {
    return fixedLabels;
  }

  public void setFixedLabels(boolean fixedLabels) {
    this.fixedLabels = fixedLabels;
  }

  /**
   * The bounds of a node together with the node.
   */
  final static class LabelNodeRect extends Rectangle {
    /**
     * The node of this LabelNodeRect.
     */
    Node node;

    /**
     * Calls <code>super(r.x,r.y,r.width,r.height)</code> and initializes <code>this.node</code>.
     */
    public LabelNodeRect(Rectangle r, Node node) {
      // The bounds are copied at construction, so later changes to the node layout are not seen.
      super(r.x, r.y, r.width, r.height);
      this.node = node;
    }
  }

  static class LabelEdgeRef extends LineSegment {
    Edge edge;

    LabelEdgeRef(LineSegment p, Edge edge) {
      super(p.getFirstEndPoint(), p.getSecondEndPoint());
      this.edge = edge;
    }

    Edge getEdge() {
      return edge;
    }
  }

  /**
   * Marks candidates whose box meets an edge segment, skipping the exceptions below.
   */
  static class EdgeCostChecker implements IntersectionFinder.PairHandler {
    private final AbortHandler abortHandler;
    private final DataMap selection;

    LayoutGraph layout;

    boolean groupingEnabled;

    EdgeCostChecker(
        LayoutGraph layout, boolean fixedLabels,
        DataMap selection) {
      // When fixedLabels is true, segments of edges that share a source or target group id with
      // the label's edge are skipped.
      this.groupingEnabled = fixedLabels;
      this.layout = layout;
      this.selection = selection;
      abortHandler = AbortHandler.getHandler(layout);
    }

    public void handlePair(Object first, Object second) {
      abortHandler.check();
      EdgeLabelCost cost = null;
      LabelEdgeRef edge = null;
      // IntersectionFinder reports pairs in either order, and also pairs of two candidates or two
      // segments. Only a candidate paired with a segment is checked further.
      if (first instanceof EdgeLabelCost) {
        cost = (EdgeLabelCost) first;
      } else if (first instanceof LabelEdgeRef) {
        edge = (LabelEdgeRef) first;
      }
      if (second instanceof EdgeLabelCost) {
        cost = (EdgeLabelCost) second;
      } else if (second instanceof LabelEdgeRef) {
        edge = (LabelEdgeRef) second;
      }
      if (cost == null || edge == null) {
        return;
      }
      // skip edges in the same source or target group as the label's edge
      if( groupingEnabled && edge.getEdge() instanceof Edge )
      {
        Edge graphEdge
            = edge.getEdge();
        DataProvider groupDP
            = layout.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
        Object groupId = groupDP == null ? null : groupDP.get(graphEdge);
        if (groupId != null
            && groupId.equals(groupDP.get(layout.getFeature((EdgeLabel) cost.getOwner()))))
        {
          return;
        }
        groupDP = layout.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
        groupId = groupDP == null ? null : groupDP.get(graphEdge);
        if (groupId != null
            && groupId.equals(groupDP.get(
            layout.getFeature((EdgeLabel) cost.getOwner()))))
        {
          return;
        }
      }
      // skip the edge that owns the label
      if (cost.isInternal() && cost.getOwner() instanceof EdgeLabel
          && layout.getFeature((EdgeLabel) cost.getOwner()) == edge.getEdge())
      {
        return;
      }

      // A candidate is marked once any segment meets it within EPSILON. The mark is never cleared.
      if (OrientedRectangle.intersects(cost.getBox(), edge, EPSILON)) {
        selection.setBool(cost, true);
      }
    }
  }


  /**
   * Marks edge label candidates whose box overlaps a node, except internal self-loop candidates
   * and candidates lying inside a group that is an ancestor of their owner or of their edge's end
   * nodes.
   */
  static class NodeCostChecker implements IntersectionFinder.PairHandler {
    private final AbortHandler abortHandler;
    private final DataMap selection;

    GroupHierarchy hierarchy;

    LayoutGraph layout;

    public NodeCostChecker(
        LayoutGraph layout, GroupHierarchy hierarchy,
        DataMap selection) {
      this.hierarchy = hierarchy;
      this.layout = layout;
      this.selection = selection;
      abortHandler = AbortHandler.getHandler(layout);
    }

    public void handlePair(Object first, Object second) {
      boolean singleIteration = debugMode;
      abortHandler.check();
      EdgeLabelCost cost = null;
      Node node = null;
      if (first instanceof EdgeLabelCost) {
        cost = (EdgeLabelCost) first;
      } else if (first instanceof LabelNodeRect) {
        node = ((LabelNodeRect) first).node;
      }
      if (second instanceof EdgeLabelCost) {
        cost = (EdgeLabelCost) second;
      } else if (second instanceof LabelNodeRect) {
        node = ((LabelNodeRect) second).node;
      }
      if (cost == null || node == null) {
        return;
      }
      // The node box is shrunk by EPSILON on every side, so a label that only touches the border
      // is no overlap. For a node 30 wide the tested width is 29.998. Widths below 2 * EPSILON
      // clamp to 0.
      Rectangle rect = new Rectangle(
          layout.getX(node) + AbstractLabelingAlgorithm.EPSILON,
          layout.getY(node) + AbstractLabelingAlgorithm.EPSILON,
          Math.max(0d, layout.getWidth(node) - 2d * AbstractLabelingAlgorithm.EPSILON),
          Math.max(0d, layout.getHeight(node) - 2d * AbstractLabelingAlgorithm.EPSILON));
      if (!OrientedRectangle.intersects(cost.getBox(), rect, 0.0)) {
        return;
      }
      if (cost instanceof SelfLoopLabel) {
        SelfLoopLabel label = (SelfLoopLabel) cost;
        // Internal self-loop candidates are never marked.
        if (label.isInternal()) {
          return;
        }
        if (hierarchy == null || !hierarchy.isGroupNode(node)) {
          selection.setBool(cost, true);
          return;
        }
        NodeLayout nodeLayout = layout.getNodeLayout(node);
        rect = label.getBoundingBox();
        Node owner = layout.getFeature((NodeLabel) label.getOwner());
        //check if this node is an ancestor of the owner of this label
        do {
          // Walks from the owner node up through its ancestors. Reaching this group with the label
          // box fully inside it means no overlap. Running past the top of the hierarchy means
          // overlap.
          if (owner == null) {
            selection.setBool(cost, true);
            return;
          } else if (owner == node) {
            if (nodeLayout.getX() <= rect.getX()
                && nodeLayout.getY() <= rect.getY()
                && nodeLayout.getX()
                    + nodeLayout.getWidth()
                    >= rect.getX()
                    + rect.getWidth()
                && nodeLayout.getY()
                    + nodeLayout.getHeight()
                    >= rect.getY()
                    + rect.getHeight())
            {
              return;
            }
          }
          owner = hierarchy.getParent(owner);
          if( singleIteration ) {
            break;
          }
        } while (true);
      }
      if (cost instanceof EdgeLabelFlags
          && hierarchy != null && hierarchy.isGroupNode(node))
      {
        EdgeLabelFlags label = (EdgeLabelFlags) cost;

        Node owner = null;
        NodeLayout nodeLayout = layout.getNodeLayout(node);
        rect = label.getBoundingBox();

        // check the ancestor groups of the edge's source and target
        Edge feature = layout.getFeature((EdgeLabel)label.getOwner());
        // Starts at the parent of the source, so the end node itself never exempts the label. The
        // same holds for the target below.
        Node sourceGroup = hierarchy.getParent(feature.source());
        while(sourceGroup != null){
          // a label inside an ancestor group of the source does not count as overlap
          owner = sourceGroup;
          if (owner == node) {
            if (nodeLayout.getX() <= rect.getX()
                && nodeLayout.getY() <= rect.getY()
                && nodeLayout.getX()
                    + nodeLayout.getWidth()
                    >= rect.getX()
                    + rect.getWidth()
                && nodeLayout.getY()
                    + nodeLayout.getHeight()
                    >= rect.getY()
                    + rect.getHeight())
            {
              return;
            }
          }
          sourceGroup = hierarchy.getParent(sourceGroup);

          if( singleIteration ) {
            break;
          }
        }
        Node targetGroup = hierarchy.getParent(feature.target());
        while(targetGroup != null){
          // a label inside an ancestor group of the target does not count as overlap
          owner = targetGroup;
          if (owner == node) {
            if (nodeLayout.getX() <= rect.getX()
                && nodeLayout.getY() <= rect.getY()
                && nodeLayout.getX()
                    + nodeLayout.getWidth()
                    >= rect.getX()
                    + rect.getWidth()
                && nodeLayout.getY()
                    + nodeLayout.getHeight()
                    >= rect.getY()
                    + rect.getHeight())
            {
              return;
            }
          }
          targetGroup = hierarchy.getParent(targetGroup);

          if( singleIteration ) {
            break;
          }
        }
      }
      // Every pair not exempted above counts as an overlap.
      selection.setBool(cost, true);
    }
  }

  /**
   * This constant defines an epsilon value used for the comparison of
   * real values.
   */
  protected static final double EPSILON = 0.001d;

  public static boolean debugMode = false;
}
