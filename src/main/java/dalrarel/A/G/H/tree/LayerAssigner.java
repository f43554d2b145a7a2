/*
 * Turns each group node flagged right-side into horizontal layers of its contents and records
 * ordering constraints and edges for that layout. assignLayers visits each such group, and
 * layerGroup gathers the group's descendants. assignGroupLayers sorts the leaf nodes into layers
 * by overlapping vertical extents. The nested OrderingBuilder writes order constraints into an
 * index on the host graph and edges into a work graph. The builder outlives assignLayers and must
 * be torn down with release before assignLayers can run again.
 */
package dalrarel.A.G.H.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

class LayerAssigner {
  /**
   * These values are compared with a flag's byte value; SIDE_NONE also stands for a node that has
   * no flag.
   */
  private static final byte SIDE_LEFT = 1;
  private static final byte SIDE_RIGHT = 2;
  private static final byte SIDE_NONE = -1;

  /**
   * Created by assignLayers and disposed by release. A non-null value here makes assignLayers
   * refuse to run again.
   */
  private OrderingBuilder orderingBuilder;

  /**
   * Height transform used for layering: the effective height is 2*padding + height*scaleFactor,
   * clamped between minHeight and maxHeight. With the defaults, non-negative heights are left
   * unchanged.
   */
  private double scaleFactor = 1.0;
  private double minHeight;
  private double maxHeight = Double.MAX_VALUE;
  private double padding;

  /**
   * Any other settings type keeps the defaults, so layering uses the nodes' own heights.
   */
  LayerAssigner(LayerSettings settings) {
    if(settings instanceof dalrarel.layout.mapping.balance.BalanceSettings) {
        dalrarel.layout.mapping.balance.BalanceSettings balanceSettings = (dalrarel.layout.mapping.balance.BalanceSettings)settings;
      minHeight = balanceSettings.getMinHeight();
      maxHeight = balanceSettings.getMaxHeight();
      padding = balanceSettings.getPadding();
      scaleFactor = balanceSettings.getScaleFactor();
    }
  }

  public void assignLayers(dalrarel.layout.mapping.LayoutGraph graph, OpaqueFlags.FlagMap flags) {
    // Without flags or groups the method returns before a builder is created, so release has
    // nothing to do afterwards.
    if(flags == null || !dalrarel.layout.grouping.GroupHierarchy.hasGroups(graph)) return;
    if(orderingBuilder != null) throw new RuntimeException("Found existing constraint factory. Call unprepare to dispose it");

    orderingBuilder = new OrderingBuilder(graph);
    dalrarel.layout.grouping.GroupHierarchy grouping = new dalrarel.layout.grouping.GroupHierarchy(graph);

    // Only group nodes flagged right are laid out. A right-flagged group nested in another one
    // gets its own call from this loop, because collectGroup does not descend into it.
    for(dalrarel.graph.base.NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
      dalrarel.graph.base.Node n = nodeCursor.node();
      if(grouping.isGroup(n) && sideOf(n, flags, grouping) == SIDE_RIGHT) {
        layerGroup(n, graph, grouping, flags);
      }
    }

    // Only the hierarchy is disposed here; the builder and everything it recorded stay until
    // release.
    grouping.dispose();
  }

  public void release() {
    // Does nothing when no builder exists, so it may be called more than once.
    if(orderingBuilder != null) {
      orderingBuilder.dispose();
      orderingBuilder = null;
    }
  }

  private byte sideOf(dalrarel.graph.base.Node n, dalrarel.graph.base.DataProvider side, dalrarel.layout.grouping.GroupHierarchy grouping) {
    // A missing provider, or a value that is not a Flag, counts as no side.
    if(side == null || !(side.get(n) instanceof OpaqueFlags.Flag)) return SIDE_NONE;

    byte sideValue = ((OpaqueFlags.Flag)side.get(n)).value();
    // A right side only counts for group nodes
    if(sideValue == SIDE_RIGHT && !grouping.isGroup(n)) return SIDE_NONE;

    return sideValue;
  }

  /**
   * Writes a layer index for each child into layers and returns the number of layers. It needs at
   * least one non-group child, which collectGroup guarantees by returning null otherwise.
   */
  private int assignGroupLayers(
      dalrarel.graph.base.Node[] children,
      final dalrarel.layout.mapping.LayoutGraph graph,
      dalrarel.graph.base.NodeMap layers,
      final dalrarel.layout.grouping.GroupHierarchy grouping
  ) {
    // Group nodes first, then the other nodes by their top Y
    dalrarel.graph.util.NumberComparator.sort(children, new Comparator() {
      // Group nodes compare as equal to each other, so the sort decides their relative order.
      public int compare(Object o1, Object o2) {
        boolean n1IsGroup = grouping.isGroup(((dalrarel.graph.base.Node)o1));
        boolean n2IsGroup = grouping.isGroup(((dalrarel.graph.base.Node)o2));

        if(n1IsGroup && !n2IsGroup) return -1;
        else if(n2IsGroup && !n1IsGroup) return 1;
        else if(!n1IsGroup) return dalrarel.graph.util.NumberComparator.compare(getMinY(graph, ((dalrarel.graph.base.Node)o1)), getMinY(graph, ((dalrarel.graph.base.Node)o2)));
        else return 0;
      }
    });

    int layerCount = 0;
    // After the sort the groups fill the front of the array, so this is the index of the first
    // non-group node.
    int firstGroupNodeInd = countGrouped(children, grouping);

    // Group nodes get no layer
    for(int idx = 0; idx < firstGroupNodeInd; idx++) {
      // The value -1 also places groups first when layerGroup later sorts by layer.
      layers.setInt(children[idx], -1);
    }

    // lastMaxY tracks the lowest bottom edge seen so far in the current layer.
    double lastMaxY = getMaxY(graph, children[firstGroupNodeInd]);

    layers.setInt(children[firstGroupNodeInd], layerCount);

    for(int idx = firstGroupNodeInd + 1; idx < children.length; idx++) {
      dalrarel.graph.base.Node node = children[idx];
      double minY = getMinY(graph, node);
      double maxY = getMaxY(graph, node);

      // A node starting below all previous ones of the layer opens a new layer
      boolean separate = minY > lastMaxY;
      // Example with extents [0,10], [5,20] and [25,30] in Y order: 5 is not below 10, so the
      // second node joins layer 0 and raises lastMaxY to 20. Then 25 > 20 opens layer 1, and the
      // method returns 2. A node that starts exactly at lastMaxY stays in the current layer.
      if(separate) {
        layerCount++;
        lastMaxY = maxY;
      } else if(maxY > lastMaxY) {
        lastMaxY = maxY;
      }

      layers.setInt(node, layerCount);
    }

    // Layers are numbered from 0, so the count is the last index plus one.
    return layerCount + 1;
  }

  /**
   * The effective height h is centred on the layout's own centre. Example: y 100, height 40,
   * scaleFactor 0.5 and padding 5 give h = 30, so this returns 105 and getMaxY returns 135, both
   * around the centre 120. If minHeight exceeds maxHeight, minHeight wins because the max is
   * applied last.
   */
  private double getMinY(dalrarel.layout.mapping.LayoutGraph graph, dalrarel.graph.base.Node n) {
    dalrarel.layout.mapping.NodeLayout layout = graph.getNodeLayout(n);
    double h = layout.getHeight();
    h = Math.max(minHeight, Math.min(maxHeight, 2 * padding + (h * scaleFactor)));
    return layout.getY() + (0.5 * (layout.getHeight() - h));
  }

  private double getMaxY(dalrarel.layout.mapping.LayoutGraph graph, dalrarel.graph.base.Node n) {
    dalrarel.layout.mapping.NodeLayout layout = graph.getNodeLayout(n);
    double h = layout.getHeight();
    h = Math.max(minHeight, Math.min(maxHeight, 2 * padding + (h * scaleFactor)));
    return layout.getY() + (0.5 * (layout.getHeight() + h));
  }

  private Object nodeOrDefault(dalrarel.graph.base.Node n, dalrarel.graph.base.DataProvider idProvider) {
    // Uses the provider's id when there is one, so constraints and work-graph nodes are keyed by
    // id. Without an id, the node itself is the key.
    return idProvider != null && idProvider.get(n) != null ? idProvider.get(n) : n;
  }

  /**
   * Walks all descendants of group. Groups not flagged right are kept and descended into, while a
   * right-flagged group is skipped with its whole subtree. A leaf is kept only when its side is
   * none or left.
   */
  private dalrarel.graph.base.Node[] collectGroup(dalrarel.graph.base.Node group, dalrarel.layout.grouping.GroupHierarchy grouping, OpaqueFlags.FlagMap sides) {
    dalrarel.graph.base.NodeList nodes = new dalrarel.graph.base.NodeList();
    dalrarel.graph.base.NodeList toVisit = new dalrarel.graph.base.NodeList(grouping.getChildren(group));
    int groupCount = 0;
    while(!toVisit.isEmpty()) {
      dalrarel.graph.base.Node child = toVisit.pop();
      byte side = sideOf(child, sides, grouping);
      boolean isGroup = grouping.isGroup(child);
      if(isGroup && side != SIDE_RIGHT ) {
        toVisit.addAll(grouping.getChildren(child));
        nodes.add(child);
        groupCount++;
      } else if (side == SIDE_NONE || side == SIDE_LEFT){
        nodes.add(child);
      }
    }

    if(nodes.size() == groupCount) return null; // No leaf children at all

    return nodes.toArray();
  }

  private boolean sameLayer(dalrarel.graph.base.Node n1, dalrarel.graph.base.Node n2, dalrarel.graph.base.DataProvider nodeLayers) {
    // A null on either side counts as different layers.
    return n1 != null && n2 != null && nodeLayers.getInt(n1) == nodeLayers.getInt(n2);
  }

  /**
   * Assumes groups come first in the array. Returns the index of the first non-group, or the array
   * length when every node is a group.
   */
  private static int countGrouped(dalrarel.graph.base.Node[] nodes, dalrarel.layout.grouping.GroupHierarchy grouping) {
    for(int idx = 0; idx < nodes.length; idx++) {
      if(!grouping.isGroup(nodes[idx])) return idx;
    }
    return nodes.length;
  }

  /**
   * Lays out one right-flagged group in four passes: layers from vertical extents, order
   * constraints between consecutive leaves, a layer range and left x for each nested group, and
   * edges between left-to-right neighbours that share a layer. Leaves not on the left side end up
   * flagged FIXED.
   */
  private void layerGroup(final dalrarel.graph.base.Node group, final dalrarel.layout.mapping.LayoutGraph graph, final dalrarel.layout.grouping.GroupHierarchy grouping, final OpaqueFlags.FlagMap sides) {
    dalrarel.graph.base.Node[] groupChildren = collectGroup(group, grouping, sides);
    if(groupChildren == null || groupChildren.length == 0) return;
    final dalrarel.graph.base.NodeMap layerId = dalrarel.graph.util.DataProviderFactory.newNodeMap();
    final int numLayers = assignGroupLayers(groupChildren, graph, layerId, grouping);
    final dalrarel.graph.base.DataProvider nodeId = graph.getDataProvider(dalrarel.layout.mapping.Layouter.NODE_ID_DPKEY);

    // Groups have layer -1, so sorting by layer keeps them at the front, and countGrouped still
    // finds the first leaf.
    dalrarel.graph.util.NumberComparator.sort(groupChildren, new Comparator() {
      public int compare(Object o1, Object o2) {
        return dalrarel.graph.util.NumberComparator.compare(layerId.getInt(o1), layerId.getInt(o2));
      }
    });

    // Order each non-group node after its predecessor
    int firstGroup = countGrouped(groupChildren, grouping);
    // Walks the leaves in layer order. A leaf in a new layer gets a kind-1 constraint after its
    // predecessor, and one in the same layer gets a kind-0 constraint. Both are stored under the
    // later node's key.
    for(int i = firstGroup + 1; i < groupChildren.length; i++) {
      Object n1Id = nodeOrDefault(groupChildren[i], nodeId);

      if(!sameLayer(groupChildren[i - 1], groupChildren[i], layerId)) {
        orderingBuilder.addOrderedAfter(nodeOrDefault(groupChildren[i-1], nodeId), n1Id);
      } else {
        orderingBuilder.addOrderedBefore(nodeOrDefault(groupChildren[i - 1], nodeId), n1Id);
      }
    }

    final dalrarel.graph.base.NodeMap groupInfo = dalrarel.graph.util.DataProviderFactory.newNodeMap();
    // Every collected group gets an info record, so the parent walk below always finds one.
    for(int i = 0; i < firstGroup; i++) {
      final GroupInfo info = new GroupInfo(groupChildren[i], nodeOrDefault(groupChildren[i], nodeId));
      groupInfo.set(groupChildren[i], info);
    }

    for(int i = firstGroup; i < groupChildren.length; i++) {
      dalrarel.graph.base.Node current = groupChildren[i];
      int layer = layerId.getInt(current);
      double x = graph.getX(current);
      // Fill group nodes
      for(dalrarel.graph.base.Node p = grouping.getParent(current); p != group; p = grouping.getParent(p)) {
        GroupInfo info = ((GroupInfo)groupInfo.get(p));
        info.addLayerIndex(layer);
        info.addX(x);
      }
    }

    final dalrarel.graph.base.NodeMap groupingDepths = dalrarel.graph.util.DataProviderFactory.newNodeMap();
    // The laid-out group gets depth 0, and each node gets its parent's depth plus one. A child is
    // queued only after its parent is assigned, so the parent's depth is always set before it is
    // read.
    computeDepths(group, grouping, groupingDepths);

    // vertical[l] holds the last node placed in layer l during the left-to-right sweep below.
    dalrarel.graph.base.Node[] vertical = new dalrarel.graph.base.Node[numLayers];

    // Orders members left to right: groups by the smallest x of their leaves, leaves by centre x.
    // Ties go to the node with the smaller nesting depth.
    dalrarel.graph.util.NumberComparator.sort(groupChildren, new Comparator() {
      public int compare(Object o1, Object o2) {
        dalrarel.graph.base.Node n1 = (dalrarel.graph.base.Node)o1;
        dalrarel.graph.base.Node n2 = (dalrarel.graph.base.Node)o2;
        int c = dalrarel.graph.util.NumberComparator.compare(
          grouping.isGroup(n1) ? ((GroupInfo)groupInfo.get(n1)).getMinX() : graph.getCenterX(n1),
          grouping.isGroup(n2) ? ((GroupInfo)groupInfo.get(n2)).getMinX() : graph.getCenterX(n2)
        );
        if(c != 0) return c;
        return dalrarel.graph.util.NumberComparator.compare(groupingDepths.getInt(n1), groupingDepths.getInt(n2));
      }
    });

    for(int i = 0; i < groupChildren.length; i++) {
      if(grouping.isGroup(groupChildren[i])) {
        Object o = groupInfo.get(groupChildren[i]);
        // A group covers every layer between its leaves' lowest and highest layer. A group without
        // leaves keeps minLayer above maxLayer, so it covers no layer.
        for(int nextLayer = ((GroupInfo)o).getMinLayer(); nextLayer <= ((GroupInfo)o).getMaxLayer(); nextLayer++) {
          dalrarel.graph.base.Node n = vertical[nextLayer];
          // The previous occupant of each covered layer gets an edge to the group, unless one of
          // the two contains the other.
          if(n != null && !isGroupRelated(n, groupChildren[i], grouping)) {
            Object verticalId = nodeOrDefault(n, nodeId);
            orderingBuilder.addEdge(verticalId, ((GroupInfo)o).getGroupData());
          }
          vertical[nextLayer] = ((GroupInfo)o).getNode();
        }
        continue;
      }

      // Such nodes get no edge and do not become the predecessor for the next node in their layer.
      if(sideOf(groupChildren[i], sides, grouping) != SIDE_LEFT) { // Left-side nodes are not stacked
        int layer = layerId.getInt(groupChildren[i]);
        dalrarel.graph.base.Node verticalInLayer = vertical[layer];

        if(verticalInLayer != null && !isGroupRelated(verticalInLayer, groupChildren[i], grouping)) {
          Object current = nodeOrDefault(groupChildren[i], nodeId);
          Object verticalId = nodeOrDefault(verticalInLayer, nodeId);
          orderingBuilder.addEdge(verticalId, current);
        }

        vertical[layer] = groupChildren[i];
      }
    }

    // Mark all non-group nodes that are not on the left side as fixed
    for(int i = 0; i < groupChildren.length; i++) {
      if(!grouping.isGroup(groupChildren[i]) && sideOf(groupChildren[i], sides, grouping) != SIDE_LEFT) {
        // This writes into the same map that sideOf reads, so later layerGroup calls made from
        // assignLayers see the new flag.
        sides.set(groupChildren[i], OpaqueFlags.Flag.FIXED);
      }
    }
  }

  private static boolean isGroupRelated(dalrarel.graph.base.Node n1, dalrarel.graph.base.Node n2, dalrarel.layout.grouping.GroupHierarchy grouping) {
    // True when either node is a group that contains the other at any depth.
    return isAncestor(n1, n2, grouping) || isAncestor(n2, n1, grouping);
  }

  private static boolean isAncestor(dalrarel.graph.base.Node n, dalrarel.graph.base.Node ancestor, dalrarel.layout.grouping.GroupHierarchy grouping) {
    // The walk starts at n's parent, so a node is never its own ancestor.
    if(!grouping.isGroup(ancestor)) return false;
    n = grouping.getParent(n);
    while(n != null) {
      if(n == ancestor) return true;
      n = grouping.getParent(n);
    }
    return false;
  }

  private static void computeDepths(
      dalrarel.graph.base.Node group,
      dalrarel.layout.grouping.GroupHierarchy grouping,
      dalrarel.graph.base.NodeMap depths
    ) {
    depths.setInt(group, 0);
    dalrarel.graph.base.NodeList queue = new dalrarel.graph.base.NodeList(grouping.getChildren(group));
    while(!queue.isEmpty()) {
      dalrarel.graph.base.Node n = queue.pop();
      depths.setInt(n, depths.getInt(grouping.getParent(n)) + 1);
      if(grouping.isGroup(n)) queue.addAll(grouping.getChildren(n));
    }
  }

  /**
   * Writes to two host-level structures: a constraint index and a work graph. Each is reused if
   * the host already provides one, or else created and registered. dispose removes whatever this
   * builder registered and otherwise undoes only its own additions.
   */
  private static class OrderingBuilder {
    private dalrarel.graph.base.Graph host;
    private dalrarel.graph.base.Graph workGraph;
    private boolean ownsGraph;

    private dalrarel.graph.base.NodeIdIndex index;
    private boolean indexAdded; // Whether the index is ours
    private ArrayList pending;
    private HashMap nodeMap;
    /**
     * Ids that nodeFor mapped to new work-graph nodes; dispose removes them from nodeMap.
     */
    private ArrayList tempIds = new ArrayList();

    private dalrarel.graph.base.EdgeList tempEdges;
    private dalrarel.graph.base.NodeList tempNodes;

    OrderingBuilder(dalrarel.graph.base.Graph host) {
      this.host = host;
      this.workGraph = createGraph();
      this.nodeMap = (HashMap)workGraph.getDataProvider(ConstraintManager.NODE_MAP_DP_KEY).get(workGraph);
      this.tempEdges = new dalrarel.graph.base.EdgeList();
      this.tempNodes = new dalrarel.graph.base.NodeList();

      this.index = createIndex();
      pending = new ArrayList();
    }

    public void addOrderedAfter(Object reference, Object after) {
      // Both kinds of constraint are stored under the after object, not under the reference.
      record(after, new Constraint((byte) 1, reference, 1));
    }

    public void addOrderedBefore(Object reference, Object after) {
      record(after, new Constraint((byte) 0, reference, 0));
    }

    private dalrarel.graph.base.NodeIdIndex createIndex() {
      if(host.getDataProvider(LinkKeys.INDEX_KEY) != null) {
        return ((dalrarel.graph.base.NodeIdIndex)host.getDataProvider(LinkKeys.INDEX_KEY).get(host));
      } else {
        dalrarel.graph.base.NodeIdIndex indexProvider = dalrarel.graph.util.DataProviderFactory.newNodeIdIndex();
        host.addDataProvider(LinkKeys.INDEX_KEY, dalrarel.graph.util.DataProviders.wrap((Object)indexProvider));
        indexAdded = true;
        return indexProvider;
      }
    }

    /**
     * Appends to the list for after, creating that list on first use. It also logs the change so
     * dispose can undo it in an index owned by someone else.
     */
    private void record(Object after, Constraint constraint) {
      dalrarel.graph.base.ConstraintList constraints = (dalrarel.graph.base.ConstraintList)index.get(after);
      if(constraints == null) {
        constraints = new dalrarel.graph.base.ConstraintList();
        index.set(after, constraints);
      }
      constraints.add(constraint);
      pending.add(new PendingChange(after, constraint));
    }

    /**
     * Removes one logged constraint and clears the entry once its list is empty, so keys this
     * builder introduced disappear again.
     */
    private void undo(PendingChange change) {
      dalrarel.graph.base.ConstraintList constraints = (dalrarel.graph.base.ConstraintList)index.get(change.getObject());
      if(constraints != null) {
        constraints.remove(change.getConstraint());
        if(constraints.isEmpty()) index.set(change.getObject(), null);
      }
    }

    /**
     * Returns the work-graph node for an id, creating and tracking one on first use, so each id
     * maps to a single node.
     */
    private dalrarel.graph.base.Node nodeFor(Object oId) {
      dalrarel.graph.base.Node result = (dalrarel.graph.base.Node)nodeMap.get(oId);
      if(result == null) {
        result = workGraph.createNode();
        tempNodes.add(result);
        nodeMap.put(oId, result);
        tempIds.add(oId);
      }

      return result;
    }

    private dalrarel.graph.base.Graph createGraph() {
      if(host.getDataProvider(ParentLinker.GRAPH_KEY) != null) {
        return ((dalrarel.graph.base.Graph)host.getDataProvider(ParentLinker.GRAPH_KEY).get(host));
      } else {
        dalrarel.graph.base.Graph workGraph = new dalrarel.graph.base.Graph();
        workGraph.addDataProvider(ConstraintManager.NODE_MAP_DP_KEY, dalrarel.graph.util.DataProviders.wrap(new HashMap()));
        workGraph.addDataProvider(ConstraintManager.WRAPPER_DP_KEY, dalrarel.graph.util.DataProviderFactory.newNodeMap());
        host.addDataProvider(ParentLinker.GRAPH_KEY, dalrarel.graph.util.DataProviders.wrap(workGraph));
        ownsGraph = true;
        return workGraph;
      }
    }

    public void addEdge(Object reference, Object after) {
      // Null ids are rejected before any node could be created for them.
      if(reference == null) throw new IllegalArgumentException("reference == null");
      if(after == null) throw new IllegalArgumentException("after == null");
      if(workGraph == null) {
        throw new IllegalStateException("Method called after disposal!");
      }

      dalrarel.graph.base.Edge e = workGraph.createEdge(nodeFor(reference), nodeFor(after));
      tempEdges.add(e);
    }

    /**
     * When the index or graph was only borrowed, edges are removed first, then nodes, then id
     * entries. Entries added by others stay in place.
     */
    public void dispose() {
      if(indexAdded) {
        host.removeDataProvider(LinkKeys.INDEX_KEY);
      } else {
        for(Iterator iterator = pending.iterator(); iterator.hasNext();) {
          PendingChange change = (PendingChange)iterator.next();
          undo(change);
        }
      }
      index = null;

      if(ownsGraph) {
        host.removeDataProvider(ParentLinker.GRAPH_KEY);
      } else {
        for(dalrarel.graph.base.EdgeCursor edges = tempEdges.cursor(); edges.ok(); edges.next()) {
          workGraph.removeEdge(edges.edge());
        }

        for(dalrarel.graph.base.NodeCursor nodes = tempNodes.cursor(); nodes.ok(); nodes.next()) {
          workGraph.removeNode(nodes.node());
        }

        for(Iterator ids = tempIds.iterator(); ids.hasNext();) {
          nodeMap.remove(ids.next());
        }
      }

      // Any later addEdge call fails with IllegalStateException.
      workGraph = null;
    }
  }

  private static class PendingChange {
    private Object object;
    private Constraint constraint;

    PendingChange(Object object, Constraint constraint) {
      this.object = object;
      this.constraint = constraint;
    }

    public Object getObject() {
      return object;
    }

    public Constraint getConstraint() {
      return constraint;
    }
  }

  /**
   * Holds the layer range and the smallest left x over a group's collected leaves. If no leaf
   * reports, the sentinel values remain and the layer range is empty.
   */
  private static class GroupInfo {
    private final dalrarel.graph.base.Node node;
    private final Object groupData;

    private int minLayer = Integer.MAX_VALUE;
    private int maxLayer = Integer.MIN_VALUE;
    private double minX = Double.MAX_VALUE;

    GroupInfo(dalrarel.graph.base.Node node, Object groupData) {
      this.node = node;
      this.groupData = groupData;
    }

    void addLayerIndex(int layer) {
      minLayer = Math.min(minLayer, layer);
      maxLayer = Math.max(maxLayer, layer);
    }

    void addX(double x) {
      minX = Math.min(minX, x);
    }

    public double getMinX() {
      return minX;
    }

    public Object getGroupData() {
      return groupData;
    }

    public dalrarel.graph.base.Node getNode() {
      return node;
    }

    public int getMinLayer() {
      return minLayer;
    }

    public int getMaxLayer() {
      return maxLayer;
    }

  }

}
