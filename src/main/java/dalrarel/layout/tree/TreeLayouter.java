package dalrarel.layout.tree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.algo.TreeHelper;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.GraphStructureException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.FinishingLayouter;
import dalrarel.layout.mapping.GraphLayoutMapper;
import dalrarel.layout.mapping.LabelData;
import dalrarel.layout.mapping.LabelLayoutKeys;
import dalrarel.layout.mapping.LabelLayoutTranslator;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.LayoutGraphChecks;
import dalrarel.layout.mapping.OrientationLayouter;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.mapping.grouping.GroupNodeHider;
import dalrarel.layout.tree.PlacerBase.PortSide;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * Layouter for tree structured graphs.
 * 
 * <p>Depending on its settings, the layout is either computed directly or by assigning a node placer,
 * a child comparator and a port assignment to every node and running a {@link GenericTreeLayouter}.</p>
 */
public class TreeLayouter extends AbstractLayouter
{
  /** Root mode constant for {@link #setRootMode(int)} */
  public static final int ROOT_MODE_0 = 0;
  /** Root mode constant for {@link #setRootMode(int)} */
  public static final int ROOT_MODE_1 = 1;
  /** Root mode constant for {@link #setRootMode(int)} */
  public static final int ROOT_MODE_2 = 2;
  /** Root mode constant for {@link #setRootMode(int)} */
  public static final int ROOT_MODE_3 = 3;
  
  /** Mode constant */
  public static final int MODE_0 = 0;
  /** Mode constant */
  public static final int MODE_1 = 1;

  //----------------------------------------------------------------------------------
  // default values
  //----------------------------------------------------------------------------------
      
  /** The default edge spacing */
  static final double DEFAULT_EDGE_SPACING     = 0.3;
  /** The default node spacing */
  static final double DEFAULT_NODE_SPACING     = 0.5;

  //----------------------------------------------------------------------------------
  // basic configuration flags
  //----------------------------------------------------------------------------------
      
  /** Node placement policy constant */
  public static final byte POLICY_0 = 0;
  /** Node placement policy constant */
  public static final byte POLICY_1 = 1;
  /** Node placement policy constant */
  public static final byte POLICY_2 = 2;
  /** Node placement policy constant */
  public static final byte POLICY_3 = 3;
  /** Node placement policy constant */
  public static final byte POLICY_4 = 4;
  /** Node placement policy constant, the default */
  public static final byte POLICY_5 = 5;
  
  /** The child node placement policy */
  private byte policy = POLICY_5;
  
  /** Comparator for the children of a node */
  private Comparator childComparator = new ChildOrderComparator();
  /** Selects the port assignment used for the nodes */
  private int rootIndex;
  /** Controls root node placement */ 
  private int rootMode;

  /** Whether group nodes are kept; the inherited group node hiding is enabled if this is false */
  private boolean groupNodeHidingAllowed = true;
  
  /** Selects the group placer instead of the side placer as default node placer */
  private boolean groupNodeHidingEnabled = true;
  
  /** Minimum node distance */
  private double minNodeDistance = 20;
  /** Distance between nodes, used by the node placers */
  private double nodeDistance = 40;

  /** Flag for integrated node labeling */
  private boolean labelingEnabled;
  /** Flag for integrated edge labeling */
  private boolean selfLoopLabeling;
  
  /** Edge spacing passed to the group placers */
  private double edgeSpacing;
  /** Node spacing passed to the node placers */
  private double nodeSpacing;
  /** Node alignment passed to the group placers */
  private PortSide nodeAlignment = PortSide.DEFAULT;

  public TreeLayouter()
  {
    edgeSpacing = DEFAULT_EDGE_SPACING;
    nodeSpacing = DEFAULT_NODE_SPACING;

    // The inherited group node hiding is the opposite of groupNodeHidingAllowed. With the default
    // true it starts disabled.
    setGroupNodeHidingEnabled(!groupNodeHidingAllowed);
    CoreLayouterHolder groupNodeHider = getGroupNodeHider();
    // Empty group nodes stay visible to the layout.
    if(groupNodeHider instanceof GroupNodeHider)
      ((GroupNodeHider)groupNodeHider).setHideEmptyGroupNodes(false);

    // enable a basic orientation layouter
    OrientationLayouter ol = new OrientationLayouter();
    ol.setMirrored(false);
    setOrientationLayouter(ol);
  }

  public boolean canLayoutCore(final LayoutGraph graph)
  {
    return isLayoutable(new GraphLayoutMapper(graph));
  }
  
  /**
   * Accepts a tree as given, or one that becomes a tree with edges reversed under the conditions
   * of hasOnlyOutgoingEdges.
   */
  private boolean isLayoutable(final LayoutGraph graph)
  {
    return GenericTreeLayouter.canLayoutTree(graph, isGroupNodeHidingAllowed(), false) 
        || hasOnlyOutgoingEdges(graph);
  }
  
  public boolean isGroupNodeHidingEnabled2()
  {
    return groupNodeHidingEnabled;
  }
  
  public void setGroupNodeHidingEnabled2(final boolean e)
  {
    this.groupNodeHidingEnabled = e;  
  }
  
  public byte getPolicy()
  {
    return policy;
  }
  
  /**
   * Sets the current placement policy for child nodes - supported values are {@link #POLICY_0}
   * to {@link #POLICY_5}, default is {@link #POLICY_5}.
   * 
   * @param newPolicy a valid policy constant
   */
  public void setPolicy(final byte newPolicy)
  {
    switch(newPolicy)
    {
      case POLICY_0:
      case POLICY_1:
      case POLICY_2:
      case POLICY_3:
      case POLICY_4:
      case POLICY_5:
        policy = newPolicy;
        break;
      default:
        // Any value outside POLICY_0 to POLICY_5 is rejected and the current policy stays.
        throw new IllegalArgumentException("Invalid policy: " + newPolicy);
    }
  }
  
  /**
   * Determine which side the root nodes should be placed at
   */
  private byte computeRootOrientation() {
    // Every root mode other than ROOT_MODE_0 gives 1.
    if (getRootMode() == ROOT_MODE_0) {
      return 3;
    } else {
      return 1;
    }
  }

  public boolean isGroupNodeHidingAllowed() {
    return groupNodeHidingAllowed;
  }

  public void setGroupNodeHidingAllowed(final boolean allowed) {
    this.groupNodeHidingAllowed = allowed;
    // Keeps the inherited hiding flag the opposite of the allowed flag, as in the constructor.
    setGroupNodeHidingEnabled(!allowed);
  }

  public void doLayoutCore(final LayoutGraph graph)
  {
    if (!isLayoutable(graph)) {
      throw new GraphStructureException("Graph is not a tree");
    }

    // Some settings require the layout with per-node placers and port assignment
    if (needsPreprocessing(graph)) {
      layoutWithPortAssignment(graph);
      return;
    }

    layoutTreeNodes(graph);
    new FinishingLayouter().doLayout(graph);
  }

  /**
   * The direct path only passes the comparator, root mode, distances and root index to
   * TreeNodeLayouter. Every other non-default setting therefore forces the per-node placer path.
   * Spacing is compared exactly with the defaults.
   */
  private boolean needsPreprocessing(final LayoutGraph graph) {
    return nodeAlignment != PortSide.DEFAULT
        || hasOnlyOutgoingEdges(graph)
        || labelingEnabled || selfLoopLabeling
        || isSpecialTree(graph)
        || nodeSpacing != DEFAULT_NODE_SPACING
        || (rootMode == ROOT_MODE_1 && edgeSpacing != DEFAULT_EDGE_SPACING)
        || policy == POLICY_3 || policy == POLICY_1 || policy == POLICY_2
        || policy == POLICY_0 || (policy == POLICY_5 && !groupNodeHidingEnabled)
        || policy == POLICY_4
        || LayoutGraphChecks.requiresPreprocessing(graph);
  }

  /**
   * Holds only when the graph is no tree as given but becomes one with edges reversed. This is
   * allowed only while the group placer flag is off and the policy is not POLICY_4.
   */
  private boolean hasOnlyOutgoingEdges(final LayoutGraph graph) {
    return !groupNodeHidingEnabled && policy != POLICY_4
        && !GenericTreeLayouter.canLayoutTree(graph, isGroupNodeHidingAllowed(), false)
        && GenericTreeLayouter.canLayoutTree(graph, isGroupNodeHidingAllowed(), true);
  }
  
  /**
   * True only when group nodes are kept and the graph has nested, not flat, groups.
   */
  private boolean isSpecialTree(final LayoutGraph graph) {
    return isGroupNodeHidingAllowed()
        && GroupHierarchy.hasGroups(graph)
        && !GroupHierarchy.isFlat(graph);
  }

  private void layoutTreeNodes(final LayoutGraph graph) {
    final TreeNodeLayouter layouter = new TreeNodeLayouter();
    layouter.setChildComparator(getChildComparator());
    layouter.setRootMode(getRootMode());
    layouter.setNodeDistance(getNodeDistance());
    layouter.setMinNodeDistance(getMinNodeDistance());
    layouter.setRootIndex(getRootIndex());

    layouter.doLayoutCore(graph);
  }

  /**
   * Lays out the graph with a node placer, a child comparator and a port assignment for every node.
   * 
   * @param graph the graph to lay out
   */
  private void layoutWithPortAssignment(final LayoutGraph graph)
  {
    // node maps for the node placer, child comparator and port assignment of each node
    NodeMap nodePlacerMap = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_KEY, nodePlacerMap);
    NodeMap childComparatorMap = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_KEY, childComparatorMap);
    NodeMap nodePortMap = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_KEY, nodePortMap);
    
    // The default node placer if group node hiding is enabled
    GroupPlacer gPlacer = new GroupPlacer(nodeAlignment, nodeAlignment);
    gPlacer.setNodeDistance(nodeDistance);
    gPlacer.setMinNodeDistance(minNodeDistance);
    gPlacer.setRootMode(rootMode);
    gPlacer.setEdgeSpacing(edgeSpacing);
    gPlacer.setNodeSpacing(nodeSpacing);
    gPlacer.setLabelingEnabled(selfLoopLabeling || labelingEnabled);

    // The default node placer if group node hiding is disabled
    SidePlacer sPlacer = new SidePlacer();
    sPlacer.setChildSide( (byte) 0 );
    sPlacer.setSideMask( (byte) 3);
    sPlacer.setNodeDistance(nodeDistance);
    sPlacer.setMinNodeDistance(minNodeDistance);    
    sPlacer.setRootSide(computeRootOrientation()); // the root side
    sPlacer.setNodeSpacing(nodeSpacing);
    
    // The node placer used for POLICY_1
    SidePlacer lPlacer = new SidePlacer((byte) 0, (byte) 2, (byte) 1, 20, 80);
    lPlacer.setChildSide( (byte) 1 );
    lPlacer.setSideMask( (byte) 7 );
    lPlacer.setRootSide(  (byte) 2 );
    lPlacer.setNodeDistance ( nodeDistance );
    lPlacer.setMinNodeDistance ( nodeDistance );
    lPlacer.setNodeSpacing ( nodeSpacing );
    
    // The node placer used for POLICY_2, POLICY_3 and POLICY_0
    SidePlacer rPlacer = new SidePlacer((byte) 0, (byte) 2, (byte) 1, 20, 80);
    rPlacer.setChildSide( (byte) 3 );
    rPlacer.setSideMask( (byte) 7 );
    rPlacer.setRootSide(  (byte) 2 );
    rPlacer.setNodeDistance ( nodeDistance );
    rPlacer.setMinNodeDistance ( nodeDistance );
    rPlacer.setNodeSpacing ( nodeSpacing );

    // The node placer used for POLICY_3 and POLICY_0 with more than two children
    MultiChildPlacer mcPlacer = new MultiChildPlacer();
    mcPlacer.setVertical(false);
    // With the default node distance of 40 siblings are 20 apart.
    mcPlacer.setSiblingDistance( nodeDistance / 2d);
    mcPlacer.setParentDistance( nodeDistance );
    
    // The node placer used for POLICY_4
    GroupPlacer ghPlacer = new GroupPlacer(nodeAlignment, nodeAlignment);
    ghPlacer.setNodeDistance(nodeDistance);
    ghPlacer.setMinNodeDistance(minNodeDistance);
    ghPlacer.setRootMode(rootMode);
    ghPlacer.setEdgeSpacing(edgeSpacing);
    ghPlacer.setNodeSpacing(nodeSpacing);
    ghPlacer.setLabelingEnabled(selfLoopLabeling || labelingEnabled);
    ghPlacer.setGroupMode(true);
    
    // The port assignment applied to the nodes by default
    PortAssignment pa = null;
    
    // Root index 1 and 2 differ only in the source port mode; 3 uses a fixed assignment.
    switch (getRootIndex()) {
      case 1 :
        pa = new PortPolicy(PortPolicy.SIDE_0, PortPolicy.MODE_0);
        break;
      case 2 :
        pa = new PortPolicy(PortPolicy.SIDE_0, PortPolicy.MODE_1);
        break;
      case 3 :
        pa = new FixedPortAssignment((byte) 1);
        break;
    }

    // the default node placer
    PlacementStrategy strategy = isGroupNodeHidingEnabled2() ? (PlacementStrategy) gPlacer : (PlacementStrategy) sPlacer;

    // When the graph is a tree only with its edges reversed, the back edges are reversed here, and
    // the same list is reversed again after the maps are filled. The per-node maps are therefore
    // computed while every in-edge runs from a node's parent.
    final boolean wasReversed = hasOnlyOutgoingEdges(graph);
    EdgeList insterEdges = null;
    
    if(wasReversed)
    {
       insterEdges = GenericTreeLayouter.findReversedEdges(graph, true);
       EdgeCursor ec = insterEdges.edges();
       while(ec.ok())
       {
         graph.reverseEdge(ec.edge());
         ec.next();
       }
    } else
      insterEdges = TreeHelper.directTree(graph);
    
    // configure placers and port policy
    HashMap chains = new HashMap(); // cache used by needsAdditionalPort
    // The same value as the field; it is read once for the loop.
    byte policy = getPolicy();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node node = nc.node();

      // POLICY_5 uses the default placer for all nodes
      if (policy == POLICY_5) {
        nodePlacerMap.set(node, strategy);
        childComparatorMap.set(node, childComparator);
      } else if ((policy == POLICY_1 || policy == POLICY_2 || policy == POLICY_3 || policy == POLICY_0)
          && countChildren(node) > 1) {
        if (policy == POLICY_1) {
          nodePlacerMap.set(node, lPlacer);
        }
        if (policy == POLICY_2) {
          nodePlacerMap.set(node, rPlacer);
        }
        if (policy == POLICY_3) {
          if (countChildren(node) > 2) {
            nodePlacerMap.set(node, mcPlacer);
          } else {
            nodePlacerMap.set(node, rPlacer);
          }
        }

        if (policy == POLICY_0) {
          // POLICY_0 uses the multi-child placer only for more than two leaf children and when
          // needsAdditionalPort agrees. Otherwise it behaves like POLICY_2.
          if (countChildren(node) > 2 && needsAdditionalPort(node, chains)) {
            nodePlacerMap.set(node, mcPlacer);
          } else {
            nodePlacerMap.set(node, rPlacer);
          }
        }
        // These nodes get no child comparator.
        childComparatorMap.set(node, null);
      } else if (policy == POLICY_4) {
        nodePlacerMap.set(node, ghPlacer);
        childComparatorMap.set(node, childComparator);
      } else {
        nodePlacerMap.set(node, strategy);
        childComparatorMap.set(node, childComparator);
      }
      // pa stays null for any root index other than 1, 2 or 3, including the default 0.
      nodePortMap.set(node, pa);
    }

    // assign the ports depending on the placer of the parent node
    if (2 == getRootIndex() || 1 == getRootIndex()) {
      PortAssignment pa2 = new PortPolicy(PortPolicy.SIDE_2, PortPolicy.MODE_0);
      PortAssignment pa1 = new PortPolicy(PortPolicy.SIDE_1, PortPolicy.MODE_0);
      PortAssignment pa3 = new PortPolicy(PortPolicy.SIDE_3, PortPolicy.MODE_0);
      // The second argument is the mode, so SIDE_2 (value 2) selects the reversed evenly spaced
      // source ports and SIDE_3 (value 3) selects the alternating ones.
      PortAssignment pat2 = new PortPolicy(PortPolicy.SIDE_0, PortPolicy.SIDE_2);
      PortAssignment pat3 = new PortPolicy(PortPolicy.SIDE_0, PortPolicy.SIDE_3);

      // With root index 2 the parent also gets source ports matching its placer. With index 1 only
      // the child's target port changes.
      boolean invert = getRootIndex() == 2; // also assign source ports to the parents in this case

      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        if (node.inDegree() > 0) {
          Edge edge = node.firstInEdge();
          Node source = edge.source();
          // Only the first in-edge is used, so a node with several parents takes its ports from
          // the first parent's placer.
          Object side = nodePlacerMap.get(source);
          
          boolean belongsToGroup = hasOutgoingEdgeGroups(edge, graph);
          
          // Placers are compared by identity, which works because one shared instance serves every
          // node of a policy. Only rPlacer, lPlacer and mcPlacer parents change the ports; nodes
          // whose first in-edge carries label data keep the default port assignment.
          if (side == rPlacer) {
            if(! belongsToGroup)
              nodePortMap.set(node, pa2);
            if (invert)
              nodePortMap.set(source, pat2);
          }
          if (side == lPlacer) {
            if(!belongsToGroup)
              nodePortMap.set(node, pa1);
          }
          if (side == mcPlacer) {
            if(!belongsToGroup)
              nodePortMap.set(node, pa3);
            if (invert)
              nodePortMap.set(source, pat3);
          }
        }
      }
    }
    
    // Every edge in insterEdges is reversed once more before the nested layout runs. In the
    // reversed case this restores the input direction, and setReverseEdges(wasReversed) below
    // hands the orientation over to the nested layouter.
    for(EdgeCursor ec = insterEdges.edges(); ec.ok(); ec.next())
    {
      graph.reverseEdge(ec.edge());
    }

    boolean subTreeInfoModified = false;
    if (wasReversed) {
      // provide subtree information unless there already is some
      if(graph.getDataProvider(GenericTreeLayouter.SUBTREE_INFO_KEY) == null)
      {
        subTreeInfoModified = true;
        final SubtreeInfo info = new SubtreeInfo();
        // computeRootOrientation gives 3 only for ROOT_MODE_0, so the orientation is 0 for that
        // mode and 1 for all others.
        info.setOrientation(computeRootOrientation() == 1 ? (byte) 1 : (byte) 0);
        info.setNodeSpacing(nodeSpacing);       
        info.setMinNodeDistance(minNodeDistance);
        // With the default node distance of 40 the parent distance is 20.
        info.setParentDistance(nodeDistance / 2d);        
        graph.addDataProvider(GenericTreeLayouter.SUBTREE_INFO_KEY, new ObjectDataProvider()
                {
                    public Object get(Object o) {
                      return info;
                    }
                });
      }
    }
    
    GenericTreeLayouter hider;
    if(wasReversed)
    {
      hider = new GenericTreeLayouter();
    }
    else
    {
      // The reversed case uses a plain GenericTreeLayouter. Otherwise the subclass adds node label
      // adjustment when edge labeling is on.
      hider = new GroupNodeHiderCore(this);
    }
   
    hider.setReverseEdges(wasReversed);
    hider.setEdgeLabelingEnabled(selfLoopLabeling);
    hider.setNodeLabelingEnabled(labelingEnabled);
    hider.setKeepGroupNodes(isGroupNodeHidingAllowed());
    hider.setGroupNodeHider(getGroupNodeHider());
    // The nested layouter runs without its own orientation step; this layouter has one set in the
    // constructor.
    hider.setOrientationLayouterEnabled(false);
    hider.doLayoutCore(graph);
    
    if(subTreeInfoModified)
      graph.removeDataProvider(GenericTreeLayouter.SUBTREE_INFO_KEY);
    
    // The maps and their data providers are dropped so the keys don't stay on the graph after this
    // layout.
    graph.disposeNodeMap(nodePlacerMap);
    graph.disposeNodeMap(childComparatorMap);
    graph.disposeNodeMap(nodePortMap);

    graph.removeDataProvider(GenericTreeLayouter.NODE_PLACER_KEY);
    graph.removeDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_KEY);
    graph.removeDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_KEY);
  }
  
  /**
   * True only with self-loop labeling on, an edge label data provider present and a non-empty
   * label data array for the edge.
   */
  private boolean hasOutgoingEdgeGroups(final Edge edge, final Graph graph)
  {
    final DataProvider curProvider = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_DATA_KEY);
    if(isSelfLoopLabeling() && curProvider != null)
    {
      LabelData[] groups =  (LabelData[]) curProvider.get(edge);
      return (groups != null && groups.length > 0);
    }
    else return false;  
  }
  
  private boolean needsAdditionalPort(final Node node, final Map chains)
  {
    int maxOut = 0;
  
    // Nodes with several parents never get the multi-child placer. A root always qualifies.
    if (node.inDegree() > 1)
      return false;
    
    if (node.inDegree() == 0)
      return true;
    else
    {// the node has a single parent
      final Node parentN = node.firstInEdge().source();
      if(chains.containsKey(parentN))
        maxOut = ((Integer) chains.get(parentN)).intValue();
      else
      {
        for (NodeCursor nc = parentN.successors(); nc.ok(); nc.next())
        {
          final Node parentChild = nc.node();
          final int size = countChildren(parentChild);
          if (size > maxOut)
            maxOut = parentChild.outDegree();
        }
        chains.put(node, new Integer(maxOut));
      }
    }
   
    // Integer division: if the widest sibling has 5 children, maxOut / 2 is 2, so 3 or more
    // children are needed here.
    return node.outDegree() > maxOut / 2 ? true : false;
    
  }
  
  /**
   * Returns -1 as soon as any child has children of its own or more than one parent. The "more
   * than one child" checks then fail, and such nodes get the default strategy.
   */
  private int countChildren(final Node node)
  {
    int size = 0;
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next())
    {
      ++size;
      final Node child = nc.node();
      // children with own child or more than one parent are strange
      if(child.outDegree() > 0 || child.inDegree() > 1)
        return -1;
    }
    return size;
  }
  
  /**
   * Sets the comparator for the children of a node. 
   * @param comparator the child comparator
   */
  public void setChildComparator(final Comparator comparator)
  {
    childComparator = comparator;
  }
  
  /**
   * Returns the comparator for the children of a node
   * @return the child comparator
   */
  public Comparator getChildComparator()
  {
    return childComparator;
  }
  
  /**
   * Sets the root index, which selects the port assignment (1, 2 or 3)
   * @param index the root index
   */
  public void setRootIndex(final int index)
  {
    rootIndex = index;
  }
  
  /**
   * Returns the root index
   * @return the root index
   */
  public int getRootIndex()
  {
    return rootIndex;
  }
  
  /**
   * Sets the root mode.
   * @param mode one of the root mode constants
   */
  public void setRootMode(final int mode)
  {
    rootMode = mode;
  }
  
  /**
   * Returns the root mode.
   * @return one of the root mode constants
   */
  public int getRootMode()
  {
    return rootMode;
  }
  
  /**
   * Sets the minimum node distance
   * @param dist the new minimum node distance
   */
  public void setMinNodeDistance(final double dist)
  {
    minNodeDistance = dist;
  }
  
  /**
   * Returns the minimum node distance
   * @return the minimum node distance
   */
  public double getMinNodeDistance()
  {
    return minNodeDistance;
  }
  
  /**
   * Sets the node distance.
   * 
   * @param dist the new node distance
   */
  public void setNodeDistance(final double dist)
  {
    nodeDistance = dist;
  }
  
  /**
   * Returns the node distance.
   * @return the node distance
   */
  public double getNodeDistance()
  {
    return nodeDistance;
  }
  
  /**
   * Returns whether integrated node labeling is enabled.
   * @return true iff labeling was enabled
   */
  public boolean isLabelingEnabled()
  {
    return labelingEnabled;
  }
  
  /**
   * Specifies whether integrated node labeling is enabled; also updates the label layouter.
   * 
   * @param flag true iff labeling should be enabled 
   */
  public void setLabelingEnabled(final boolean flag)
  {
    labelingEnabled = flag;    
    updateLabelLayouter();
  }
  
  /**
   * Returns whether integrated edge labeling is enabled.
   * @return whether integrated edge labeling is enabled
   */
  public boolean isSelfLoopLabeling()
  {
    return selfLoopLabeling;
  }
  
  /**
   * Specifies whether integrated edge labeling is enabled; also updates the label layouter.
   * @param selfLoopLabeling true iff edge labeling should be enabled
   */
  public void setSelfLoopLabeling(final boolean selfLoopLabeling)
  {
    this.selfLoopLabeling = selfLoopLabeling;
    updateLabelLayouter();
  }

  /**
   * A new translator is installed on every call. Edge labels are translated and written back only
   * with selfLoopLabeling, node labels only with labelingEnabled.
   */
  private void updateLabelLayouter()
  {
    if(selfLoopLabeling || labelingEnabled)
    {
      setLabelLayouter(new LabelLayoutTranslator());
      final CoreLayouterHolder l = getLabelLayouter();
      if(l instanceof LabelLayoutTranslator)
      {
        ((LabelLayoutTranslator)l).setTranslateEdgeLabels(selfLoopLabeling);
        ((LabelLayoutTranslator)l).setWriteBackEdgeLabels(selfLoopLabeling);
        ((LabelLayoutTranslator)l).setTranslateNodeLabels(labelingEnabled);
      } else
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      setLabelLayouterEnabled(true);
    } else
    {
      setLabelLayouterEnabled(false);
    }
  }
  
  /**
   * Returns the edge spacing.
   * @return the edge spacing 
   */
  public double getEdgeSpacing()
  {
    return edgeSpacing;
  }
  
  /**
   * Sets the edge spacing.
   * @param spacing the edge spacing
   */
  public void setEdgeSpacing(final double spacing)
  {
    edgeSpacing = spacing;
  }
  
  /**
   * Returns the node spacing.
   * @return the node spacing
   */
  public double getNodeSpacing()
  {
    return nodeSpacing;
  }
  
  /**
   * Sets the node spacing.
   * @param spacing the node spacing
   */
  public void setNodeSpacing(final double spacing)
  {
    nodeSpacing = spacing;
  }

  /**
   * Sets the node alignment used by the group placers.
   * 
   * @param side the node alignment
   */
  public void setNodeAlignment(final PortSide side)
  {
    nodeAlignment = side;
  }
  
  public PortSide getNodeAlignment()
  {
    return nodeAlignment;
  }
  
  /**
   * Port assignment that places target and source ports from a side constant and a source port
   * mode.
   */
  static private class PortPolicy implements PortAssignment
  {
    /* side constants */

    final static byte SIDE_0 = 0;

    final static byte SIDE_1 = 1;

    final static byte SIDE_2 = 2;

    final static byte SIDE_3 = 3;

    /* mode constants */
    final static byte MODE_0 = 0;

    final static byte MODE_1 = 1;

    final static byte MODE_2 = 2;

    final static byte MODE_3 = 3;

    private final byte policyType;

    private final byte mode;

    PortPolicy(final byte policyType, final byte mode)
    {
      super();
      this.policyType = policyType;
      this.mode = mode;
    }
    
    public void applyPortPolicy(final LayoutGraph graph, final Node node)
    {
      // Expects the node placer provider that layoutWithPortAssignment registers. A placer that is
      // not a PlacerBase counts as the default port side.
      PlacementStrategy ps = (PlacementStrategy) graph.getDataProvider(GenericTreeLayouter.NODE_PLACER_KEY).get(node);
      PortSide placerType = PortSide.DEFAULT;
      if(ps instanceof PlacerBase)
          placerType = ((PlacerBase)ps).getPortSide();
      
      final PortNodeInfo pni = new PortNodeInfo(placerType.getValue(), graph.getNodeLayout(node));

      // if we have at least one incoming edge
      if (node.inDegree() > 0)
        assignTargetPorts(node, graph, pni);
        
      // if we have at least one outgoing edge
      if (node.outDegree() > 0)
        assignSourcePorts(node, graph, pni);
    }

    protected void assignTargetPorts(final Node node, final LayoutGraph graph, final PortNodeInfo pni)
    {
      final Edge inEdge = node.firstInEdge();
      byte myPolicyType = policyType;
      
      // choose the side by the position of the in-edge among the out-edges of the parent
      if (POLICY_3 == myPolicyType) {
        boolean preChild = true;
        final Node source = inEdge.source();
        for (EdgeCursor ec = source.outEdges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (e.target() != node) {
            preChild = !preChild;
          } else {
          break;
          }
        }
        myPolicyType = preChild ? SIDE_1 : SIDE_2;
      }
      
      switch (myPolicyType) {
        case SIDE_1 :
          // SIDE_1 ends the edge half a width to the right (+x), SIDE_2 half a width to the left.
          // Any other value ends it half a height up (-y).
          graph.setTargetPointRel(inEdge, new PointD(pni.getWidth() * 0.5, 0));
          break;
        case SIDE_2 :
          graph.setTargetPointRel(inEdge, new PointD(-pni.getWidth() * 0.5, 0));
          break;
        case SIDE_0 :
        default :
          graph.setTargetPointRel(inEdge, new PointD(0, -pni.getHeight() * 0.5));
          break;
      }
    }

    protected void assignSourcePorts(final Node node, final LayoutGraph graph, final PortNodeInfo pni)
    {
      int index = 0;
      // all children should be linked from the bottom of this parent
      if (0 == mode) 
      {
        // Mode 0 gives every out-edge the same point, at the middle of the bottom side.
        final PointD p = new PointD(0, pni.getHeight() * 0.5);
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
          graph.setSourcePointRel(ec.edge(), p);

        return;
      }

      // alternate the source ports between the left and the right end
      if (3 == mode)
      {
        final int degree = node.outDegree();
        final double minX = -pni.getWidth() * 0.5d;
        final double maxX = pni.getWidth() * 0.5d;
        // Edges alternate between the left and the right end, working inward. Example with width
        // 60 and 3 out-edges: slot 15, so index 0 gets x -15, index 1 gets x 15 and index 2 gets x
        // 0.
        final double slot = pni.getWidth() / (degree +1);
        final double nodeSPos1 = pni.getHeight() * 0.5d;

        index = 0;
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
        {
          if (index % 2 == 0)
          {
            final int post = index / 2 + 1;
            graph.setSourcePointRel(ec.edge(), new PointD(minX + post * slot, nodeSPos1));
          }
          else
          {
            final int post = (index + 1) / 2;
            graph.setSourcePointRel(ec.edge(), new PointD(maxX - post * slot, nodeSPos1));
          }
          index++;
        }
        return;
      } 
      
      // evenly spaced source ports, reversed for mode 2
      final boolean left_to_right = 2 != mode;
      // One more slot than edges keeps the ports off the corners. Example with width 60 and 2
      // edges: slot 20 gives x -10 and 10. Mode 2 negates both start and slot, giving 10 then -10.
      final int degree = node.outDegree() + 1;
      double minX = -pni.getWidth() * 0.5d;
     
      double slot = pni.getWidth() / (degree);
      if (!left_to_right)
      {
        minX *= -1d;
        slot *= -1d;
      }
      double nodeSPos = pni.getHeight() * 0.5d;
      
      index = 1;
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
      {
        graph.setSourcePointRel(ec.edge(), new PointD(minX + index * slot, nodeSPos));
        ++index;
      }
    }
  }

  /**
   * Tree layouter that adjusts node shapes for labels when the owner's self-loop labeling is on.
   */
  static private class GroupNodeHiderCore extends GenericTreeLayouter
  {
    /** offset passed to the node label adjuster */ 
    private double labelOffset;
    private final TreeLayouter owner;
    
    private GroupNodeHiderCore(final TreeLayouter owner)
    {
      this.owner = owner;
      labelOffset = 2;
    }
    
    protected SubtreeShape createNodeShape(final Node node)
    {
      final SubtreeShape base = super.createNodeShape(node);
      if(owner.selfLoopLabeling)
        new NodeLabelAdjuster(node, graph).adjust(base, (byte) 0, labelOffset, getEdgeRouter());
      return base;
    }
    
    protected SubtreeShape placeSubtree(final Node node)
    {
      if(!owner.selfLoopLabeling)
        return super.placeSubtree(node);
      
      // Edge labeling is switched off only around the superclass call. Restoring true matches the
      // state, because this branch runs only with selfLoopLabeling on, which the owner also passed
      // to setEdgeLabelingEnabled.
      super.setEdgeLabelingEnabled(false);
      final SubtreeShape shape = super.placeSubtree(node);
      super.setEdgeLabelingEnabled(true);
      return shape;
    }
  }
}
