/*
 * Lays out a graph in stages while honouring a subset of nodes to move, node groups, and per-group
 * modes that fix a group's bounds or its contents. doLayout marks which nodes and edges take part,
 * installs temporary data providers for the component, parallel-edge and self-loop helpers, and
 * hands off to the superclass. It then removes those providers and shifts the drawing so that one
 * unmarked node keeps its centre. doLayoutCore picks a phase, enlarges nodes to their boxes, and
 * runs a component pass, a main placer or balloon pass, a deferred edge pass and a group-bounds
 * pass before undoing its changes. The fields phase, startTime, originalSizes and savedNodeMap
 * carry state between these paired steps, so overlapping runs on one instance would overwrite each
 * other's saved values.
 */
package layout.partition;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;

import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.A.Z;
import dalrarel.A.D.e;
import dalrarel.A.F.c;
import dalrarel.A.G.A.A;
import dalrarel.A.G.B.A.A_2;
import dalrarel.A.G.B.A.B;
import dalrarel.A.G.B.A.E;
import dalrarel.A.G.B.A.F;
import dalrarel.A.G.B.A.L;
import dalrarel.A.G.B.A.M;
import dalrarel.A.G.B.A.NA;
import dalrarel.A.G.B.A.O;
import dalrarel.A.G.B.A.S;
import dalrarel.A.G.B.A.__;
import dalrarel.A.G.B.A.a;
import dalrarel.A.G.B.A.b;
import dalrarel.A.G.B.A.i;
import dalrarel.A.G.B.A.o;
import dalrarel.A.G.B.A.u;
import dalrarel.A.G.DA;
import dalrarel.A.G.FA;
import dalrarel.A.G.IA;
import dalrarel.layout.mapping.ComponentLayouter;
import dalrarel.A.G.PA;
import dalrarel.A.G.RA;
import dalrarel.A.G.SA;
import dalrarel.A.G.m;
import dalrarel.A.G.n;
import dalrarel.A.G.q;
import dalrarel.A.G.s;
import dalrarel.A.G.t;

/**
 * Organic layouter that considers node groups and node subsets.
 */
public class OrganicLayouter extends PA {

  /** Node group mode in which group and subset nodes are handled like normal nodes. */
  public static final byte NODE_GROUP_MODE_NORMAL = 0;
  /**
   * Within this class, only NORMAL and FIX_BOUNDS are tested by name; every other check only asks
   * whether the mode differs from NORMAL, and the raw mode byte is also handed to the balloon
   * layouter and to M.A.
   */
  public static final byte NODE_GROUP_MODE_FIX_BOUNDS = 1;
  /**
   * Has no branch of its own here: it takes the non-NORMAL paths, and in setEdgeFlags it falls
   * into the branch that fixes every non-subset node.
   */
  public static final byte NODE_GROUP_MODE_FIX_CONTENTS = 2;
  /** The data key of the provider that marks the subset nodes. */
  public static final Object SUBSET_KEY = B.ˤ;
  /** The data key of the provider that holds the mode of each group node. */
  public static final Object GROUP_NODE_MODE_DATA_KEY = "y.layout.organic.SmartOrganicLayouter.GROUP_NODE_MODE_DATA";
  /**
   * Modes read under GROUP_NODE_MODE_DATA_KEY are compared to these three objects with ==, so a
   * provider must return these exact instances; an equal string built at runtime does not match. A
   * null mode is treated as NORMAL_VALUE.
   */
  public static final Object NORMAL_VALUE = "GROUP_NODE_MODE_NORMAL";
  public static final Object FIX_BOUNDS_VALUE = "GROUP_NODE_MODE_FIX_BOUNDS";
  public static final Object FIX_CONTENTS_VALUE = "GROUP_NODE_MODE_FIX_CONTENTS";
  public static final Object DEFAULT_KEY = B.ʽ;

  /**
   * Controls the time share and effort of the layout phases.
   *
   * @see OrganicLayouter#setRatio(double)
   */
  private double ratio = 0.60;
  /**
   * The time slot for this algorithm in milliseconds.
   *
   * @see OrganicLayouter#setMaxDuration(long)
   */
  private long maxDuration = 30000L;
  /**
   * setNodeGroupMode stores any byte without a check, and any value other than 0 takes the
   * non-NORMAL paths.
   */
  private byte nodeGroupMode = NODE_GROUP_MODE_NORMAL;
  /**
   * @see #setCompactness(double)
   */
  private double compactness = 0.5d;

  /**
   * Applied through the G call on the compaction object only in PHASE_DEFAULT, and it replaces the
   * balloon layouter's ___2 value when strictEdges is false.
   */
  private double edgeSpacing = 0.4d;
  /**
   * Passed as both S and T of the main placer, and cast to int for the component and balloon
   * layouters, so 40.7 becomes 40 there.
   */
  private double nodeSpacing = 40.0d;
  /**
   * Read only by createSpringModel, which runs only in tree mode.
   */
  private double initialSpacing = 40.0d;

  /**
   * Forwarded to the component layouter through g, and combined by OR with considerGroups for the
   * balloon layouter's l.
   */
  private boolean hierarchical;

  /**
   * Forwarded to the component, main and balloon layouters, and it chooses which random generator
   * the E edge pass receives.
   */
  private boolean randomized;

  /**
   * Ratio above which the main placement runs and the component layouter gets fewer iterations.
   */
  private static final double BOUNDS_THRESHOLD = 0.100d;

  /**
   * @see OrganicLayouter#setSpacing(double)
   */
  private double spacing;

  /**
   * If false, self-loops and parallel edges are laid out after the main placement.
   */
  private boolean skipDeferred;
  /**
   * Never null, because the setter rejects null. At each bounds step it is wrapped in BoxMerger
   * and then BoundsFallback, and when it is an F its B flag is first set to considerGroups.
   */
  private dalrarel.A.G.D.D nodeSetProvider = new dalrarel.A.G.D.I();
  /**
   * L.A counts as the default placer: any other value makes needsMainPlacement return true. Its A
   * and B calls bracket each run of the placer built by createMainLayouter.
   */
  private L placer = L.A;

  /**
   * In PHASE_DEFAULT this decides needsMainPlacement. It also switches createMainLayouter to the
   * tree factors, a tenfold E value, and a spring relaxer.
   */
  private boolean treeMode;
  /**
   * Phase without fixed group nodes.
   */
  private static final short PHASE_DEFAULT = 1;
  /**
   * Phase used when group nodes with fixed contents are present.
   */
  private static final short PHASE_SUBSET = 2;
  /**
   * Phase used when group nodes with fixed bounds are present.
   */
  private static final short PHASE_FIXED = 3;
  /**
   * determinePhase sets this at the start of each core run and resetPhase returns it to
   * PHASE_DEFAULT at the end. isFixedBounds, needsMainPlacement and createMainLayouter read it in
   * between.
   */
  private short phase = PHASE_DEFAULT;

  /**
   * Only set from outside. When true, prepareComponentLayouter configures flags and FIXED_KEY, and
   * restoreComponentLayouter removes FIXED_KEY.
   */
  private boolean hasSubsetNodes;

  /**
   * The spacing of the component layouter before it was prepared.
   */
  private double savedComponentSpacing;

  /**
   * @see OrganicLayouter#setVerifyLayout(boolean)
   */
  private boolean verifyLayout = false;

  /**
   * Passed to O.A as the clustering parameter when ClusterGrouper groups nodes for verifyLayout.
   */
  private double quality = 0.5;

  /**
   * When false, the balloon layouter's ___2 value becomes edgeSpacing instead of the value chosen
   * from compactness.
   */
  private boolean strictEdges = true;

  /**
   * Forwarded as c to the main placer, h to the component layouter, and n to the balloon layouter.
   */
  private boolean alpha;

  /**
   * Adds label boxes to node boxes in prepareGroupNodes and turns on group handling there. It also
   * sets the F flag of the node set provider and the component layouter's grouping.
   */
  private boolean considerGroups;

  /**
   * The node sizes before they were changed by {@link #prepareGroupNodes(RA)}.
   */
  private dalrarel.A.A.I originalSizes;

  /**
   * The provider registered under {@link SA#A} before it was replaced.
   */
  private dalrarel.A.A.K savedNodeMap;

  /**
   * Added before flooring in applyNodeBox so that a half extent computed as 11.9999999 still
   * floors to 12 instead of 11.
   */
  private static final double EPSILON = 0.00001d;

  /**
   * The time when the core layout was started.
   */
  private long startTime;
  public static int guard;

  public boolean isAlpha() {
    return alpha;
  }

  public void setAlpha(boolean alpha) {
    this.alpha = alpha;
  }

  /**
   * Returns the edge spacing factor.
   * The default value is <code>0.4</code>.
   */
  public double getEdgeSpacing() {
    return edgeSpacing;
  }

  /**
   * Sets the edge spacing factor.
   *
   * @param factor the spacing, within [0,1]
   * @throws IllegalArgumentException if <code>factor</code> is not within [0,1]
   */
  public void setEdgeSpacing(double factor) {
    // Both bounds are inclusive. NaN fails both comparisons and so reaches the exception.
    if (factor >= 0.0 && factor <= 1.0) {
      this.edgeSpacing = factor;
      return;
    }
    throw new IllegalArgumentException(factor + " not in [0,1]");
  }

  public boolean isStrictEdges() {
    return strictEdges;
  }

  public void setStrictEdges(boolean z) {
    strictEdges = z;
  }

  public boolean isVerifyLayout() {
    return verifyLayout;
  }

  public void setVerifyLayout(boolean verifyLayout) {
    this.verifyLayout = verifyLayout;
  }

  /**
   * Returns the quality used when clustering the nodes.
   */
  public double getQuality() {
    return quality;
  }

  /**
   * Sets the quality used when clustering the nodes.
   * @param q a number in [0,1].
   * @throws IllegalArgumentException if <code>q&lt;0||q&gt;1</code>.
   */
  public void setQuality(double q) {
    if (q < 0.0 || q > 1.0) throw new IllegalArgumentException("Quality must be within [0,1]");
    quality = q;
  }
  /**
   * @see #setConsiderGroups(boolean)
   */
  public boolean isConsiderGroups() {
    return considerGroups;
  }
  /**
   * @see #isConsiderGroups()
   */
  public void setConsiderGroups(boolean considerGroups) {
    this.considerGroups = considerGroups;
  }
  /**
   * Creates a layouter instance.
   */
  public OrganicLayouter()
  {
    // The cast below throws ClassCastException if the superclass's self-loop layouter is not a q.
    // The stage appended last wraps this layouter.
    setGroupNodeHidingEnabled(false);
    q selfLoopLayouter = (q)getSelfLoopLayouter();
    selfLoopLayouter.u((byte) 1);
    appendStage(new S(this));
  }

  /**
   * Returns the provider used to calculate the bounds of group nodes.
   * @see #setNodeSetProvider(dalrarel.A.G.D.D)
   */
  public dalrarel.A.G.D.D getNodeSetProvider() {
    return nodeSetProvider;
  }
  public boolean hasSubsetNodes() {
    return hasSubsetNodes;
  }
  public void setHasSubsetNodes(boolean hasSubsetNodes) {
    this.hasSubsetNodes = hasSubsetNodes;
  }

  /**
   * Sets the provider used to calculate the bounds of group nodes.
   * @throws NullPointerException if <code>nodeSetProvider</code> is <code>null</code>.
   * @see #getNodeSetProvider()
   */
  public void setNodeSetProvider(dalrarel.A.G.D.D nodeSetProvider) {
    if (nodeSetProvider == null) {
      throw new NullPointerException();
    }
    this.nodeSetProvider = nodeSetProvider;
  }
  /**
   * @see #setTreeMode(boolean)
   */
  public boolean isTreeMode() {
    return treeMode;
  }

  /**
   * @see OrganicLayouter#isTreeMode()
   */
  public void setTreeMode(boolean treeMode) {
    this.treeMode = treeMode;
  }

  /**
   * Prepares the given component <code>layouter</code> for the given <code>graph</code>.
   */
  protected void prepareComponentLayouter(RA graph, ComponentLayouter layouter){
    // FIXED_KEY and flag handling happen only when hasSubsetNodes is set from outside. The spacing
    // lines after this block run in every case.
    if(hasSubsetNodes){
      if(nodeGroupMode!=NODE_GROUP_MODE_NORMAL){
        // This replaces all previous flags: 32 when deferred layout is skipped, otherwise 32+64 =
        // 96. The NORMAL branch below only clears bit 0x20 and keeps the other flags.
        layouter.setFlags((byte)(32 + ((skipDeferred)?0:64)));
        if (!skipDeferred) {
          layouter.setComponentSpacing(getSpacing());
        }
        // The subset provider is read once, here, and captured, so the FIXED_KEY answers follow
        // the provider present at preparation time. Subset nodes map to null and every other
        // holder maps to "nonfixed".
        final dalrarel.A.A.K subsetDataProvider = graph.getDataProvider(SUBSET_KEY);
        if (subsetDataProvider != null) {
          graph.addDataProvider(ComponentLayouter.FIXED_KEY,new dalrarel.A.D.D() {
            public Object get(Object dataHolder) {
              return subsetDataProvider.getBool(dataHolder) ? null : "nonfixed";
            }
          });
        }
      }
      else{
        layouter.setFlags((byte)(layouter.getFlags()&~0x20));
      }
    }
    // restoreComponentLayouter puts back the spacing saved here. The effective spacing is at least
    // this layouter's spacing: a saved 20 with spacing 40 gives 40, and a saved 60 stays 60.
    savedComponentSpacing = layouter.getComponentSpacing();
    layouter.setComponentSpacing(Math.max(savedComponentSpacing, spacing));
    layouter.setGroupingActive(isConsiderGroups());
  }



  public void doLayout(RA graph) {
    // mark the edges and nodes to lay out
    dalrarel.A.A.J subsetEdgeMap = graph.createEdgeMap();
    final dalrarel.A.A.I laidOutNodes = graph.createNodeMap();
    setEdgeFlags(graph, subsetEdgeMap, laidOutNodes, getNodeGroupMode());
    // remember the first unmarked node and its center
    Y firstNode = null;
    dalrarel.A.J.M firstNodeCenter = null;
    // The first node in graph.nodes() order whose mark is false is remembered. If every node is
    // marked, firstNode stays null and no shift happens at the end.
    for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
      Y n = nc.B();
      if (!laidOutNodes.getBool(n)) {
        firstNode = n;
        firstNodeCenter = graph.getCenter(n);
        break;
      }
    }

    ClusterGrouper verifier = null;
    // The grouper adds dummy nodes and a provider overlay before the layout and removes them in
    // restore after it. It marks its dummies in laidOutNodes.
    if (verifyLayout) {
      verifier = new ClusterGrouper(graph);
      verifier.groupClusters(laidOutNodes);
    }
    // prepare possibly existing ComponentLayouter
    ComponentLayouter compLayouter = null;
    // Only a ComponentLayouter is prepared and later restored. A component layouter of any other
    // type runs as configured.
    if (getComponentLayouter() instanceof ComponentLayouter) {
      compLayouter = (ComponentLayouter) getComponentLayouter();
      prepareComponentLayouter(graph,compLayouter);
    }

    // prepare possibly existing parallel edge layouter
    dalrarel.A.A.J parallelEdgeProvider = null;
    // The edge map from setEdgeFlags is reused as the parallel-edge scope, but only when nothing
    // is registered under IA.ḣ. The finally block removes only a provider added here, so a
    // caller's own provider stays.
    if (isParallelEdgeLayouterEnabled() && getParallelEdgeLayouter() instanceof IA) {
      IA parallelLayouter = (IA) getParallelEdgeLayouter();
      if (graph.getDataProvider(IA.ḣ) == null) {
        parallelEdgeProvider = subsetEdgeMap;
        graph.addDataProvider(IA.ḣ, parallelEdgeProvider);
      }
    }

    // prepare possibly existing self-loop layouter
    dalrarel.A.D.D selfLoopScope = null;
    // An edge holder yields true when laidOutNodes is false for its X() end, and any other holder
    // yields false. The provider is installed only if nothing is registered under q.Ḁ yet.
    if (isSelfLoopLayouterEnabled() && getSelfLoopLayouter() instanceof q) {
      q selfLoopLayouter = (q) getSelfLoopLayouter();
      if (graph.getDataProvider(q.Ḁ) == null) {
        selfLoopScope = new dalrarel.A.D.D() {
          public boolean getBool(Object dp) {
            if (dp instanceof dalrarel.A.A.H) {
              dalrarel.A.A.H edge = (dalrarel.A.A.H) dp;
              return !laidOutNodes.getBool(edge.X());
            }
            return false;
          }
        };
        graph.addDataProvider(q.Ḁ, selfLoopScope);
      }
    }

    try {
      // the component layouter is disabled while a partition provider is present
      boolean oldComponentEnabled = isComponentLayouterEnabled();
      // While A.A(graph) returns non-null, the component layouter is switched off for this run.
      // The previous setting is put back right after super.doLayout returns.
      setComponentLayouterEnabled(oldComponentEnabled && A.A(graph) == null);
      super.doLayout(graph);
      setComponentLayouterEnabled(oldComponentEnabled);
    } finally {

      // Each removal is tied to a non-null local, so only providers this method added are removed,
      // even when layout throws. The two maps are freed in every case.
      if (compLayouter != null) {
        restoreComponentLayouter(graph,compLayouter);
      }
      if (parallelEdgeProvider != null) {
        graph.removeDataProvider(IA.ḣ);
      }
      if (selfLoopScope != null) {
        graph.removeDataProvider(q.Ḁ);
      }
      graph.disposeEdgeMap(subsetEdgeMap);
      graph.disposeNodeMap(laidOutNodes);
    }

    if (verifyLayout) {
      verifier.restore();
    }

    // move the drawing back so that the remembered node keeps its center
    if (firstNode != null) {
      // Worked case: if the remembered node was centred at (100,80) and now sits at (115,75), the
      // deltas are (-15,+5), and every node is moved by that amount.
      double deltaX = firstNodeCenter.A - graph.getCenterX(firstNode);
      double deltaY = firstNodeCenter.D - graph.getCenterY(firstNode);
      if (deltaX != 0.0 || deltaY != 0.0) {
        FA.B(graph, graph.nodes(), deltaX, deltaY);
        // FA.B moves the nodes. The entries reached through A.A(graph) get the same deltas so they
        // stay aligned with the moved nodes.
        translateGroups(graph, deltaX, deltaY);
      }
    }
  }

  /**
   * Moves the entries of the graph's {@link A} provider by the given offsets.
   */
  private static void translateGroups(RA graph, double deltaX, double deltaY) {
    // Entries from E() get deltaX added through C() and G(), and entries from A() get deltaY
    // through G() and F(). A null A.A(graph) leaves nothing to move.
    A nodeGroupManager = A.A(graph);
    if (nodeGroupManager == null) {
      return;
    }
    Iterator groupNodes = nodeGroupManager.E().iterator();
    while (groupNodes.hasNext()) {
      dalrarel.A.G.A.C groupNode = (dalrarel.A.G.A.C)groupNodes.next();
      groupNode.G(groupNode.C()+deltaX);
    }
    groupNodes = nodeGroupManager.A().iterator();
    while (groupNodes.hasNext()) {
      dalrarel.A.G.A.B groupNode = (dalrarel.A.G.A.B)groupNodes.next();
      groupNode.F(groupNode.G()+deltaY);
    }
  }

  /**
   * Restores settings like the spacing of the component layouter.
   */
  protected void restoreComponentLayouter(RA graph, ComponentLayouter layouter) {
    // Must pair with prepareComponentLayouter in the same run, because it reads the
    // savedComponentSpacing written there. FIXED_KEY is removed whenever hasSubsetNodes is true,
    // including NORMAL mode, where prepare registered nothing under it.
    if(hasSubsetNodes){
      graph.removeDataProvider(ComponentLayouter.FIXED_KEY);
    }
    layouter.setComponentSpacing(savedComponentSpacing);
  }


  protected boolean canLayoutCore(RA graph) {
    // Any non-null graph is accepted.
    return graph != null;
  }

  private boolean needsGroupHandling(RA graph) {
    // The savedNodeMap test keeps prepare and restore symmetric: once prepareGroupNodes has saved
    // the SA.A provider, restoreGroupNodes still handles groups even if the other two tests now
    // return false.
    return considerGroups || SA.A(graph) || savedNodeMap != null;
  }

  /**
   * Enlarges non-group nodes to their boxes, including label boxes if groups are considered.
   */
  private void prepareGroupNodes(RA graph)
  {
    // Only nodes that the dalrarel.A.G.D.C.A provider does not mark are resized, or every node
    // when that provider is absent. Each size goes into originalSizes before applyNodeBox, so
    // restoreGroupNodes can undo it; nodes without an entry are left alone there.
    if (needsGroupHandling(graph)) {
      final dalrarel.A.A.K node2IsGroup = graph.getDataProvider(dalrarel.A.G.D.C.A);
      originalSizes = graph.createNodeMap();
      for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
        Y node = nc.B();
        // if the node is not a group node
        if (node2IsGroup == null || !node2IsGroup.getBool(node)) {
          dalrarel.A.J.K box = SA.A(graph, node);
          if (considerGroups) {
            // union node box and label boxes
            m[] labelLayouts = graph.getNodeLabelLayout(node);
            for (int i = 0; i < labelLayouts.length; ++i) {
              box = unionBox(box, labelLayouts[i].getBox());
            }
          }
          originalSizes.set(node, graph.getSize(node));
          applyNodeBox(node, box, graph);
        }
      }
      // The SA.A provider is swapped for one that returns the saved value only for marked group
      // nodes and null for the rest. When node2IsGroup is null, every lookup gives null.
      // restoreGroupNodes registers savedNodeMap again.
      if (SA.A(graph)) {
        savedNodeMap = graph.getDataProvider(SA.A);
        graph.addDataProvider(SA.A, new dalrarel.A.D.D() {
          public Object get(Object dataHolder) {
            return (node2IsGroup != null && node2IsGroup.getBool(dataHolder)) ? savedNodeMap.get(dataHolder) : null;
          }
        });
      }
    }
  }

  /**
   * Resizes the node around its center so that it encloses the given box.
   */
  private static void applyNodeBox(Y node, dalrarel.A.J.K box, RA graph) {
    final dalrarel.A.J.M center = graph.getCenter(node);
    // Each side is twice the larger distance from the centre to the box edges, floored. For
    // example, centre x 50 with a box from 42 to 62 gives max(8,12)=12, so width 24. Resetting the
    // centre keeps the node symmetric around its old point, so it encloses the box.
    graph.setSize(node,
      2.0d*Math.floor(Math.max(center.A()-box.ä(), box.ä()+box.á()-center.A()) + EPSILON)
    , 2.0d*Math.floor(Math.max(center.B()-box.å(), box.å()+box.â()-center.B()) + EPSILON));
    graph.setCenter(node, center);
  }

  /**
   * Undoes changes done by {@link #prepareGroupNodes(RA)}.
   */
  private void restoreGroupNodes(RA graph) {
    // Each centre is read before setSize and written back after, so nodes shrink around the same
    // point they were enlarged around. originalSizes is disposed here, so it must not be read
    // after this call.
    if (needsGroupHandling(graph)) {
      for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
        Y node = nc.B();
        // if the node's size was changed
        if (originalSizes.get(node) != null) {
          dalrarel.A.J.M center = graph.getCenter(node);
          graph.setSize(node, (dalrarel.A.J.I)originalSizes.get(node));
          graph.setCenter(node, center);
        }
      }
      graph.disposeNodeMap(originalSizes);
      // add saved provider
      if (savedNodeMap != null) {
        graph.addDataProvider(SA.A, savedNodeMap);
        savedNodeMap = null;
      }
    }
  }

  private static dalrarel.A.J.K unionBox(dalrarel.A.J.K box, dalrarel.A.J.K other) {
    // Either argument may be null: the other one is returned, and two nulls give null. Example:
    // (0,0,10,10) united with (5,-5,10,10) gives minX 0, maxX 15, minY -5, maxY 10, so
    // (0,-5,15,15).
    if (box != null && other != null) {
      double minX = Math.min(box.ä(), other.ä());
      double maxX = Math.max(box.ä()+ box.á(), other.ä() + other.á());
      double minY = Math.min(box.å(), other.å());
      double maxY = Math.max(box.å() + box.â(), other.å() + other.â());
      return new dalrarel.A.J.K(minX, minY, maxX-minX, maxY-minY);
    } else {
      return box == null ? other : box;
    }
  }

  /**
   * Copies the subset data provider; the offspring of group nodes with fixed contents
   * are removed from the subset.
   * @param graph the graph to work on.
   * @return the modified copy of <code>subsetProvider</code>.
   */
  private dalrarel.A.A.K copySubsetProvider(RA graph, dalrarel.A.A.K subsetProvider) {
    // The work happens on fresh maps from e.C(), so the caller's subsetProvider is read but not
    // written. The first loop copies every node's value before any offspring are cleared.
    final dalrarel.A.G.D.K groupManager = new dalrarel.A.G.D.K(graph);
    dalrarel.A.A.I inSink = e.C();
    dalrarel.A.A.I subsetProviderCopy = e.C();
    // copy the user data
    for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
      Y n = nc.B();
      subsetProviderCopy.setBool(n, subsetProvider.getBool(n));
    }
    final dalrarel.A.A.K groupNodeModeProvider = graph.getDataProvider(GROUP_NODE_MODE_DATA_KEY);
    for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
      Y groupTop = nc.B();
      // inSink skips groups already covered by an outer fixed group, whose offspring were cleared
      // already. Only the offspring of groups with fixed contents leave the subset.
      if (groupManager.B(groupTop) && isFixedNode(groupTop, groupNodeModeProvider) && !inSink.getBool(groupTop)) {
        // Every node reached through groupManager.H(groupTop) leaves the subset copy and is marked
        // in inSink, so a nested group with fixed contents is not processed a second time.
        for (dalrarel.A.A.E groupedNodes = groupManager.H(groupTop).à(); groupedNodes.ok(); groupedNodes.next()) {
          Y groupedNode = groupedNodes.B();
          subsetProviderCopy.setBool(groupedNode, false);
          inSink.setBool(groupedNode, true);
        }
      }
    }
    // Like every use of dalrarel.A.G.D.K in this class, the manager is released with B() once its
    // queries are done.
    groupManager.B();
    return subsetProviderCopy;
  }
  /**
   * Returns <code>true</code> if the contents of the given group node are fixed.
   */
  private boolean isFixedNode(Y node, dalrarel.A.A.K nodeModeProvider){
    // A node counts as fixed only when its mode is FIX_CONTENTS_VALUE.
    return nodeModeProvider != null && nodeModeProvider.get(node) == FIX_CONTENTS_VALUE;
  }
  /**
   * Returns <code>true</code> if the bounds of the given group node are fixed.
   */
  private boolean isFixedBounds(Y node, dalrarel.A.A.K nodeModeProvider, RA graph){
    // In PHASE_FIXED, the a.O marks registered by determinePhase decide, and a missing a.O
    // provider makes every node count as fixed. In other phases, only a FIX_BOUNDS_VALUE mode
    // counts.
    if (phase == PHASE_FIXED) {
      dalrarel.A.A.K nodePenetration = graph.getDataProvider(a.O);
      return nodePenetration != null? nodePenetration.getBool(node) : true;
    } else {
      return nodeModeProvider != null && nodeModeProvider.get(node) == FIX_BOUNDS_VALUE;
    }
  }
  protected void doLayoutCore(RA graph) {
    // determinePhase must run first: prepareGroupNodes, createMainLayouter and FixedNodeProvider
    // depend on the phase and on the providers it registers, and resetPhase removes those again at
    // the end.
    determinePhase(graph);
    prepareGroupNodes(graph);
    // the time for the preparations is not measured
    recordStartTime();
    discardTime(startTime);

    // The value of dalrarel.A.G.D.K.A(graph) taken before any change chooses between several
    // branches below.
    boolean oldConsiderSubgraph = dalrarel.A.G.D.K.A(graph);
    boolean hasGroupManager = A.A(graph) != null;
    dalrarel.A.A.K subsetProvider = graph.getDataProvider(SUBSET_KEY);
    // In NORMAL mode, the subset provider is removed for the core run. Otherwise, unless the K.A
    // test was true, it is replaced by a copy without the offspring of groups with fixed contents.
    // In both cases the original is registered again near the end.
    if (subsetProvider != null) {
      if (!(nodeGroupMode != NODE_GROUP_MODE_NORMAL)) {
        graph.removeDataProvider(SUBSET_KEY);
      } else {
        if (!oldConsiderSubgraph)
          graph.addDataProvider(SUBSET_KEY, copySubsetProvider(graph, subsetProvider));
      }
    }
    A_2 componentLayouter = createComponentLayouter();
    // layout the components
    if (componentLayouter != null && (oldConsiderSubgraph || phase == PHASE_DEFAULT)) {
      configureComponentLayouter(componentLayouter);
      componentLayouter.doLayout(graph);
      if (hasGroupManager || !oldConsiderSubgraph)
      {
          // Group bounds are recomputed by a dalrarel.A.G.D.B run with no core layouter. It uses
          // the chain BoundsFallback over BoxMerger over the node set provider, and BoxMerger uses
          // FixedNodeProvider as its fixed-node test. The later bounds steps build the same chain
          // again.
          FixedNodeProvider dataProvider = new FixedNodeProvider(graph);
          dalrarel.A.G.D.D bae = getNodeSetProvider();
          if (bae instanceof dalrarel.A.G.D.F) {
            ((dalrarel.A.G.D.F) bae).B(isConsiderGroups());
          }
          BoundsFallback nodeBoundsProvider = new BoundsFallback(new BoxMerger(bae, dataProvider));
          new dalrarel.A.G.D.B(null, nodeBoundsProvider).doLayout(graph);
      }
    }
    // The main stage is skipped once time has run out or when ratio is at most BOUNDS_THRESHOLD.
    // With ratio 0.05, only the component pass runs, and configureComponentLayouter gives it more
    // iterations.
    if (!isTimeExceeded() && ratio > BOUNDS_THRESHOLD) {
      if(needsMainPlacement(graph)) {
        final NA placer = createMainLayouter(graph);
        if (placer != null) {
          this.placer.A(placer, graph);
          placer.b(false);
          // Every edge marked in the IA.ḣ provider is handed to FA.C before placement.
          dalrarel.A.A.K parallelEdges = graph.getDataProvider(IA.ḣ);
          if (parallelEdges != null) {
            for (Z ec = graph.edges(); ec.ok(); ec.next()) {
              if (parallelEdges.getBool(ec.D())) FA.C(graph, ec.D());
            }
          }
          // This is reached in PHASE_SUBSET only when needsMainPlacement still returned true,
          // which needs a non-null A.A(graph) or a non-default placer. Top-level nodes are copied
          // into a HashSet before groupManager.B(), so the t.ḅ lookup no longer depends on the
          // manager.
          if (phase == PHASE_SUBSET && !dalrarel.A.G.D.K.A(graph)) {
            final dalrarel.A.G.D.K groupManager = new dalrarel.A.G.D.K(graph);
            final HashSet topNodes = new HashSet(groupManager.E(groupManager.A()));
            groupManager.B();
            t delegator = new t();
            // the top-level nodes are laid out by the main placer
            graph.addDataProvider(t.ḅ, new dalrarel.A.D.D() {
              public Object get(Object dataHolder) {
                return topNodes.contains(dataHolder)?placer:null;
              }
            });
            dalrarel.A.G.D.B contentLayouter = new dalrarel.A.G.D.B(delegator);
            // group bounds are the current node layouts
            contentLayouter.E(new dalrarel.A.G.D.D(){
              public Rectangle2D A(RA g, Y v, X nodes) {
                final s layout = g.getLayout(v);
                return new Rectangle2D.Double(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
              }
            });
            contentLayouter.doLayout(graph);
          }
          else
            placer.doLayout(graph);

          if (!oldConsiderSubgraph) {

            FixedNodeProvider dataProvider = new FixedNodeProvider(graph);
            dalrarel.A.G.D.D bae = getNodeSetProvider();
            if (bae instanceof dalrarel.A.G.D.F) {
              ((dalrarel.A.G.D.F) bae).B(isConsiderGroups());
            }
            BoundsFallback nodeBoundsProvider = new BoundsFallback(new BoxMerger(bae, dataProvider));
            new dalrarel.A.G.D.B(null, nodeBoundsProvider).doLayout(graph);
          }
          // restore anything that has been changed for the main placer
          this.placer.B(placer, graph);
        }
      }
      else {
        // When no main placement is needed, the balloon layouter runs instead, with
        // FixedNodeProvider as its fixed-node input.
        B layouter = createBalloonLayouter();
        if (layouter != null) {
          configureBalloonLayouter(layouter, new FixedNodeProvider(graph));
          layouter.doLayout(graph);
        }
      }
    }

    // layout of self-loops and parallel edges
    if (!skipDeferred) {
      final dalrarel.A.A.K currentSubsetProvider = graph.getDataProvider(SUBSET_KEY);
      // In non-NORMAL mode, O.Ǜ marks the nodes outside the subset, using the provider registered
      // now, which may be the copy made earlier. It is removed after the edge pass.
      if (nodeGroupMode != NODE_GROUP_MODE_NORMAL && currentSubsetProvider != null) {
        graph.addDataProvider(O.Ǜ, new dalrarel.A.D.D() {
          public boolean getBool(Object dataHolder) {
            return !currentSubsetProvider.getBool(dataHolder);
          }
        });
      }

      // Remaining budget: with maxDuration 30000 and 12000 ms elapsed since startTime, 18000
      // remain. Zero or less forces the O edge layouter.
      long timeForComplexLayout = maxDuration - (System.currentTimeMillis() - startTime);
      if (!oldConsiderSubgraph) {
        n edgeLayouter;
        // F is used only with ratio of at least 0.7, NORMAL mode and time left. At the default
        // ratio 0.6, the O layouter is always used here.
        if (ratio < 0.700 || nodeGroupMode != NODE_GROUP_MODE_NORMAL || timeForComplexLayout <= 0) {
          O layouter = new O();
          if (nodeGroupMode != NODE_GROUP_MODE_NORMAL) {
            layouter.a(false);
          }
          layouter.D((byte) 2);
          layouter.R(spacing);
          layouter.___2(false);
          edgeLayouter = layouter;
        } else {
          F layouter = new F();
          layouter.ß(spacing);
          layouter.M(timeForComplexLayout);
          edgeLayouter = layouter;
        }
        FixedNodeProvider dataProvider = new FixedNodeProvider(graph);
        dalrarel.A.G.D.D bae = getNodeSetProvider();
        if (bae instanceof dalrarel.A.G.D.F) {
          ((dalrarel.A.G.D.F) bae).B(isConsiderGroups());
        }
        BoundsFallback nodeBoundsProvider = new BoundsFallback(new BoxMerger(bae, dataProvider));
        // M.A wraps the edge layouter with spacing, the time limit, the mode and startTime.
        // SizeSwapStage around it resizes nodes to their SA.A boxes for the duration of the run.
        M layouterWrapper = M.A(edgeLayouter, spacing, maxDuration, nodeGroupMode, startTime);
        new dalrarel.A.G.D.B(new SizeSwapStage(layouterWrapper), nodeBoundsProvider).doLayout(graph);

        // Afterwards, every edge for which edge.Y() is false goes through FA.C. In non-NORMAL
        // mode, edges whose two ends are both outside the subset are skipped.
        for (Z smdpEdges = graph.edges(); smdpEdges.ok(); smdpEdges.next()) {
          dalrarel.A.A.H edge = smdpEdges.D();
          if (!edge.Y()) {
            if (nodeGroupMode != NODE_GROUP_MODE_NORMAL && currentSubsetProvider != null && !currentSubsetProvider.getBool(edge.X()) && !currentSubsetProvider.getBool(edge.V())) continue;
            FA.C(graph, edge);
          }
        }
      } else {
        // When the K.A test was true, the edge layouters run directly on the graph, without the
        // bounds chain or SizeSwapStage.
        if (ratio >= 0.700 && nodeGroupMode == NODE_GROUP_MODE_NORMAL && timeForComplexLayout > 0) {
          F layouter = new F();
          layouter.ß(spacing);
          layouter.M(timeForComplexLayout);
          layouter.doLayout(graph);
        } else
          if (nodeGroupMode == NODE_GROUP_MODE_NORMAL) {
            dalrarel.A.D.M random = randomized ? new dalrarel.A.D.M(42L) : new dalrarel.A.D.M();
            new E(random, spacing).doLayout(graph);
          } else {
            O treeLayouter = new O();
            treeLayouter.a(false);
            treeLayouter.D((byte) 2);
            treeLayouter.R(spacing);
            treeLayouter.___2(false);
            M.A(treeLayouter, spacing, maxDuration, nodeGroupMode, startTime).doLayout(graph);
          }
      }
      if (nodeGroupMode != NODE_GROUP_MODE_NORMAL) {
        graph.removeDataProvider(O.Ǜ);
      }
    }
    // The group pass runs only when A.A(graph) is non-null. Without the K.A test it gets a bounds
    // chain, otherwise null. It reads originalSizes, so it must come before restoreGroupNodes,
    // which disposes that map.
    if (hasGroupManager) {
      BoundsFallback nodeBoundsProvider = null;
      if (!oldConsiderSubgraph) {
        FixedNodeProvider dataProvider = new FixedNodeProvider(graph);
        dalrarel.A.G.D.D bae = getNodeSetProvider();
        if (bae instanceof dalrarel.A.G.D.F) {
          ((dalrarel.A.G.D.F) bae).B(isConsiderGroups());
        }
        nodeBoundsProvider = new BoundsFallback(new BoxMerger(bae, dataProvider));
      }
      dalrarel.A.G.B.A.A_2.A(graph, filterGroups(graph), nodeBoundsProvider, originalSizes);
    }
    // restore settings
    if (subsetProvider != null)
      graph.addDataProvider(SUBSET_KEY, subsetProvider);
    resetPhase(graph);
    restoreGroupNodes(graph);
  }
  /**
   * Returns whether some top-level node is not in the subset.
   */
  private boolean filterGroups(RA graph)
  {
    final dalrarel.A.A.K subsets = graph.getDataProvider(SUBSET_KEY);
    // The answer is false in NORMAL mode or without a subset provider. Otherwise it is true as
    // soon as one node from hierarchyManager.E(hierarchyManager.A()) is outside the subset, and
    // B() is called on both return paths.
    if (nodeGroupMode == NODE_GROUP_MODE_NORMAL || subsets == null) return false;
    dalrarel.A.G.D.K hierarchyManager = new dalrarel.A.G.D.K(graph);
    for (dalrarel.A.A.E nodeCursor = hierarchyManager.E(hierarchyManager.A()).à(); nodeCursor.ok(); nodeCursor.next())
    {
      Y groupNode = nodeCursor.B();
      if (!subsets.getBool(groupNode)) {
        hierarchyManager.B();
        return true;
      }
    }
    hierarchyManager.B();
    return false;
  }
  private void resetPhase(RA graph)
  {
    // Removes the marker determinePhase registered: B.ʥ for PHASE_SUBSET and a.O for PHASE_FIXED.
    // PHASE_DEFAULT registered none.
    switch (phase) {
      case PHASE_SUBSET:
        graph.removeDataProvider(B.ʥ);
        break;
      case PHASE_FIXED:
        graph.removeDataProvider(a.O);
        break;
    }
    phase = PHASE_DEFAULT;
  }
  /**
   * Marks the nodes with flag 0 and the edges that have an end with flag 0 or ends with different flags.
   */
  private static void setEdgeFlags(RA graph, dalrarel.A.A.F edgeModeProvider, dalrarel.A.A.F nodeModeProvider, int nodeFixType){
    final dalrarel.A.A.K subsetProvider = graph.getDataProvider(SUBSET_KEY);
    final dalrarel.A.A.K fixNodeModeProvider = graph.getDataProvider(GROUP_NODE_MODE_DATA_KEY);
    if (fixNodeModeProvider != null || subsetProvider != null) {

      // Flags are indexed by R(): 0 means laid out, 1 means held in place, and an ancestor's R()+2
      // marks nodes under a group with fixed contents. Java zero-fills the array, so every node
      // starts at 0.
      int[] fixNodeMap = new int[graph.N()];
      // Any non-NORMAL mode other than FIX_BOUNDS takes the else branch, which gives every
      // non-subset node flag 1.
      if (subsetProvider != null && nodeFixType != OrganicLayouter.NODE_GROUP_MODE_NORMAL) {
        if (nodeFixType == OrganicLayouter.NODE_GROUP_MODE_FIX_BOUNDS) {
          // non-subset nodes in small components are not fixed
          int[] componentMap = new int[graph.N()];
          // c.A fills componentMap. A non-subset node gets 0 when its entry lies in [0,5) and 1
          // otherwise; for example, entries 3, 7 and -1 give 0, 1 and 1.
          c.A(graph, subsetProvider, e.A(componentMap));
          for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next())  {
            boolean isSubset = subsetProvider.getBool(nc.B());
            int component = componentMap[nc.B().R()];
            fixNodeMap[nc.B().R()] = isSubset || (component >= 0 && component < 5)? 0 : 1;
          }
        } else {
          for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next())  {
            boolean isSubset = subsetProvider.getBool(nc.B());
            fixNodeMap[nc.B().R()] = isSubset ? 0 : 1;
          }
        }
      }
      // The group stage runs only when dalrarel.A.G.D.K.C(graph) holds. Otherwise the flags come
      // from the subset alone.
      if (dalrarel.A.G.D.K.C(graph)) {
        final dalrarel.A.G.D.K groupManager = new dalrarel.A.G.D.K(graph);
        try {
          int maxGroupNodeDepth = 0;
          for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
            Y v = nc.B();
            // if the node is a group node
            if (groupManager.B(v)) {
              // check whether group node has to be considered
              boolean considerNode = (nodeFixType == OrganicLayouter.NODE_GROUP_MODE_NORMAL
                  || subsetProvider == null || subsetProvider.getBool(v));
              Object groupNodeMode = fixNodeModeProvider != null ? fixNodeModeProvider.get(v) : null;
              if (groupNodeMode == null)
                groupNodeMode = OrganicLayouter.NORMAL_VALUE;
              if (groupNodeMode == OrganicLayouter.FIX_CONTENTS_VALUE && considerNode)
                maxGroupNodeDepth++;
              if (groupNodeMode == OrganicLayouter.FIX_BOUNDS_VALUE)
                fixNodeMap[v.R()] = considerNode ? 0 : 1;
            }
          }
          // A positive count requires a FIX_CONTENTS_VALUE mode, and a null provider yields
          // NORMAL_VALUE. So fixNodeModeProvider is non-null inside this loop.
          if (maxGroupNodeDepth > 0) {
            for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
              Y v = nc.B();
              Y rootSuccessor = groupManager.C(v);
              Y deepestFixedAncestor = null;
              // find the outermost ancestor with fixed contents
              while (rootSuccessor != groupManager.A()) {
                if (fixNodeModeProvider.get(rootSuccessor) == FIX_CONTENTS_VALUE)
                  deepestFixedAncestor = rootSuccessor;
                rootSuccessor = groupManager.C(rootSuccessor);
              }
              if (deepestFixedAncestor != null)
                fixNodeMap[v.R()] = deepestFixedAncestor.R() + 2;
            }
          }
        } finally {
          groupManager.B();
        }
      }
      for (Z ec = graph.edges(); ec.ok(); ec.next()) {
        dalrarel.A.A.H edge = ec.D();
        int sourceFlag = fixNodeMap[edge.X().R()];
        int targetFlag = fixNodeMap[edge.V().R()];
        // An edge is marked when either end has flag 0 or the two flags differ. Flags (0,1) and
        // (1,5) mark it, while (1,1), or two ends under the same fixed group, leave it unmarked.
        if (sourceFlag == 0 || targetFlag == 0) {
          edgeModeProvider.setBool(edge, true);
        } else {
          if (sourceFlag != targetFlag) {
            edgeModeProvider.setBool(edge, true);
          } else edgeModeProvider.setBool(edge, false);
        }
      }
      for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next())
      {
        nodeModeProvider.setBool(nc.B(), fixNodeMap[nc.B().R()] == 0);
      }
    }
    else {
      // Without any subset or mode provider, every edge and every node is marked.
      for (Z ec = graph.edges(); ec.ok(); ec.next())
        edgeModeProvider.setBool(ec.D(), true);

      for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next())
        nodeModeProvider.setBool(nc.B(), true);
    }

  }
  /**
   * Determines the phase from the group node modes and registers the fixed group nodes.
   */
  private void determinePhase(RA graph)
  {
    // Each call starts from PHASE_DEFAULT, so a phase from an earlier run does not carry over.
    phase = PHASE_DEFAULT;
    dalrarel.A.A.K subsetProvider = graph.getDataProvider(SUBSET_KEY);
    dalrarel.A.A.K groupNodeModeProvider = graph.getDataProvider(GROUP_NODE_MODE_DATA_KEY);
    if ((groupNodeModeProvider != null || subsetProvider != null) && dalrarel.A.G.D.K.C(graph)) {
      final dalrarel.A.G.D.K groupManager = new dalrarel.A.G.D.K(graph);
      try {
        int maxGroupNodeDepth = 0;
        int maxGroupNodeAmount = 0;
        for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
          Y v = nc.B();
          // if the node is a group node
          if (groupManager.B(v)) {
            // check whether group node has to be considered
            boolean considerNode = (nodeGroupMode == NODE_GROUP_MODE_NORMAL || subsetProvider == null || subsetProvider.getBool(v));
            Object groupNodeMode = groupNodeModeProvider != null ? groupNodeModeProvider.get(v) : null;
            if (groupNodeMode == null) groupNodeMode = NORMAL_VALUE;
            // Groups outside the subset are not counted for fixed contents in non-NORMAL mode, but
            // FIX_BOUNDS groups are counted whether or not they are considered.
            if (groupNodeMode == FIX_CONTENTS_VALUE && considerNode) maxGroupNodeDepth++;
            if (groupNodeMode == FIX_BOUNDS_VALUE) maxGroupNodeAmount++;
          }
        }
        // FIX_BOUNDS takes precedence: any such group gives PHASE_FIXED, even when groups with
        // fixed contents exist. groupNodeModeProvider cannot be null here, because a positive
        // count requires it.
        if (maxGroupNodeAmount > 0) {
          phase = PHASE_FIXED;
          dalrarel.A.A.I fixedGs = e.C();
          for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
            Y v = nc.B();
            if (groupManager.B(v))
              if (groupNodeModeProvider.get(v) == FIX_BOUNDS_VALUE)
                fixedGs.setBool(v, true);
          }
          // The a.O marks are read by isFixedBounds and removed by resetPhase.
          graph.addDataProvider(a.O, fixedGs);

        } else if (maxGroupNodeDepth > 0) {
          phase = PHASE_SUBSET;
          dalrarel.A.A.I fixedGroupNodes = e.C();
          for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
            Y v = nc.B();
            if (groupManager.B(v))
              if ((nodeGroupMode == NODE_GROUP_MODE_NORMAL || subsetProvider == null || subsetProvider.getBool(v))
                  && groupNodeModeProvider.get(v) == FIX_CONTENTS_VALUE)
                fixedGroupNodes.setBool(v, true);
          }
          // The B.ʥ marks cover only considered groups with fixed contents, using the same test as
          // considerNode, and resetPhase removes them.
          graph.addDataProvider(B.ʥ, fixedGroupNodes);
        }
      } finally {
        groupManager.B();
      }
    }
  }
  private boolean needsMainPlacement(RA graph)
  {
    // The order of the tests matters: a non-null A.A(graph) or a non-default placer forces true
    // even in PHASE_SUBSET. After that, PHASE_FIXED gives true, PHASE_SUBSET false, and
    // PHASE_DEFAULT follows treeMode.
    boolean nontrivialPlacer = this.placer != L.A;
    if (A.A(graph) != null) return true;
    if (nontrivialPlacer) return true;
    if (phase == PHASE_FIXED) return true;
    if (phase == PHASE_SUBSET) return false;

    return treeMode;
  }
  private o createSpringModel()
  {

    // Used only in tree mode, where the u part receives initialSpacing.
    u fa = new u();
    fa.A(true);
    fa.R(initialSpacing);

    o layout = new o(fa, o.y, 0.000d, 50.000d);
    layout.A(o.y);
    layout.N(0.000d);
    return layout;
  }
  private NA createMainLayouter(RA graph)
  {
    NA placer = new NA(false);
    placer.enableOnlyCore();
    placer.c(alpha);

    // For each node outside the subset, the hook calls B(1.0) and A(0.0) on its views.C entry and
    // lowers the count given to views.A by one. For example, 10 nodes with 3 outside give 7.
    if (nodeGroupMode != NODE_GROUP_MODE_NORMAL) {
      placer.E(new __() {
        public void A(i layouter, dalrarel.A.G.B.A.J views) {
          final RA graph = views.H();
          final dalrarel.A.A.K subsets = graph.getDataProvider(SUBSET_KEY);
          if (subsets != null) {
            int maxLayerCount = graph.N();
            for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
              Y v = nc.B();
              if (!subsets.getBool(v)) {
                final dalrarel.A.G.B.A.J._B data = views.C(v);
                data.B(1.0);
                data.A(0.0);
                --maxLayerCount;
              }
            }
            views.A(maxLayerCount);
          }
        }
      });
    }
    final dalrarel.A.G.B.A.R compact;
    // A b is chosen when A.A(graph) is non-null, with its flag set to the negation of the K.A
    // test. A plain R is chosen when that test holds, and G otherwise. edgeSpacing is applied only
    // in PHASE_DEFAULT, and PHASE_FIXED also gives the placer an a.
    if (A.A(graph) != null) {
      boolean edgeThicknessMode = dalrarel.A.G.D.K.A(graph) == false;
      compact = new b(edgeThicknessMode);
      if (phase == PHASE_DEFAULT && edgeThicknessMode)
        ((dalrarel.A.G.B.A.O)compact).G(edgeSpacing);
    }
    else if (dalrarel.A.G.D.K.A(graph))
      compact = new dalrarel.A.G.B.A.R();
    else {
      compact = new dalrarel.A.G.B.A.G();
      if (phase == PHASE_FIXED){
        placer.A(new a());
      }
      else if (phase == PHASE_DEFAULT){
        ((dalrarel.A.G.B.A.O)compact).G(edgeSpacing);
      }
    }
    compact.D(compactness);
    placer.A(compact);
    placer.S(getNodeSpacing());
    placer.T(getNodeSpacing());
    placer.d(randomized);
    dalrarel.A.G.B.A.FA fa = (dalrarel.A.G.B.A.FA)placer.ĩ();
    // 80 percent of ratio's share of maxDuration: the defaults 30000 × 0.6 × 0.8 give 14400 ms.
    fa.A((long)(maxDuration*ratio*0.8d));

    // Both factors fall linearly with ratio. At 0.6 the general case gives 0.249 and 0.123, and
    // tree mode gives 0.258 and 0.126; at ratio 1 they are still positive.
    double finalRatio = ratio;
    if (treeMode) {
      fa.A(0.600- 0.570*finalRatio);
      fa.B(0.300- 0.290*finalRatio);
      compact.E(compact.D()*10.0d);
    } else {
      fa.A(0.600-0.585*finalRatio);
      fa.B(0.300-0.295*finalRatio);
    }

    this.placer.A(placer);

    if (treeMode) {
      o relaxer = createSpringModel();
      // The relaxer takes its N value from the compaction object so the two stay in step.
      relaxer.N(compact.N());
      placer.A(relaxer);
    }
    return placer;
  }
  private void recordStartTime()
  {
    startTime = System.currentTimeMillis();
  }

  private static void discardTime(long other) {
  }

  private boolean isTimeExceeded()
  {
    // The comparison is strict: exactly maxDuration elapsed does not yet count as exceeded, while
    // with maxDuration 0 any elapsed millisecond does.
    return (System.currentTimeMillis()-startTime) > maxDuration;
  }

  private A_2 createComponentLayouter()
  {
    if(nodeGroupMode != NODE_GROUP_MODE_NORMAL) {
      return null;
    }
    A_2 result = new A_2();

    result.j(randomized);
    return result;
  }
  private B createBalloonLayouter()
  {
    return new B();
  }
  private void configureComponentLayouter(A_2 layouter){

    layouter.enableOnlyCore();

    // The nested layouter's component layouter is turned on only when this layouter's own is off.
    // When this one is on, the nested setting is left as it is.
    if(!isComponentLayouterEnabled())
      layouter.setComponentLayouterEnabled(true);

    layouter.prependStage(new dalrarel.A.G.D.A());
    // Ratio 0 passes false here.
    layouter.i(ratio > 0.0d);
    layouter.L((int)nodeSpacing);
    layouter.j(randomized);
    layouter.g(hierarchical);
    layouter.h(alpha);
    // a small ratio gives the component layouter more iterations
    if (ratio > BOUNDS_THRESHOLD) {
      layouter.O(2+(int)(ratio*8.000d));
      layouter.K(8+ (int) (ratio*22.0d));
      layouter.M(15);
    } else {
      layouter.O(2+(int)(28.0d*ratio/0.1d));
      layouter.K(25+(int)(92.0d*ratio/0.1d));
      layouter.M(15);
    }
  }
  private void configureBalloonLayouter(final B layouter, dalrarel.A.A.K boundsProvider){
    layouter.enableOnlyCore();

    layouter.n(alpha);
    layouter.P((int)nodeSpacing);
    layouter.G((byte) 2);
    layouter.E((byte) 0);
    layouter.k(false);
    layouter.m(randomized);
    layouter.E(nodeGroupMode);

    // Compactness picks a fixed settings row. Exactly 0 and exactly 1 have their own rows, and the
    // rest fall into bands of width 0.1 or 0.2. The default 0.5 lands in [0.5,0.6): a 0, S 2, R 1,
    // ___2 0.4.
    if (compactness == 0d) {
      layouter.a(0.0d);
      layouter.S(0);
      layouter.R(0);
      layouter.___2(0.000d);
    }
    else if (compactness < 0.200d) {
      layouter.a(0.0d);
      layouter.S(1);
      layouter.R(0);
      layouter.___2(0.100d);
    }
    else if (compactness < 0.400d) {
      layouter.a(0.0d);
      layouter.S(1);
      layouter.R(1);
      layouter.___2(0.200d);
    }
    else if (compactness < 0.500d) {
      layouter.a(0.0d);
      layouter.S(1);
      layouter.R(1);
      layouter.___2(0.300d);
    }
    else if (compactness < 0.600d) {
      layouter.a(0.0d);
      layouter.S(2);
      layouter.R(1);
      layouter.___2(0.400d);
    }
    else if (compactness < 0.700) {
      layouter.a(0.0d);
      layouter.S(2);
      layouter.R(2);
      layouter.___2(0.800d);
    }
    else if (compactness < 0.800d) {
      layouter.a(0.1d);
      layouter.S(2);
      layouter.R(2);
      layouter.___2(1.000d);
    }
    else if (compactness < 0.900) {
      layouter.a(0.3d);
      layouter.S(2);
      layouter.R(2);
      layouter.___2(1.000d);
    }
    else if (compactness < 1.000d) {
      layouter.a(0.6d);
      layouter.S(2);
      layouter.R(2);
      layouter.___2(1.000d);
    } else {
      layouter.a(4.000d);
      layouter.S(2);
      layouter.R(2);
      layouter.___2(1.000d);
    }
    // This runs after the compactness table, so with strictEdges false, edgeSpacing overrides
    // every ___2 value set above.
    if (!isStrictEdges()) {
      layouter.___2(getEdgeSpacing());
    }
    layouter.l(hierarchical || considerGroups);
    // The same 80-percent budget as the main placer: 30000 × 0.6 × 0.8 = 14400 ms at the defaults.
    layouter.E((long)(maxDuration*ratio*0.8d));

    // At ratio 0.6, Z becomes 1.4 and X becomes 1 + 100 × 0.36 = 37.
    layouter.Z(2.0d-ratio);
    layouter.X(1.0d+ratio*ratio*100.0d);

    dalrarel.A.G.D.D bae = getNodeSetProvider();
    if (bae instanceof dalrarel.A.G.D.F) {
      ((dalrarel.A.G.D.F) bae).B(isConsiderGroups());
    }
    // The bounds chain is built here with the provider passed in, which doLayoutCore supplies as a
    // FixedNodeProvider.
    BoundsFallback nodeBoundsProvider = new BoundsFallback(new BoxMerger(bae, boundsProvider));
    layouter.A(nodeBoundsProvider);
}
  /**
   * @see OrganicLayouter#setRatio(double)
   */
  public double getRatio() {
    return ratio;
  }
  /**
   * Sets the ratio that controls the time share and effort of the layout phases.
   *
   * @see #getRatio()
   *
   * @param ratio a value within [0,1]
   * @throws IllegalArgumentException if <code>ratio</code> is not within [0,1]
   */
  public void setRatio(double ratio) {
    // Both bounds are inclusive. Ratio also sets the thresholds at BOUNDS_THRESHOLD and 0.7 in
    // doLayoutCore.
    if (ratio < 0.0 || ratio > 1.0) {
      throw new IllegalArgumentException("Ratio must lie within [0,1]");
    }
    this.ratio = ratio;
  }

  /**
   * Returns the amount of milliseconds this layouter is allowed to spend.
   */
  public long getMaxDuration() {
    return maxDuration;
  }

  /**
   * Sets the amount of milliseconds this layouter is allowed to spend.
   *
   * @throws IllegalArgumentException if <code>maxDuration</code> is negative
   * @see OrganicLayouter#getMaxDuration()
   */
  public void setMaxDuration(long maxDuration) {
    // Zero is accepted; it makes isTimeExceeded true after any elapsed millisecond and leaves no
    // budget for the F edge layouter.
    if (maxDuration < 0) {
      throw new IllegalArgumentException("Maximum duration must be non-negative.");
    }
    this.maxDuration = maxDuration;
  }
  /**
   * Returns the mode that specifies how node groups and subset nodes are treated.
   * The default value is {@link OrganicLayouter#NODE_GROUP_MODE_NORMAL}.
   * @see #setNodeGroupMode(byte)
   */
  public byte getNodeGroupMode() {
    return nodeGroupMode;
  }
  /**
   * Sets the mode that specifies how node groups and subset nodes are treated.
   * @see #getNodeGroupMode()
   */
  public void setNodeGroupMode(byte mode) {
    this.nodeGroupMode = mode;
  }
  public double getCompactness() {
    return compactness;
  }
  /**
   * Sets the compactness.
   *
   * @see OrganicLayouter#getCompactness()
   *
   * @param compactness a value within [0,1]
   * @throws IllegalArgumentException if <code>compactness</code> is not within [0,1]
   */
  public void setCompactness(double compactness) {
    if (compactness < 0.0 || compactness > 1.0) {
      throw new IllegalArgumentException("Compactness must lie within [0,1]");
    }
    this.compactness = compactness;
  }
  public double getNodeSpacing() {
    return nodeSpacing;
  }
  public void setNodeSpacing(double nodeSpacing) {
    this.nodeSpacing = nodeSpacing;
  }
  public double getInitialSpacing() {
    return initialSpacing;
  }
  public void setInitialSpacing(double initialSpacing) {
    this.initialSpacing = initialSpacing;
  }
  public boolean isHierarchical() {
    return hierarchical;
  }
  public void setHierarchical(boolean z) {
    this.hierarchical = z;
  }
  public boolean isRandomized() {
    return randomized;
  }
  public void setRandomized(boolean z) {
    this.randomized = z;
  }
  public double getSpacing() {
    return spacing;
  }
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }
  public boolean isSkipDeferred() {
    return skipDeferred;
  }
  public void setSkipDeferred(boolean skipDeferred) {
    this.skipDeferred = skipDeferred;
  }
  public void setPlacer(L placer)
  {
    this.placer = placer;
  }
  public L getPlacer() {
    return placer;
  }
  /**
   * Centers the bounds of empty groups at the group's center.
   */
  static final class BoundsFallback implements dalrarel.A.G.D.D {
    private final dalrarel.A.G.D.D delegate;

    public BoundsFallback(dalrarel.A.G.D.D nodeSetProvider) {
      delegate = nodeSetProvider;
    }

    public Rectangle2D A(RA graph, Y group, X subSetNodes) {
      final Rectangle2D nodeBoundingBox;
      // For an empty node set, the delegate's rectangle keeps its size but is recentred on the
      // group's centre through setFrame on that same object. For example, 30×20 around (100,50)
      // becomes (85,40,30,20). Non-empty sets pass through unchanged.
      if (subSetNodes.isEmpty()) {
        nodeBoundingBox = delegate.A(graph, group, subSetNodes);
        final double cx = graph.getCenterX(group);
        final double cy = graph.getCenterY(group);
        nodeBoundingBox.setFrame(cx-nodeBoundingBox.getWidth()*0.5d, cy-nodeBoundingBox.getHeight()*0.5d, nodeBoundingBox.getWidth(), nodeBoundingBox.getHeight());
      } else
        nodeBoundingBox = delegate.A(graph, group, subSetNodes);
      return nodeBoundingBox;
    }
}
  /**
   * Unites the bounds of fixed groups with their current node layout.
   */
  static final class BoxMerger implements dalrarel.A.G.D.D {
    private final dalrarel.A.G.D.D delegate;
    private dalrarel.A.A.K fixedNodes = null;
    private Object fixedNodesKey = null;

    /**
     * With a key, the provider is looked up again on every call, so a provider registered later
     * under that key is seen.
     */
    public BoxMerger(dalrarel.A.G.D.D nodeSetProvider, Object fixedNodesKey) {
      this.fixedNodesKey = fixedNodesKey;
      delegate = nodeSetProvider;
    }

    public BoxMerger(dalrarel.A.G.D.D nodeSetProvider, dalrarel.A.A.K fixedNodes) {
      this.fixedNodes = fixedNodes;
      delegate = nodeSetProvider;
    }

    public Rectangle2D A(RA graph, Y group, X subSetNodes) {
      if (fixedNodesKey != null) {
        fixedNodes = graph.getDataProvider(fixedNodesKey);
      }
      // Nodes not marked as fixed, or any node when no marks are available, go straight to the
      // delegate.
      if (fixedNodes != null && fixedNodes.getBool(group)) {
        if (subSetNodes.isEmpty()) {
          s nodeLayout = graph.getNodeLayout(group);
          // An empty fixed group with a width or height of 0 first takes the delegate's size
          // through setSize. Its layout rectangle is then returned.
          if (nodeLayout.getWidth() == 0.0 || nodeLayout.getHeight() == 0.0) {
            Rectangle2D bounds = delegate.A(graph, group, subSetNodes);
            nodeLayout.setSize(bounds.getWidth(), bounds.getHeight());
          }
          return new Rectangle2D.Double(nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(),
              nodeLayout.getHeight());
        }
        // The delegate's box is enlarged to cover the group's current layout. For example, bounds
        // (10,10,20,20) with a layout of (0,5,15,40) give (0,5,30,40).
        Rectangle2D bounds = delegate.A(graph, group, subSetNodes);
        s nodeLayout = graph.getNodeLayout(group);
        double minX = Math.min(bounds.getX(), nodeLayout.getX());
        double minY = Math.min(bounds.getY(), nodeLayout.getY());
        bounds.setFrame(minX, minY, Math.max(bounds.getMaxX(), nodeLayout.getX() + nodeLayout.getWidth()) - minX,
            Math.max(bounds.getMaxY(), nodeLayout.getY() + nodeLayout.getHeight()) - minY);
        return bounds;
      }
      return delegate.A(graph, group, subSetNodes);
    }
  }
  /**
   * Resizes the nodes to their boxes while the core layouter runs.
   */
  private static class SizeSwapStage extends DA {
    /**
     * Filled by swapSizesIn and read and disposed by swapSizesOut, so the two must run in that
     * order around the core layouter.
     */
    private dalrarel.A.A.I nodeSizes;
    private dalrarel.A.A.K groupProvider;
    private SizeSwapStage(n coreLayouter) {
      super(coreLayouter);
    }

    public boolean canLayout(RA graph) {
      return getCoreLayouter().canLayout(graph);
    }

    public void doLayout(RA graph) {

      // This follows the same scheme as prepareGroupNodes and restoreGroupNodes, applied to the
      // wrapped edge layouter.
      swapSizesIn(graph);
      getCoreLayouter().doLayout(graph);
      swapSizesOut(graph);
    }

    private void swapSizesIn(RA graph)
    {
      // Nodes whose SA.B mode equals SA.C keep their size. The others are resized to SA.A(graph,
      // v) around their centre, and the SA.A provider is taken off the graph for the duration of
      // the run.
      if (SA.A(graph)) {
        nodeSizes = graph.createNodeMap();
        for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
          Y v = nc.B();
          SA nodeMode = SA.B(graph, v);
          if (nodeMode.equals(SA.C)) continue;
          nodeSizes.set(v, graph.getSize(v));
          applyNodeBox(v, SA.A(graph, v), graph);
        }
        groupProvider = graph.getDataProvider(SA.A);
        graph.removeDataProvider(SA.A);
      }
    }

    private void swapSizesOut(RA graph)
    {
      // The work is keyed on groupProvider, which swapSizesIn sets and this method clears, so a
      // second call does nothing.
      if (groupProvider != null) {
        for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
          Y node = nc.B();
          // if the node's size was changed
          if (nodeSizes.get(node) != null) {
            dalrarel.A.J.M center = graph.getCenter(node);
            graph.setSize(node, (dalrarel.A.J.I)nodeSizes.get(node));
            graph.setCenter(node, center);
          }
        }
        graph.disposeNodeMap(nodeSizes);
        // add saved provider
        graph.addDataProvider(SA.A, groupProvider);
        groupProvider = null;
      }
    }

  }
  /**
   * Marks the nodes whose group bounds or contents are fixed or that are not in the subset.
   */
  class FixedNodeProvider extends dalrarel.A.D.D {
    private dalrarel.A.A.K groupDataProvider;
    private dalrarel.A.A.K subsetProvider;
    private RA graph;

    /**
     * The providers are captured here, so the ones present at construction are used. Instances
     * built in doLayoutCore after the subset swap therefore see the copied subset provider.
     */
    FixedNodeProvider(RA graph) {
      this.graph = graph;
      groupDataProvider = graph.getDataProvider(GROUP_NODE_MODE_DATA_KEY);
      subsetProvider = graph.getDataProvider(SUBSET_KEY);
    }
    public boolean getBool(Object nodeObj) {
      Y node = (Y)nodeObj;
      // As an inner class it reads the enclosing layouter's current phase through isFixedBounds on
      // every call. Being outside the subset is enough to count as fixed.
      return isFixedBounds(node, groupDataProvider, graph) || isFixedNode(node, groupDataProvider) || (subsetProvider != null && !subsetProvider.getBool(node));
    }
  }
  /**
   * Groups clusters of nodes into temporary dummy group nodes and removes them again.
   */
  class ClusterGrouper {
    private RA graph;
    private dalrarel.A.D.I._E providerOverlay = null;
    private Y[] dummyNodes = null;
    public ClusterGrouper(RA graph){
      this.graph = graph;
    }

    /**
     * The loop collects the nodes marked in layoutMap and records each node's group test and its C
     * value. Every cluster index starts at -1, meaning the node has no cluster.
     */
    public void groupClusters(dalrarel.A.A.I layoutMap) {
      X unlaidNodes = new X();
      X topLevelNodes = new X();
      dalrarel.A.A.I isGroupNode = e.C();
      dalrarel.A.A.I unlaidNodeGroupNode = e.C();
      dalrarel.A.A.I parentOf = e.C();
      final dalrarel.A.G.D.K hierarchyManager = new dalrarel.A.G.D.K(graph);
      for (dalrarel.A.A.E nc = graph.nodes(); nc.ok(); nc.next()) {
        Y n = nc.B();
        unlaidNodeGroupNode.setInt(n, -1);
        if(layoutMap==null || layoutMap.getBool(n))
          unlaidNodes.add(n);
        isGroupNode.setBool(n, hierarchyManager.B(n));
        parentOf.set(n, hierarchyManager.C(n));
        // top-level group node
        if (hierarchyManager.B(n) && hierarchyManager.C(n) == hierarchyManager.A()) {
          topLevelNodes.add(n);
        }
      }

      // temporary edges that connect the top-level groups with the outside
      dalrarel.A.A.A adjacentEdges = new dalrarel.A.A.A();
      for (dalrarel.A.A.E nc = topLevelNodes.à(); nc.ok(); nc.next()) {
        Y topLevelNode = nc.B();
        for (Z ec = hierarchyManager.F(topLevelNode).Ý(); ec.ok(); ec.next()) {
          dalrarel.A.A.H edge = ec.D();
          if (edge.V() != topLevelNode)
            adjacentEdges.add(graph.createEdge(edge.X(), topLevelNode));
        }
      }
      hierarchyManager.B();
      dalrarel.A.G.D.K folder = new dalrarel.A.G.D.K(graph);
      for (dalrarel.A.A.E nc = topLevelNodes.à(); nc.ok(); nc.next()) {
        Y topLevelNode = nc.B();
        for (Z ec = folder.D(topLevelNode).Ý(); ec.ok(); ec.next()) {
          dalrarel.A.A.H edge = ec.D();
          if (edge.X() != topLevelNode)
            adjacentEdges.add(graph.createEdge(topLevelNode, edge.V()));
        }
      }

      // hide the contents of the top-level groups while clustering
      dalrarel.A.D.Y hider = new dalrarel.A.D.Y(graph);
      // hider.K() runs before O.A, and hider.J() runs right after it, before the temporary edges
      // are removed.
      for (dalrarel.A.A.E nc = topLevelNodes.à(); nc.ok(); nc.next()) {
        hider.A(folder.H(nc.B()));
      }
      folder.B();
      hider.K();

      // The return value sizes dummyNodes, and the stored int entries index into it, so only
      // entries of 0 or more are used.
      int subsetSize = dalrarel.A.F.O.A(graph, unlaidNodeGroupNode, OrganicLayouter.this.quality, 0, Integer.MAX_VALUE, false);
      hider.J();
      for (Z ec = adjacentEdges.Ý(); ec.ok(); ec.next())
        graph.removeEdge(ec.D());
      dummyNodes = new Y[subsetSize];
      providerOverlay = new dalrarel.A.D.I._E(graph);
      // one dummy group node for each cluster
      for (int i = 0; i < dummyNodes.length; i++) {
        dummyNodes[i] = graph.createNode();
        graph.setSize(dummyNodes[i], 1.0d, 1.0d);
        isGroupNode.setBool(dummyNodes[i], true);
        layoutMap.setBool(dummyNodes[i], true);
      }
      // The overlay registers the group marks, the parentOf map with each clustered node pointing
      // to its dummy, a provider that returns its holder itself, and layoutMap as the subset.
      // restore undoes the overlay through A().
      providerOverlay.A(dalrarel.A.G.D.C.A, isGroupNode);
      for (dalrarel.A.A.E nc = unlaidNodes.à(); nc.ok(); nc.next()) {
        Y node = nc.B();
        int groupNodeIndex = unlaidNodeGroupNode.getInt(node);
        if (groupNodeIndex >= 0)
          parentOf.set(node, dummyNodes[groupNodeIndex]);
      }
      providerOverlay.A(dalrarel.A.G.D.C.B, parentOf);
      providerOverlay.A(dalrarel.A.G.D.C.E, new dalrarel.A.D.D() {
        public Object get(Object node) {
          return node;
        }
      });
      providerOverlay.A(SUBSET_KEY,layoutMap);
    }

    public void restore() {
      // Each step is skipped while its field is still null, for example when groupClusters was
      // never called.
      if (dummyNodes != null)
        for (int i = 0; i < dummyNodes.length; i++)
          graph.removeNode(dummyNodes[i]);
      if (providerOverlay != null)
        providerOverlay.A();
    }

  }
}
