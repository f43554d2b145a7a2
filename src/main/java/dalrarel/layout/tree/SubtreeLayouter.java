/*
 * Lays out groups of tree nodes that share a child as one block inside a generic tree layout.
 * buildSubtrees scans the graph once. For each node with several in-edges, it records that node's
 * predecessors as group nodes in rootEdges, under the source of its first in-edge (the group key),
 * and the ChildOrder helper then hides, restores and removes members around each step.
 * WrappingNodePlacer wraps another placement strategy: its ChildSubtreeLayout.layout places a
 * key's members and stores the resulting shape and offset in nodeShapes and offsets. Its
 * applyLayout turns the members' positions back into absolute ones and rebends their edges. reset
 * removes the dummy node, puts back the swapped data provider and forgets the recorded groups.
 */
package dalrarel.layout.tree;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dalrarel.graph.algo.TreeHelper;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.PointList;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LabelKeys;
import dalrarel.layout.mapping.LayoutContext;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeInsets;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;

class SubtreeLayouter {
  /**
   * Maps a group key to a snapshot list of the predecessors of the node that formed the group. The
   * key is itself one of those predecessors, so it appears in its own list, which is why later
   * loops skip the key when they hide, remove or reposition members.
   */
  private final Map rootEdges = new HashMap();
  /**
   * Holds every predecessor of every node that had more than one in-edge, keys included;
   * isGroupNode and the placement code test membership here.
   */
  private final Set groupNodes = new HashSet();
  /**
   * Shapes built in ChildSubtreeLayout.layout, stored under the group key;
   * WrappingNodePlacer.createNodeShape returns these in preference to the provider it is given,
   * and reset clears them.
   */
  private final HashMap nodeShapes = new HashMap();

  private final ChildOrder helper;
  /**
   * Each node the outer scan of buildSubtrees reaches is stored here with Boolean.TRUE;
   * computeParent maps any node lacking that mark to one of its neighbours instead of to itself.
   */
  private final Map visited = new HashMap();
  /**
   * Per-key shift computed in layout from the difference between a box's bounds centre and its
   * inner box centre; getOffset falls back to PointD.ZERO for nodes without an entry, and reset
   * leaves this map as it is.
   */
  private final Map offsets;
  /**
   * Node created when a group key has no in-edges; reset removes the node currently held here and
   * sets the field back to null.
   */
  private Node dummyNode;
  /**
   * DUMMY_NODE_KEY provider that was registered before buildSubtrees installed its wrapper; reset
   * registers it again.
   */
  private DataProvider savedProvider;


  public SubtreeLayouter(final LayoutGraph graph) {
    this.helper = new ChildOrder(graph);
    dummyNode = null;
    offsets = new HashMap();

    // Groups are built right away, so the helper already reflects the group members once the
    // constructor returns.
    this.buildSubtrees(graph);
  }

  NodeCursor getNodeMap(){
    return helper.nodes();
  }

  EdgeCursor getEdgeMap(){
    return helper.edges();
  }

  static SubtreeInfo getSubtreeInfo(final Node node) {
    // A fresh default SubtreeInfo is returned when the node has no graph, the graph has no
    // SUBTREE_INFO_KEY provider, or the provider yields null for the node, so callers never
    // receive null.
    final DataProvider infoProvider = node.getGraph() == null ? null : node.getGraph().getDataProvider(GenericTreeLayouter.SUBTREE_INFO_KEY);
    if (infoProvider == null || infoProvider.get(node) == null) {
      return new SubtreeInfo();
    } else {
      return (SubtreeInfo) infoProvider.get(node);
    }
  }

  /**
   * Scans all nodes once. For each unvisited node with more than one in-edge, the source of its
   * first in-edge becomes the group root. The node's predecessors become group nodes. The
   * predecessors other than that root are marked visited and handed to helper.restore at the end.
   */
  public void buildSubtrees(LayoutGraph graph) {
    // PlacerBase.ABORTED is read once; when it is set, the scan returns at its first node before
    // changing anything, and helper.restore is not called.
    boolean stopSignal = PlacerBase.ABORTED;
    final Set visitedNodes = new HashSet();
    final NodeList toBeHidden = new NodeList();
    NodeCursor nodes = graph.nodes();
    while (nodes.valid()) {
      Node current = nodes.current();
      if (stopSignal) {
        return;
      }
      // visitedNodes.add returns false for a node already claimed as a member of an earlier group,
      // so such a node never starts a group of its own. Example: d has in-edges from a (first), b
      // and c; rootParent is a, b and c are marked visited and queued in toBeHidden, a, b and c
      // all become group nodes, and rootEdges maps a to {a, b, c}.
      if (visitedNodes.add(current) && current.inDegree() > 1) {

        final Node rootParent = current.firstInEdge().source();

        NodeCursor succ = current.predecessors();
        Node predecessorSource;
        while (true) {
          if (succ.valid()) {
            final Node successor = succ.current();
            predecessorSource = successor;
            if (stopSignal) {
              break;
            }
            // The key is added to groupNodes but not to toBeHidden or visitedNodes, so it can
            // still start a group of its own later in the scan.
            if (predecessorSource != rootParent) {
              visitedNodes.add(successor);
              toBeHidden.add(successor);
            }
            groupNodes.add(successor);
            succ.next();
            if (!stopSignal) {
              continue;
            }
          }
          // When the predecessors run out, the predecessor walk below starts from rootParent, so its
          // predecessors are marked visited and will not start groups of their own.
          predecessorSource = rootParent;
          break;
        }
        // Marking the key's own predecessors as visited stops any of them from starting a group
        // later, even when it has several in-edges.
        NodeCursor pred = predecessorSource.predecessors();
        while (true) {
          if (pred.valid()) {
            visitedNodes.add(pred.current());
            pred.next();
            if (stopSignal) {
              break;
            }
            if (!stopSignal) {
              continue;
            }
          }
          // A key without in-edges gets a new dummy node with an edge to each predecessor of
          // current, the key included, so every member then has an in-edge, which code such as
          // root.firstInEdge() relies on.
          if (rootParent.inDegree() == 0) {
            dummyNode = graph.createNode();
            NodeCursor targets = current.predecessors();
            while (true) {
              if (targets.valid()) {
                final Node successor = targets.current();
                graph.createEdge(dummyNode, successor);
                targets.next();
                if (stopSignal) {
                  break;
                }
                if (!stopSignal) {
                  continue;
                }
              }
              // The dummy node is marked visited so that, if the outer cursor reaches it, it
              // cannot start a group.
              visitedNodes.add(dummyNode);
              break;
            }
            // The provider is wrapped only when one is already registered: the wrapper returns the
            // dummy node itself (non-null) for the dummy, and delegates every other lookup to the
            // saved provider.
            if (graph.getDataProvider(LayoutDataKeys.DUMMY_NODE_KEY) != null) {
              this.savedProvider = graph.getDataProvider(LayoutDataKeys.DUMMY_NODE_KEY);
              graph.addDataProvider(LayoutDataKeys.DUMMY_NODE_KEY,
                  new ObjectDataProvider() {
                    public Object get(final Object dataHolder) {
                      return (dataHolder == dummyNode)
                          ? dataHolder
                          : savedProvider.get(dataHolder);
                    }
                  });
            }
          }
          break;
        }
        // The value is a snapshot of current's predecessors keyed by rootParent. A later node with
        // the same first in-edge source replaces the entry.
        this.rootEdges.put(rootParent, new NodeList(current.predecessors()));
      }
      // Every node reached by the scan is marked here, including members of groups, and whether or
      // not it started a group.
      visited.put(current, Boolean.TRUE);
      nodes.next();
      if (stopSignal) {
        break;
      }
    }
    // The members queued during the scan are handed to the helper in one call after all groups are
    // known.
    this.helper.restore(toBeHidden);
  }

  public static boolean layoutTree(final LayoutGraph graph) {
    ChildOrder order = new ChildOrder(graph);
    // Passing null for groupRoots means clustered nodes are only removed through the helper, and
    // no representative mapping is kept.
    collectGroups(graph, order, null);
    // The tree test runs while the removals made by collectGroups are in effect; the helper is
    // cleared afterwards, before the result is returned.
    boolean result = TreeHelper.isTree(graph);
    order.clear();
    return result;
  }

  static void collectGroups(final LayoutGraph graph, final ChildOrder helper, final NodeMap groupRoots) {
    boolean stopSignal = PlacerBase.ABORTED;
    // The map groups nodes by EdgeGroupKey. The keys list remembers each key in first-seen order,
    // so clusters are processed in scan order rather than in HashMap order.
    final HashMap edgeCriteria2NodeList = new HashMap();
    final ArrayList keys = new ArrayList();
    final DataProvider groupKey = graph.getDataProvider(LayoutDataKeys.GROUP_KEY);
    NodeCursor nodes = graph.nodes();
    int outDegree;
    while (true) {
      if (nodes.valid()) {
        Node current = nodes.current();
        outDegree = current.outDegree();
        if (stopSignal) {
          break;
        }
        // Nodes without out-edges are never clustered, so leaves sharing a parent stay separate.
        if (outDegree > 0) {
          final Object keyValue = groupKey == null ? null : groupKey.get(current);
          // Two nodes fall into one cluster only when their sorted successor lists, sorted
          // predecessor lists and GROUP_KEY values are all equal. Example: b and c, each with sole
          // predecessor a and sole successor d and no GROUP_KEY provider, build equal keys.
          final EdgeGroupKey edgeCriteria = new EdgeGroupKey(current.successors(), current.predecessors(), keyValue);
          NodeList nl = (NodeList) edgeCriteria2NodeList.get(edgeCriteria);
          if (nl == null) {
            nl = new NodeList();
            keys.add(edgeCriteria);
            edgeCriteria2NodeList.put(edgeCriteria, nl);
          }
          nl.add(current);
        }
        nodes.next();
        if (!stopSignal) {
          continue;
        }
      }
      // outDegree is reused as the start index of the cluster loop, which is therefore zero.
      outDegree = 0;
      break;
    }
    int i = outDegree;
    while (i < keys.size()) {
      Object entry = edgeCriteria2NodeList.get((EdgeGroupKey) keys.get(i));
      clusters:
      while (true) {
        NodeList cluster = (NodeList) entry;
        // A cluster with a single node needs no merging and is skipped.
        if (cluster.size() <= 1) {
          break;
        }
        NodeCursor cursor1 = cluster.cursor();
        // The first node added to the cluster, that is, the first in scan order, becomes the
        // representative, and maps to itself when a groupRoots map is supplied.
        Node representative = cursor1.current();
        if (groupRoots != null) {
          groupRoots.set(representative, representative);
        }
        cursor1.next();
        do {
          if (!cursor1.valid()) {
            break;
          }
          final Node node = cursor1.current();
          entry = groupRoots;
          if (stopSignal) {
            continue clusters;
          }
          if (entry != null) {
            groupRoots.set(node, representative);
          }
          // Every other node of the cluster is mapped to the representative and handed to
          // helper.remove, so only the representative stays in place.
          helper.remove(node);
          cursor1.next();
        } while (!stopSignal);
        break;
      }
      i++;
      if (stopSignal) {
        return;
      }
    }
  }


  PointD getOffset(final Node root) {
    // Nodes without a stored offset get PointD.ZERO, so computeBounds and the edge label offsets
    // can add the result unconditionally.
    return offsets.containsKey(root) ? (PointD) offsets.get(root) : PointD.ZERO;
  }

  public RectD computeBounds(final LayoutGraph graph, final Node root, final Node parent,
                             final GenericTreeLayouter.SubtreeShape shape, final boolean nodeLabelBounds,
                             final boolean edgeLabelBounds, final Set dummyNodes, final DataProvider targetPortConstraintProvider) {
    boolean aborted = PlacerBase.ABORTED;
    final DataProvider nodeLabels = graph.getDataProvider(LabelKeys.NODE_LABELS_KEY);
    final DataProvider edgeLabels = graph.getDataProvider(LabelKeys.EDGE_LABELS_KEY);
    // root must be a key of rootEdges; otherwise subgraph is null and the cursor call below throws
    // a NullPointerException.
    final NodeList subgraph = (NodeList) this.rootEdges.get(root);

    // The extremes start inverted so the first node sets them. With no members and no labels, the
    // width maxX - minX is -Double.MAX_VALUE - Double.MAX_VALUE, which overflows to negative
    // infinity.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    NodeCursor nodes = subgraph.cursor();
    while (true) {
      if (nodes.valid()) {
        Node node = nodes.current();
        if (aborted) {
          break;
        }
        double nodeX;
        double nodeY;
        located: {
          // Only the root's position comes purely from offsets: computeOffset plus the stored
          // offset. The other members carry coordinates relative to the root (layout subtracts the
          // root's location from them), so the root's offset and stored offset are added to their
          // graph position. Example: member at (30, 40), root offset (100, 0), stored offset (5,
          // 5) gives (135, 45).
          if (node == root) {
            PointD offset = computeOffset(graph, parent, shape, targetPortConstraintProvider, node);
            PointD origin = getOffset(node);
            nodeX = offset.getX() + origin.getX();
            nodeY = offset.getY() + origin.getY();
            if (!aborted) {
              break located;
            }
          }
          PointD offset = computeOffset(graph, parent, shape, targetPortConstraintProvider, root);
          PointD src = this.getOffset(root);
          nodeX = graph.getX(node) + offset.getX() + src.getX();
          nodeY = graph.getY(node) + offset.getY() + src.getY();
        }

        double nodeWidth = graph.getWidth(node);
        double nodeHeight = graph.getHeight(node);

        // Insets widen the node's box on each side before it enters the bounds.
        NodeInsets insets = NodeInsets.create(graph, node);

        minX = Math.min(minX, nodeX - insets.left);
        maxX = Math.max(maxX, nodeX + nodeWidth + insets.right);
        minY = Math.min(minY, nodeY - insets.top);
        maxY = Math.max(maxY, nodeY + nodeHeight + insets.bottom);
        nodeLabelScan: {
          if (nodeLabelBounds && (nodeLabels != null)) {
            // Node label boxes are positioned relative to the node's centre. Example: node x 10,
            // width 20 gives centreX 20; a label box at x -5 with width 8 then spans 15 to 23.
            EdgeLabel[] labels = (EdgeLabel[]) nodeLabels.get(node);
            if (labels != null) {
              int i = 0;
              do {
                if (i >= labels.length) {
                  break;
                }
                final RectD labelBoundingBox = labels[i].getOrientedBox().getBoundingBox();
                final double centerX = nodeX + (nodeWidth * 0.5);
                final double centerY = nodeY + (nodeHeight * 0.5);
                minX = Math.min(minX, labelBoundingBox.getX() + centerX);
                maxX = Math.max(maxX, labelBoundingBox.getX() + centerX + labelBoundingBox.getWidth());
                minY = Math.min(minY, labelBoundingBox.getY() + centerY);
                maxY = Math.max(maxY, labelBoundingBox.getY() + centerY + labelBoundingBox.getHeight());
                i++;
                if (aborted) {
                  break nodeLabelScan;
                }
              } while (!aborted);
            }
          }
          // The cursor advances only after the node's labels are measured, so each node is handled
          // once.
          nodes.next();
        }
        if (!aborted) {
          continue;
        }
      }

      // Edge labels are considered only when requested and when an EDGE_LABELS_KEY provider
      // exists; otherwise the bounds cover nodes and node labels alone.
      if (edgeLabelBounds && (edgeLabels != null)) {
        // The root's members go to helper.hide first, so that the out-edges of root walked below
        // are those the helper exposes for the key.
        this.helper.hide(subgraph, true);
        NodeList toRestore = new NodeList();
        Set groupRoots = new HashSet();
        EdgeList outEdges = new EdgeList();
        Map edgeSourceMap = new HashMap();
        EdgeCursor ec = root.outEdges();
        while (true) {
          Edge outEdge = null;
          boolean containsTarget = false;
          Object value = null;
          int state;
          collect: {
            if (ec.valid()) {
              outEdge = ec.current();
              // Only out-edges whose target is one of the given dummy nodes contribute edges whose
              // labels are measured.
              containsTarget = dummyNodes.contains(outEdge.target());
              if (aborted) {
                state = 1;
              } else {
                advanced: {
                  EdgeCursor toAdvance;
                  skipAdvance: {
                    groupDone: {
                      if (containsTarget) {
                        // A target that is a group node is treated as a group key: it is recorded
                        // in groupRoots, each member of its list is queued in toRestore, and every
                        // member but the key is hidden and mapped back to the key in
                        // edgeSourceMap, so label offsets can later find the member's key.
                        if (this.isGroupNode(outEdge.target())) {
                          Node rootTarget = outEdge.target();
                          groupRoots.add(rootTarget);
                          NodeCursor succ = ((NodeList) this.rootEdges.get(rootTarget)).cursor();
                          while (succ.valid()) {
                            final Node succNode = succ.current();
                            toRestore.add(succNode);
                            value = succNode;
                            if (aborted) {
                              state = 2;
                              break collect;
                            }
                            if (value != rootTarget) {
                              this.helper.hideNode(succNode, true);
                              edgeSourceMap.put(succNode, rootTarget);
                            }
                            succ.next();
                            if (aborted) {
                              break;
                            }
                          }
                          // The in-edges of every node queued in toRestore so far are gathered;
                          // toRestore grows across group targets, so the same node's edges can be
                          // gathered again.
                          NodeCursor restored = toRestore.cursor();
                          restoredScan: {
                            while (restored.valid()) {
                              toAdvance = restored.current().inEdges();
                              if (aborted) {
                                break skipAdvance;
                              }
                              EdgeCursor inner = toAdvance;
                              while (true) {
                                if (inner.valid()) {
                                  outEdges.add(inner.current());
                                  inner.next();
                                  if (aborted) {
                                    break;
                                  }
                                  if (!aborted) {
                                    continue;
                                  }
                                }
                                restored.next();
                                break;
                              }
                              if (aborted) {
                                break restoredScan;
                              }
                            }
                            break groupDone;
                          }
                        }
                        // A dummy target that is not a group node contributes its own in-edges.
                        EdgeCursor inner = outEdge.target().inEdges();
                        do {
                          if (!inner.valid()) {
                            break;
                          }
                          outEdges.add(inner.current());
                          inner.next();
                          if (aborted) {
                            break advanced;
                          }
                        } while (!aborted);
                      }
                    }
                    toAdvance = ec;
                  }
                  toAdvance.next();
                }
                if (!aborted) {
                  continue;
                }
                ec = outEdges.cursor();
                state = 0;
              }
            } else {
              // With all out-edges of root processed, the loop below walks the gathered edges,
              // starting in state 0.
              ec = outEdges.cursor();
              state = 0;
            }
          }
          NodeCursor restoreCursor;
          boolean restoreFlag = false;
          int phase;
          labelScan:
          while (true) {
            labelsDone: {
              // State 0 tests whether an edge remains, state 1 fetches that edge's labels, and the
              // default state measures them and returns to state 0 for the next edge.
              switch (state) {
                case 0:
                  containsTarget = ec.valid();
                  state = 1;
                  continue;
                case 1:
                  if (containsTarget) {
                    outEdge = ec.current();
                    value = edgeLabels.get(outEdge);
                    state = 2;
                    continue;
                  }
                  break;
                default: {
                  EdgeLabel[] labels = (EdgeLabel[]) value;
                  if (!aborted) {
                    if (labels != null) {
                      int i = 0;
                      do {
                        if (i >= labels.length) {
                          break;
                        }
                        RectD labelBoundingBox = labels[i].getOrientedBox().getBoundingBox();
                        Node target = outEdge.target();
                        PointD targetOffset = computeOffset(graph, parent, shape, targetPortConstraintProvider, target);
                        // A label's offset starts from the target's computed offset. A group key
                        // also adds its stored offset; any other group node adds its key's
                        // computed and stored offsets. Example: target offset (5, 0), key offset
                        // (10, 2), stored offset (1, 1) gives (16, 3).
                        containsTarget = groupRoots.contains(target);
                        if (aborted) {
                          state = 1;
                          continue labelScan;
                        }
                        double offsetX;
                        double offsetY;
                        offsetDone: {
                          if (containsTarget) {
                            PointD src = this.getOffset(target);
                            offsetX = targetOffset.getX() + src.getX();
                            offsetY = targetOffset.getY() + src.getY();
                            if (!aborted) {
                              break offsetDone;
                            }
                          }
                          if (this.isGroupNode(target)) {
                            Node groupRoot = (Node) edgeSourceMap.get(target);
                            PointD groupOffset = computeOffset(graph, parent, shape, targetPortConstraintProvider, groupRoot);
                            PointD src = this.getOffset(groupRoot);
                            offsetX = targetOffset.getX() + groupOffset.getX() + src.getX();
                            offsetY = targetOffset.getY() + groupOffset.getY() + src.getY();
                            if (aborted) {
                              offsetX = targetOffset.getX();
                              offsetY = targetOffset.getY();
                            }
                          } else {
                            offsetX = targetOffset.getX();
                            offsetY = targetOffset.getY();
                          }
                        }
                        minX = Math.min(minX, labelBoundingBox.getX() + offsetX);
                        maxX = Math.max(maxX, labelBoundingBox.getX() + offsetX + labelBoundingBox.getWidth());
                        minY = Math.min(minY, labelBoundingBox.getY() + offsetY);
                        maxY = Math.max(maxY, labelBoundingBox.getY() + offsetY
                                + labelBoundingBox.getHeight());
                        i++;
                      } while (!aborted);
                    }
                    ec.next();
                    if (aborted) {
                      break;
                    }
                    state = 0;
                    continue;
                  }
                  break labelsDone;
                }
              }
              // Queued nodes that are not group keys are handed to helper.remove after measuring,
              // undoing the hide above for the members.
              if (!toRestore.isEmpty()) {
                restoreCursor = toRestore.cursor();
                do {
                  if (!restoreCursor.valid()) {
                    break;
                  }
                  Node ne = restoreCursor.current();
                  restoreFlag = groupRoots.contains(ne);
                  if (aborted) {
                    phase = 1;
                    break labelScan;
                  }
                  if (!restoreFlag) {
                    this.helper.remove(ne);
                  }
                  restoreCursor.next();
                } while (!aborted);
              }
            }
            // Then every member of root's own group except root is handed to helper.remove,
            // matching the hide of the subgraph at the start of this branch.
            restoreCursor = subgraph.cursor();
            phase = 0;
            break;
          }
          while (true) {
            if (phase != 0) {
              if (!restoreFlag) {
                break;
              }
              Node ne = restoreCursor.current();
              if (ne != root) {
                this.helper.remove(ne);
              }
              restoreCursor.next();
              if (aborted) {
                break;
              }
              phase = 0;
            } else {
              restoreFlag = restoreCursor.valid();
              phase = 1;
            }
          }
          break;
        }
      }
      break;
    }
    // The result is returned as x, y, width, height, spanning all measured nodes and labels.
    return new RectD(minX, minY, maxX - minX, maxY - minY);
  }

  private PointD computeOffset(final LayoutGraph graph, final Node parent, final GenericTreeLayouter.SubtreeShape shape,
                               final DataProvider targetPortConstraintProvider, final Node node) {
    // Positions come from ChildOrderHelper.offsetOf, which receives this layouter, so it can
    // consult the groups recorded here.
    return ChildOrderHelper.offsetOf(node, parent, graph, shape, targetPortConstraintProvider, this);
  }

  public PlacementStrategy wrapPlacer(final PlacementStrategy delegate) {
    boolean aborted = PlacerBase.ABORTED;
    PlacerBase.PortSide side;
    resolved: {
      // A PlacerBase delegate keeps its own side, and the tests that follow are skipped.
      if (delegate instanceof PlacerBase) {
        side = ((PlacerBase) delegate).getSide();
        if (!aborted) {
          break resolved;
        }
      }
      if (delegate instanceof SidePlacer) {
        rightSide: {
          topSide: {
            // SidePlacer sides map as follows: 1 to TOP, 2 to LEFT_OUTER, 3 to RIGHT, and any
            // other value to CENTER.
            switch (((SidePlacer) delegate).getSide()) {
              case 1:
                break topSide;
              case 2:
                break;
              case 3:
                break rightSide;
              default:
                side = PlacerBase.PortSide.CENTER;
                if (aborted) {
                  break;
                }
                break resolved;
            }
            side = PlacerBase.PortSide.LEFT_OUTER;
            if (!aborted) {
              break resolved;
            }
          }
          side = PlacerBase.PortSide.TOP;
          if (!aborted) {
            break resolved;
          }
        }
        side = PlacerBase.PortSide.RIGHT;
        if (!aborted) {
          break resolved;
        }
      }
      // A LeafPlacer that is not outer gets RIGHT and an outer one gets CENTER; any delegate of
      // another type also gets CENTER.
      if (delegate instanceof LeafPlacer) {
        if (!((LeafPlacer) delegate).isOuter()) {
          side = PlacerBase.PortSide.RIGHT;
          if (!aborted) {
            break resolved;
          }
        }
        side = PlacerBase.PortSide.CENTER;
        if (aborted) {
          side = PlacerBase.PortSide.CENTER;
        }
      } else {
        side = PlacerBase.PortSide.CENTER;
      }
    }
    // The chosen side only configures the wrapper; placement itself is still forwarded to the
    // delegate.
    return new WrappingNodePlacer(delegate, side);
  }

  public void reset(LayoutGraph graph) {
    // The helper is cleared first, before the dummy node is removed and the group maps are
    // emptied.
    helper.clear();
    // The dummy node is removed only if buildSubtrees created one; the field is then set to null,
    // so a second reset does nothing here.
    if (this.dummyNode != null) {
      graph.removeNode(this.dummyNode);
      this.dummyNode = null;
    }
    this.rootEdges.clear();
    this.groupNodes.clear();
    this.nodeShapes.clear();
    this.visited.clear();

    // The wrapped DUMMY_NODE_KEY provider is replaced by the one saved in buildSubtrees; without a
    // saved provider the registration is left untouched.
    if (this.savedProvider != null) {
      graph.addDataProvider(LayoutDataKeys.DUMMY_NODE_KEY, this.savedProvider);
    }
  }

  void placeChildren(final GenericTreeLayouter.SubtreeShape shape, final byte edgeRouter,
                     final double spacing, final LayoutContext context) {
    boolean aborted = PlacerBase.ABORTED;
    final Node current = shape.getNode();
    // current.firstInEdge() is dereferenced before the inDegree test below, so current must have
    // an in-edge when this method is called.
    final Node rootParent = this.computeParent(current.firstInEdge().source(), false);

    // The arrangement runs only for a node whose resolved parent is a group node and that is not a
    // group node itself.
    if (current.inDegree() > 0 && this.isGroupNode(rootParent) && !this.isGroupNode(current)) {
      // The list is looked up under the resolved parent, so that parent must be a group key for
      // the hide below to receive a list.
      final NodeList rootEdgeList = (NodeList) this.rootEdges.get(rootParent);
      this.helper.hide(rootEdgeList, true);

      SubtreeArranger arranger = new SubtreeArranger(current, (LayoutGraph) current.getGraph());
      // The last argument true is passed for this call, while createPointProvider passes false.
      arranger.arrange(shape, edgeRouter, spacing, context, true);

      NodeCursor rootEdges = rootEdgeList.cursor();
      do {
        if (!rootEdges.valid()) {
          return;
        }
        final Node node = rootEdges.current();
        // Members other than the key are handed to helper.remove after arranging, so the key stays
        // as the group's single representative.
        if (node != rootParent) {
          this.helper.remove(node);
        }
        rootEdges.next();
      } while (!aborted);
    }
  }

  public boolean isGroupNode(Node node) {
    return groupNodes.contains(node);
  }

  Edge findParentEdge(final Node nd) {
    boolean aborted = PlacerBase.ABORTED;
    // A node with no edges has no parent edge, and null is returned.
    if (nd.degree() < 1) {
      return null;
    }
    // With exactly one edge, firstInEdge is returned, which is null when that edge is an out-edge.
    if (nd.degree() < 2) {
      return nd.firstInEdge();
    }
    EdgeCursor inEdges = nd.inEdges();
    Edge current;
    while (inEdges.valid()) {
      current = inEdges.current();
      if (aborted) {
        return current;
      }
      // Among several in-edges, the first one whose source is a group key wins; if none qualifies,
      // the first in-edge is used.
      if (this.rootEdges.containsKey(current.source())) {
        return current;
      }
      inEdges.next();
      if (aborted) {
        break;
      }
    }
    current = nd.firstInEdge();
    return current;
  }


  /**
   * True when the resolved parent of root's first in-edge source is a group node. It is false for
   * a node without in-edges.
   */
  public boolean hasGroupChild(final Node root) {
    return root.inDegree() > 0 && this.groupNodes.contains(this.computeParent(root.firstInEdge().source(), false));
  }

  private Node computeParent(final Node node, final boolean forceSameLayer) {
    Node candidate = node;

    // Only nodes marked visited by buildSubtrees resolve to themselves. An unmarked node resolves
    // to the target of its first out-edge when forceSameLayer is set and it has edges, or
    // otherwise to the source of its first in-edge, or to itself when it has none. Example:
    // unmarked n with in-edge a→n and out-edge n→b resolves to a, or to b with forceSameLayer.
    if (!Boolean.TRUE.equals(this.visited.get(node))) {
      if (forceSameLayer) {
        candidate = (node.degree() > 0) ? node.firstOutEdge().target() : node;
        if (!PlacerBase.ABORTED) {
          return candidate;
        }
      }
      candidate = (node.inDegree() > 0) ? node.firstInEdge().source() : node;
    }
    return candidate;
  }

  public boolean isAdjacentToGroup(Node node){
    boolean aborted = PlacerBase.ABORTED;
    // The first in-edge source is tested first, and then every predecessor; the result is true if
    // any of them is a group node.
    if (node.inDegree() > 0 && isGroupNode(node.firstInEdge().source())) {
      return true;
    }
    NodeCursor pred = node.predecessors();
    boolean incomingGroup;
    while (pred.valid()) {
      incomingGroup = isGroupNode(pred.current());
      if (aborted) {
        return incomingGroup;
      }
      if (incomingGroup) {
        return true;
      }
      pred.next();
      if (aborted) {
        break;
      }
    }
    incomingGroup = false;
    return incomingGroup;
  }


  static class EdgeGroupKey {
    private NodeList sourceEdges;
    private NodeList targetEdges;
    private Object key;
    EdgeGroupKey(NodeCursor successors, NodeCursor predecessors, Object key){
      this.key = key;

      // Both neighbour lists are sorted by node index so that their order does not depend on the
      // order of the edges when two keys are compared.
      sourceEdges = new NodeList(successors);
      sourceEdges.sort(new Comparator() {
        public int compare(final Object obj1, final Object obj2) {
          return NumberComparator.compare(((Node) obj1).getIndex(), ((Node) obj2).getIndex());
        }
      });
      targetEdges = new NodeList(predecessors);
      targetEdges.sort(new Comparator() {
        public int compare(final Object obj1, final Object obj2) {
          return NumberComparator.compare(((Node) obj1).getIndex(), ((Node) obj2).getIndex());
        }
      });
    }

    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) return false;

      EdgeGroupKey that = (EdgeGroupKey) obj;

      // A null group value matches only another null value; otherwise key.equals decides, and the
      // neighbour lists must also be equal.
      if (key != null ? !key.equals(that.key) : that.key != null) return false;
      if (!sourceEdges.equals(that.sourceEdges)) return false;
      if (!targetEdges.equals(that.targetEdges)) return false;

      return true;
    }

    public int hashCode() {
      // The hash combines the same three parts that equals compares, in the usual multiply-by-31
      // way, so equal keys hash alike.
      int result = sourceEdges.hashCode();
      result = 31 * result + targetEdges.hashCode();
      result = 31 * result + (key != null ? key.hashCode() : 0);
      return result;
    }
  }

  class WrappingNodePlacer extends PlacerBase {
    private final PlacementStrategy wrapped;

    public WrappingNodePlacer(final PlacementStrategy wrapped, final PlacerBase.PortSide side) {
      // The side passed in is the one resolved by wrapPlacer; the ChildSubtreeLayout built below
      // reads it through portSide.
      super(side);
      this.wrapped = wrapped;
    }

    public void place(final Node root, final NodeIdIndex nodeIdProvider) {
      // Placement is forwarded unchanged to the wrapped strategy.
      this.wrapped.place(root, nodeIdProvider);
    }

    /**
     * This override throws UnsupportedOperationException, because child connectors come from the
     * wrapped strategy.
     */
    protected byte childConnector(Node rootNode) {
      throw new UnsupportedOperationException("This method should not be reached " +
          "since the wrapped NodePlacer determines the child connector.");
    }


    public GenericTreeLayouter.SubtreeShape createNodeShape(final DataProvider nodeShapeProvider, DataProvider placers, final LayoutGraph graph, final Node root, final byte edgeRouter) {
      final ObjectDataProvider nodeShapes = new ObjectDataProvider() {
        public Object get(final Object o) {
          // Shapes stored for group keys in nodeShapes take precedence; every other node falls
          // back to the provider handed in.
          return SubtreeLayouter.this.nodeShapes.containsKey(o) ? SubtreeLayouter.this.nodeShapes.get(o) : nodeShapeProvider.get((Node) o);
        }
      };
      final GenericTreeLayouter.SubtreeShape shape = this.wrapped.createNodeShape(nodeShapes, placers, graph, root, edgeRouter);
      return shape;
    }

    protected SubtreeBox placeSubtree(Node rootNode, byte edgeRouter) {
      throw new UnsupportedOperationException("This method should not be reached " +
          "since the wrapped NodePlacer places the subtree.");
    }

    public LayoutStep createSubtreeLayout(final GenericTreeLayouter layouter, final LayoutGraph graph, final Node root) {
      // The wrapped strategy's own subtree layout is nested inside a ChildSubtreeLayout, which
      // runs the group handling before and after it.
      return new WrappingNodePlacer.ChildSubtreeLayout(this.wrapped.createSubtreeLayout(layouter, graph, root), layouter, graph, root, this.portSide);
    }

    final SubtreeLayouter outerLayouter() {
      return SubtreeLayouter.this;
    }

    private class ChildSubtreeLayout implements LayoutStep {
      /**
       * These values match what edgeKind returns: 0 for CENTER and CENTER_OUTER, 2 for LEFT and
       * LEFT_OUTER, 3 for RIGHT and RIGHT_OUTER, and 1 for every other side.
       */
      private static final int ORIENTATION_0 = 0;
      private static final int ORIENTATION_2 = 2;
      private static final int ORIENTATION_1 = 1;
      private static final int ORIENTATION_3 = 3;
      private final LayoutGraph graph;
      private final Node root;
      private final LayoutStep childLayout;
      private final GenericTreeLayouter settings;
      private final PlacerBase.PortSide sideStyle;
      private final SubtreeInfo subtreeInfo;
      private final DataProvider sourceConstraints;
      private final DataProvider targetConstraints;
      /**
       * Shift of the group block, set in layout and added to the root's location and node labels
       * in applyLayout.
       */
      private PointD rootOffset;
      /**
       * Half of the box size from layout; applyLayout uses it to place the two points p1 and p2 on
       * either side of the root's centre.
       */
      private double halfSpacing;
      /**
       * Port points recorded in recordPorts when the root is a group node; routeEdges writes them
       * back to the root's edges.
       */
      private PointD parentOffset;
      private PointD childOffset;
      /**
       * Assignment map given to layout; applyLayout writes the saved assignments back into it.
       */
      private NodeIdIndex portMap;
      /**
       * Assignments replaced by FixedPortAssignment in portAssignmentFor, kept here so applyLayout
       * can restore them.
       */
      private EdgeMap savedPortAssignments;
      /**
       * Relative source point captured in collectEdgePaths when an in-edge's source is unmarked;
       * routeEdges copies it onto in-edges.
       */
      private PointD sourceOffset;

      public ChildSubtreeLayout(final LayoutStep childLayout, final GenericTreeLayouter mtls, final LayoutGraph graph, final Node parent, final PlacerBase.PortSide side) {
        this.graph = graph;
        this.root = parent;
        this.childLayout = childLayout;
        this.settings = mtls;
        this.sideStyle = side;
        // The SubtreeInfo is taken from the root, so its spacing, style and margins are fixed for
        // this layout run.
        this.subtreeInfo = SubtreeLayouter.getSubtreeInfo(parent);

        // The original constraint providers are kept so applyLayout can register them again after
        // layout swaps in overriding ones.
        this.targetConstraints = graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
        this.sourceConstraints = graph.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
      }

      public void layout(NodeIdIndex nodePlacer, NodeIdIndex portAssignments, NodeIdIndex nodeIdProvider) {
        boolean aborted = PlacerBase.ABORTED;
        this.portMap = portAssignments;
        // A new map is created on every layout call, so assignments saved by an earlier run are
        // not written back again.
        this.savedPortAssignments = DataProviderFactory.createEdgeMap();
        hierarchy: {
          Node parentCandidate;
          parentFound: {
            // Port constraints are rewritten only for a group key, and only when at least one of
            // the two providers exists.
            if (SubtreeLayouter.this.rootEdges.containsKey(this.root)
                && ((this.sourceConstraints != null) || (this.targetConstraints != null))) {
              final HashMap anySideSourcePortConstraints = new HashMap();
              final HashMap anySideTargetPortConstraints = new HashMap();

              final NodeList nl = (NodeList) SubtreeLayouter.this.rootEdges.get(this.root);
              // The members go to helper.hide while the edges of each member are scanned for
              // constraints.
              SubtreeLayouter.this.helper.hide(nl, true);
              targetDone: {
                NodeCursor nc;
                EdgeCursor nodeEdges = null;
                EdgeCursor ec = null;
                Edge edge = null;
                PortConstraint constraint = null;
                PortConstraint current = null;
                int state;
                sourceDone: {
                  if (this.sourceConstraints != null) {
                    nc = nl.cursor();
                    while (nc.valid()) {
                      nodeEdges = nc.current().outEdges();
                      if (aborted) {
                        state = 1;
                        break sourceDone;
                      }
                      ec = nodeEdges;
                      while (ec.valid()) {
                        edge = ec.current();
                        // Each constrained out-edge of a member gets a replacement constraint with
                        // side value 0 and the original offset. The wrapper registered below
                        // returns the replacement and falls back to the original provider for all
                        // other edges.
                        constraint = (PortConstraint) this.sourceConstraints.get(edge);
                        current = constraint;
                        if (aborted) {
                          state = 2;
                          break sourceDone;
                        }
                        if (current != null) {
                          anySideSourcePortConstraints.put(edge, PortConstraint.create((byte) 0, constraint.getOffset()));
                        }
                        ec.next();
                        if (aborted) {
                          break;
                        }
                      }
                      nc.next();
                      if (aborted) {
                        break;
                      }
                    }
                    this.graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, new ObjectDataProvider() {
                      public Object get(final Object o) {
                        return anySideSourcePortConstraints.containsKey(o) ? anySideSourcePortConstraints.get(o) :
                            ChildSubtreeLayout.this.sourceConstraints.get(o);
                      }
                    });
                  }
                  if (this.targetConstraints == null) {
                    break targetDone;
                  }
                  nc = nl.cursor();
                  state = 0;
                }
                scan:
                while (true) {
                  advance: {
                    nextNode: {
                      // The same scan for target constraints is done as a state machine over the
                      // in-edges of each member: state 0 moves to the next member, state 1 starts
                      // its in-edges, and the default state stores the replacement for the edge
                      // read last.
                      switch (state) {
                        case 0:
                          if (nc.valid()) {
                            parentCandidate = nc.current();
                            if (!aborted) {
                              nodeEdges = parentCandidate.inEdges();
                              state = 1;
                              continue;
                            }
                            break parentFound;
                          }
                          break scan;
                        case 1:
                          ec = nodeEdges;
                          break;
                        default:
                          if (current != null) {
                            anySideTargetPortConstraints.put(edge, PortConstraint.create((byte) 0, constraint.getOffset()));
                          }
                          ec.next();
                          if (aborted) {
                            break nextNode;
                          }
                          break;
                      }
                      if (ec.valid()) {
                        edge = ec.current();
                        constraint = (PortConstraint) this.targetConstraints.get(edge);
                        if (!aborted) {
                          current = constraint;
                          state = 2;
                          continue;
                        }
                        break advance;
                      }
                    }
                    nc.next();
                  }
                  if (aborted) {
                    break;
                  }
                  state = 0;
                }
                // Like the source side, target lookups see the side-0 replacement for members'
                // in-edges and the original constraint otherwise.
                this.graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, new ObjectDataProvider() {
                  public Object get(final Object o) {
                    return anySideTargetPortConstraints.containsKey(o) ? anySideTargetPortConstraints.get(o) :
                        ChildSubtreeLayout.this.targetConstraints.get(o);
                  }
                });
              }
              // After the scan, the members are restored and the key alone is handed to
              // helper.hideNode; this restore-then-hideNode pair recurs after each temporary hide
              // in this class.
              SubtreeLayouter.this.helper.restore(nl);
              SubtreeLayouter.this.helper.hideNode(this.root, true);
            }

            // Ports are assigned to the root and its children for every root, group key or not,
            // before any group placement.
            this.recordPorts(portAssignments, this.root);

            // Roots that are not group keys skip the group handling and go straight to the nested
            // child layout.
            if (!SubtreeLayouter.this.rootEdges.containsKey(this.root)) {
              break hierarchy;
            }
            // The root's first in-edge source is the parent whose children are placed around the
            // group.
            parentCandidate = this.root.firstInEdge().source();
          }
          final Node rootParent = parentCandidate;
          // Shapes for the first placement pass carry a downward line at each node's first
          // out-edge source point.
          final ObjectDataProvider nodeShapeProvider = this.createPointProvider(rootParent, true);
          NodeList parentChilds = new NodeList();
          // The parent's other children are gathered and restored for the duration of the
          // placement, then handed back to helper.hide at the end.
          NodeCursor nc = rootParent.successors();
          childScan:
          while (true) {
            Object entry;
            if (nc.valid()) {
              Node ref = nc.current();
              entry = ref;
              if (!aborted) {
                if (entry != this.root) {
                  parentChilds.add(ref);
                }
                nc.next();
                if (!aborted) {
                  continue;
                }
                SubtreeLayouter.this.helper.restore(parentChilds);
                entry = SubtreeLayouter.this.rootEdges.get(this.root);
              }
            } else {
              SubtreeLayouter.this.helper.restore(parentChilds);
              entry = SubtreeLayouter.this.rootEdges.get(this.root);
            }
            final NodeList subgraph = (NodeList) entry;
            // The root's group members are hidden while the parent is placed.
            SubtreeLayouter.this.helper.hide(subgraph, true);

            final Node parentRootParent = SubtreeLayouter.this.computeParent(rootParent, false);
            NodeList adjacentGroupNodes = (NodeList) SubtreeLayouter.this.rootEdges.get(parentRootParent);
            // The neighbouring group around the parent is included only when its list is
            // non-empty, edge labeling is enabled, and the parent's resolved node is itself a
            // group node.
            boolean globalGroupLayout = adjacentGroupNodes != null && !adjacentGroupNodes.isEmpty() && this.settings.isEdgeLabelingEnabled() &&
                                          SubtreeLayouter.this.isGroupNode(parentRootParent);
            if (globalGroupLayout) {
              SubtreeLayouter.this.helper.hide(adjacentGroupNodes, true);
            }
            EdgeCursor outs = this.root.outEdges();
            while (outs.valid()) {
              // Each out-edge of the root gets a zero relative source point, transformed for the
              // side's alignment, before placement.
              this.setRelSourcePoint(outs.current(), PointD.ZERO);
              outs.next();
              if (aborted) {
                break childScan;
              }
              if (aborted) {
                break;
              }
            }

            // When the settings supply a comparator for the parent, its children are sorted before
            // the placer runs.
            final Comparator nodeComp = this.settings.getChildComparator(rootParent);
            if (nodeComp != null) {
              rootParent.sortChildren(nodeComp);
            }

            final PlacementStrategy placer = this.createPlacer(this.sideStyle, rootParent);

            // The parent's location is saved because placement may move it; it is set back once
            // placement is done.
            final PointD origOffset = this.graph.getLocation(rootParent);
            EdgeList copiedChildTemporaryEdges = new EdgeList();
            shapeCreated: {
              // For a parent without a visited mark, temporary edges from the parent to each
              // member other than the root are added, so that the members take part in the
              // placement; they are removed right after.
              if (!Boolean.TRUE.equals(SubtreeLayouter.this.visited.get(rootParent))) {
                NodeCursor members = subgraph.cursor();
                do {
                  if (!members.valid()) {
                    break;
                  }
                  Node newChild = members.current();
                  if (aborted) {
                    break shapeCreated;
                  }
                  if (newChild != this.root) {
                    copiedChildTemporaryEdges.add(this.graph.createEdge(rootParent, newChild));
                  }
                  members.next();
                } while (!aborted);
              }
              // The returned shape is not kept; the call is made for its effect on node positions.
              placer.createNodeShape(nodeShapeProvider, nodeShapeProvider, this.graph, rootParent, (byte) 0);
            }
            locationRestored: {
              if (!copiedChildTemporaryEdges.isEmpty()) {
                EdgeCursor tmpEdges = copiedChildTemporaryEdges.cursor();
                do {
                  if (!tmpEdges.valid()) {
                    break;
                  }
                  Edge tmpChildEdge = tmpEdges.current();
                  this.graph.removeEdge(tmpChildEdge);
                  tmpEdges.next();
                  if (aborted) {
                    break locationRestored;
                  }
                } while (!aborted);
              }
              this.graph.setLocation(rootParent, origOffset);
            }
            // The second provider omits the out-edge line, and the root's shape from it seeds the
            // group box.
            final DataProvider shapes = this.createPointProvider(rootParent, false);
            SubtreeBox box = new SubtreeBox(this.sideStyle, (GenericTreeLayouter.SubtreeShape) shapes.get(this.root));

            double minLeft = Double.MAX_VALUE;
            double maxLeft = -Double.MAX_VALUE;
            double minRight = Double.MAX_VALUE;
            double maxRight = -Double.MAX_VALUE;

            NodeCursor members = subgraph.cursor();
            while (true) {
              if (members.valid()) {
                Node next = members.current();
                SubtreeBox childBox = new SubtreeBox(this.sideStyle, (GenericTreeLayouter.SubtreeShape) shapes.get(next));
                box.addChild(childBox);

                // Each member's shape becomes a child box, and its bounds are merged into the
                // group shape's bounds.
                final Rectangle2D box2D = childBox.getBounds();
                box.getShape().getBounds().include(
                        box2D.getMinX(), box2D.getMaxX(),
                        box2D.getMinY(), box2D.getMaxY());

                // The x values of the members' incoming target points and outgoing source points,
                // transformed for the side, give the spans used by arrangeChildren.
                final double leftOffset = this.absTargetPoint(next.firstInEdge()).getX();
                minLeft = Math.min(minLeft, leftOffset);
                maxLeft = Math.max(maxLeft, leftOffset);
                if (aborted) {
                  break;
                }
                EdgeCursor ec = next.outEdges();
                while (true) {
                  if (ec.valid()) {
                    double rightOffset = this.absSourcePoint(ec.current()).getX();
                    minRight = Math.min(minRight, rightOffset);
                    maxRight = Math.max(maxRight, rightOffset);
                    ec.next();
                    if (aborted) {
                      break;
                    }
                    if (!aborted) {
                      continue;
                    }
                  }
                  // Non-root members are stored relative to the root's location; computeBounds
                  // reads them this way, and applyLayout adds the root's location back.
                  if (next != this.root) {
                    this.graph.setLocation(next, this.graph.getX(next) - this.graph.getX(this.root),
                                           this.graph.getY(next) - this.graph.getY(this.root));
                  }
                  members.next();
                  break;
                }
                if (!aborted) {
                  continue;
                }
              }
              this.arrangeChildren(box, minLeft, maxLeft, minRight, maxRight);
              break;
            }

            Rectangle2D boundingBox = box.getBounds();
            // sx and sy are how far the bounds' centre lies from the box centre. Example: bounds
            // centre x 50 and box centre x 40 give sx 10.
            double sx = boundingBox.getCenterX() - box.getBox().getCenterX();
            double sy = boundingBox.getCenterY() - box.getCenterY();

            box.getBorderLine(0).shiftX(sx);
            box.getBorderLine(2).shiftX(sx);
            box.getBorderLine(1).shiftY(sx);
            box.getBorderLine(3).shiftY(sx);
            box.getBorderLine(0).shiftY(sy);
            box.getBorderLine(2).shiftY(sy);
            box.getBorderLine(1).shiftX(sy);
            box.getBorderLine(3).shiftX(sy);
            box.getBox().translate(sx, sy);
            box.getShape().translate(sx, sy);

            box.setCenter(box.getBox().getCenterX(), box.getTop());
            box.prepare();
            box.finish();
            // The finished shape is stored under the root so that
            // WrappingNodePlacer.createNodeShape returns it for this key.
            SubtreeLayouter.this.nodeShapes.put(this.root, box.toShape());

            GenericTreeLayouter.SubtreeShape.Box boundingShape = box.getBox();
            box.getShape().setRectangleBorder(boundingShape.getMinX(),
                                              boundingShape.getMinY(),
                                              boundingShape.getWidth(),
                                              boundingShape.getHeight());

            // The centre shift is transformed for the side's alignment and kept both here and in
            // offsets, where getOffset finds it.
            this.rootOffset = PlacerBase.transform(this.sideStyle.getAlignment(), new PointD(sx, sy));
            SubtreeLayouter.this.offsets.put(this.root, rootOffset);
            this.halfSpacing = box.getSize() * .5;

            // The members are restored and the root alone is handed to helper.hideNode, following
            // the same pattern as for the port constraints.
            SubtreeLayouter.this.helper.restore(subgraph);
            SubtreeLayouter.this.helper.hideNode(this.root, true);

            if (globalGroupLayout) {
              SubtreeLayouter.this.helper.restore(adjacentGroupNodes);
              SubtreeLayouter.this.helper.hideNode(parentRootParent, true);
            }

            // The parent's other children go back to helper.hide, undoing the restore made before
            // placement.
            SubtreeLayouter.this.helper.hide(parentChilds, true);
            break;
          }
        }

        // The nested layout always runs last, whether or not group handling took place.
        if (this.childLayout != null) {
          this.childLayout.layout(nodePlacer, portAssignments, nodeIdProvider);
        }
      }


      /**
       * Makes a shape for each node on demand. When edge labeling is on, every node but root has
       * its subtree arranged first. addOutEdgeLine extends the shape 1000 downward from the bottom of
       * the node, at the x of the first out-edge's source point.
       */
      private ObjectDataProvider createPointProvider(final Node root, final boolean addOutEdgeLine) {
        return new ObjectDataProvider() {
          public Object get(final Object dataHolder) {
            final Node nd = (Node) dataHolder;
            final GenericTreeLayouter.SubtreeShape shape = ChildSubtreeLayout.this.settings.createNodeShape(nd);
            if (ChildSubtreeLayout.this.settings.isEdgeLabelingEnabled() && nd != root) {
              SubtreeArranger arranger = new SubtreeArranger(nd, ChildSubtreeLayout.this.graph);
              // Edge labeling makes every node other than root arrange its own subtree into the
              // shape first, with the edge kind of this side and a spacing of 2.0.
              arranger.arrange(shape, (byte) ChildSubtreeLayout.this.edgeKind(ChildSubtreeLayout.this.sideStyle), 2.0, ChildSubtreeLayout.this.settings.getEdgeRouter(), false);
            }
            if (addOutEdgeLine) {
              // With addOutEdgeLine set, the node must have an out-edge, since its source point
              // fixes the x of the added line.
              final PointD abs = ChildSubtreeLayout.this.graph.getSourcePointAbs(nd.firstOutEdge());
              shape.addBendSegment(abs.getX(), shape.getNodeBounds().getMaxY(), abs.getX(), shape.getNodeBounds().getMaxY() + 1000.0);
            }
            return shape;
          }
        };
      }


      private void recordPorts(NodeIdIndex assignmentProvider, final Node root) {
        boolean aborted = PlacerBase.ABORTED;
        // Children are sorted before ports are assigned, so the assignment sees the final child
        // order.
        this.sortPorts(root);
        this.portAssignmentFor(assignmentProvider, root).assign(this.graph, root);

        NodeCursor nc = root.children();
        while (nc.valid()) {
          final Node node = nc.current();
          this.sortPorts(node);
          this.portAssignmentFor(assignmentProvider, node).assign(this.graph, node);
          nc.next();
          if (aborted) {
            return;
          }
          if (aborted) {
            break;
          }
        }
        // For a group node root, its first in-edge target point and first out-edge source point
        // are recorded, transformed for the side, for routeEdges to restore after placement.
        if (SubtreeLayouter.this.isGroupNode(root)) {
          this.parentOffset = this.relTargetPoint(root.firstInEdge());
          this.childOffset = this.relSourcePoint(root.firstOutEdge());
        }
      }

      private void sortPorts(final Node rootParent) {
        // Nodes without in-edges keep their child order.
        if (rootParent.inDegree() > 0) {
          final Comparator nodeComp = this.settings.getChildComparator(rootParent);
          if (nodeComp != null) {
            rootParent.sortChildren(nodeComp);
          }
        }
      }

      private PortAssignment portAssignmentFor(final NodeIdIndex portAssignmentDataProvider, final Node node) {
        PortAssignment portAssignment;
        // The assignment stored for the node is used when present; otherwise the default placer
        // from the settings serves.
        if (portAssignmentDataProvider != null && portAssignmentDataProvider.get(node) != null) {
          portAssignment = (PortAssignment) portAssignmentDataProvider.get(node);
          if (PlacerBase.ABORTED) {
            portAssignment = this.settings.getDefaultPlacer();
          }
        } else {
          portAssignment = this.settings.getDefaultPlacer();
        }
        // Group nodes get a wrapper that assigns ports to every member and then gives parallel
        // edges a shared port.
        if (SubtreeLayouter.this.isGroupNode(node)) {
          final PortAssignment groupAssignment = portAssignment;
          return new PortAssignment() {
            public void assign(LayoutGraph graph, final Node node) {
              boolean aborted = PlacerBase.ABORTED;
              // Unless the chosen assignment is a FixedPortAssignment of kind 1, a
              // FixedPortAssignment of kind 0 is applied instead. The previous map entry is saved
              // and replaced, and applyLayout writes it back.
              if (!(groupAssignment instanceof FixedPortAssignment) || ((FixedPortAssignment) groupAssignment).getKind() != 1) {
                new FixedPortAssignment((byte) 0).assign(graph, node);
                if (portAssignmentDataProvider != null) {
                  ChildSubtreeLayout.this.savedPortAssignments.set(node, portAssignmentDataProvider.get(node));
                  portAssignmentDataProvider.set(node, new FixedPortAssignment((byte) 0));
                  if (aborted) {
                    groupAssignment.assign(graph, node);
                  }
                }
              } else {
                groupAssignment.assign(graph, node);
              }

              // The node's member list is looked up under the node itself, so the node is expected
              // to be a group key here.
              final NodeList nl = (NodeList) SubtreeLayouter.this.rootEdges.get(node);
              SubtreeLayouter.this.helper.hide(nl, true);

              NodeList adjacentGroupEdges = new NodeList();
              // A neighbouring group above, found through the first in-edge source, is hidden as
              // well while ports are set.
              final Node incomingGroupNode = SubtreeLayouter.this.computeParent(node.firstInEdge().source(), false);

              if (SubtreeLayouter.this.rootEdges.containsKey(incomingGroupNode)) {
                adjacentGroupEdges.addAll((NodeList) SubtreeLayouter.this.rootEdges.get(incomingGroupNode));
                SubtreeLayouter.this.helper.hide(adjacentGroupEdges, true);
              }

              NodeList targetNodes = new NodeList();
              NodeList outerOutEdgeTargets = new NodeList();

              EdgeCursor outEdges = node.outEdges();
              boolean containsOuter;
              while (true) {
                if (outEdges.valid()) {
                  final Edge edge = outEdges.current();
                  // Targets are resolved with forceSameLayer; each one that is a group key adds
                  // its members to targetNodes, which are hidden together.
                  final Node target = SubtreeLayouter.this.computeParent(edge.target(), true);
                  outerOutEdgeTargets.add(target);
                  containsOuter = SubtreeLayouter.this.rootEdges.containsKey(target);
                  if (aborted) {
                    break;
                  }
                  if (containsOuter) {
                    targetNodes.addAll((NodeList) SubtreeLayouter.this.rootEdges.get(target));
                  }
                  outEdges.next();
                  if (!aborted) {
                    continue;
                  }
                }
                containsOuter = targetNodes.isEmpty();
                break;
              }
              if (!containsOuter) {
                SubtreeLayouter.this.helper.hide(targetNodes, true);
              }

              NodeCursor nc = nl.cursor();
              while (true) {
                if (nc.valid()) {
                  Node ne = nc.current();
                  // For each member, the target point of its first in-edge is copied to all its
                  // in-edges, and the source point of its first out-edge to all its out-edges, so
                  // edges merged into a member share one port.
                  groupAssignment.assign(graph, ne);
                  PointD incomingEdgeOfNc = graph.getTargetPointRel(ne.firstInEdge());
                  PointD outgoingEdgeOfBaseInternalNode = graph.getSourcePointRel(ne.firstOutEdge());
                  if (aborted) {
                    break;
                  }
                  EdgeCursor ec = ne.inEdges();
                  while (true) {
                    if (ec.valid()) {
                      graph.setTargetPointRel(ec.current(), incomingEdgeOfNc);
                      ec.next();
                      if (aborted) {
                        break;
                      }
                      if (!aborted) {
                        continue;
                      }
                    }
                    ec = ne.outEdges();
                    break;
                  }
                  while (true) {
                    if (ec.valid()) {
                      graph.setSourcePointRel(ec.current(), outgoingEdgeOfBaseInternalNode);
                      ec.next();
                      if (aborted) {
                        break;
                      }
                      if (!aborted) {
                        continue;
                      }
                    }
                    nc.next();
                    break;
                  }
                  if (!aborted) {
                    continue;
                  }
                }
                // The neighbouring group is restored and its key re-hidden after the member loop.
                if (!adjacentGroupEdges.isEmpty()) {
                  SubtreeLayouter.this.helper.restore(adjacentGroupEdges);
                  SubtreeLayouter.this.helper.hideNode(incomingGroupNode, true);
                }
                break;
              }

              // Target groups are restored, and then all resolved out-edge targets are handed to
              // helper.hide, not only the group keys.
              if (!targetNodes.isEmpty()) {
                SubtreeLayouter.this.helper.restore(targetNodes);
                SubtreeLayouter.this.helper.hide(outerOutEdgeTargets, true);
              }
              SubtreeLayouter.this.helper.restore(nl);
              SubtreeLayouter.this.helper.hideNode(node, true);
            }
          };
        }
        // Nodes outside any group still get their incoming and outgoing edges aligned with
        // neighbouring groups after the ordinary assignment.
        final PortAssignment plainAssignment = portAssignment;
        return new PortAssignment() {
          public void assign(LayoutGraph graph, final Node node) {
            boolean aborted = PlacerBase.ABORTED;
            plainAssignment.assign(graph, node);
            // When the resolved source of the first in-edge is a group key, that edge's target
            // point is copied to every in-edge of the node while the group is hidden.
            if (node.inDegree() > 0) {
              final Node incomingGroupNode = SubtreeLayouter.this.computeParent(node.firstInEdge().source(), false);
              if (SubtreeLayouter.this.rootEdges.containsKey(incomingGroupNode)) {
                final NodeList groupMembers = (NodeList) SubtreeLayouter.this.rootEdges.get(incomingGroupNode);
                SubtreeLayouter.this.helper.hide(groupMembers, true);
                final PointD point = graph.getTargetPointRel(node.firstInEdge());
                EdgeCursor inEdges = node.inEdges();
                while (true) {
                  if (inEdges.valid()) {
                    graph.setTargetPointRel(inEdges.current(), point);
                    inEdges.next();
                    if (aborted) {
                      break;
                    }
                    if (!aborted) {
                      continue;
                    }
                  }
                  SubtreeLayouter.this.helper.restore(groupMembers);
                  break;
                }
                SubtreeLayouter.this.helper.hideNode(incomingGroupNode, true);
              }
            }
            // The out-edges are copied into a list first, since the loop hides and restores group
            // members while walking.
            EdgeCursor outEdges = new EdgeList(node.outEdges()).cursor();
            while (outEdges.valid()) {
              final Edge edge = outEdges.current();
              // For each out-edge into a group key, the edge's source point is copied to the first
              // in-edge of every other member, so all member edges leave the node at the same
              // point.
              Node tmp = SubtreeLayouter.this.computeParent(edge.target(), true);
              groups:
              while (true) {
                final Node groupRoot = tmp;
                if (!SubtreeLayouter.this.rootEdges.containsKey(groupRoot)) {
                  break;
                }
                NodeList tmpNl = (NodeList) SubtreeLayouter.this.rootEdges.get(groupRoot);
                SubtreeLayouter.this.helper.hide(tmpNl, true);
                final PointD point2 = graph.getSourcePointRel(edge);
                NodeCursor nc = tmpNl.cursor();
                while (nc.valid()) {
                  final Node node2 = nc.current();
                  tmp = node2;
                  if (aborted) {
                    continue groups;
                  }
                  if (tmp != groupRoot) {
                    graph.setSourcePointRel(node2.firstInEdge(), point2);
                  }
                  nc.next();
                  if (aborted) {
                    break;
                  }
                }
                SubtreeLayouter.this.helper.restore(tmpNl);
                SubtreeLayouter.this.helper.hideNode(groupRoot, true);
                break;
              }
              outEdges.next();
              if (aborted) {
                return;
              }
            }
          }
        };
      }


      private void arrangeChildren(final SubtreeBox rootBox, final double minLeft, final double maxLeft,
                                   final double minRight, final double maxRight) {
        boolean stopSignal = PlacerBase.ABORTED;
        // Both horizontal guide lines sit one spacing outside the root box. Example: top 100 with
        // spacing 10 places the line at 90, and style 0 adds a peak at 80.
        final double sp = this.subtreeInfo.getSpacing();
        final double top = rootBox.getTop() - sp;
        final double bottom = rootBox.getBottom() + sp;

        final double cx = rootBox.getCenterX();
        final double cy = rootBox.getCenterY();

        // The top outline runs up from the centre line at minLeft, across to maxLeft, and back
        // down; the bottom outline does the same with minRight and maxRight.
        rootBox.addSegment(minLeft, cy, minLeft, top);
        // Style 0 draws the crossing as two slanted segments meeting one further spacing out above
        // the centre x; any other style draws a straight line.
        if (this.subtreeInfo.getStyle() == 0) {
          rootBox.addSegment(minLeft, top, cx, top - sp);
          rootBox.addSegment(cx, top - sp, maxLeft, top);
          if (stopSignal) rootBox.addSegment(minLeft, top, maxLeft, top);
        } else {
          rootBox.addSegment(minLeft, top, maxLeft, top);
        }
        rootBox.addSegment(maxLeft, top, maxLeft, cy);

        rootBox.addSegment(minRight, cy, minRight, bottom);
        if (this.subtreeInfo.getStyle() == 0) {
          rootBox.addSegment(minRight, bottom, cx, bottom + sp);
          rootBox.addSegment(cx, bottom + sp, maxRight, bottom);
          if (stopSignal) rootBox.addSegment(minRight, bottom, maxRight, bottom);
        } else {
          rootBox.addSegment(minRight, bottom, maxRight, bottom);
        }
        rootBox.addSegment(maxRight, bottom, maxRight, cy);
        // The box is finished after both outlines are added.
        rootBox.finish();
      }


      private PointD absSourcePoint(final Edge parentEdge) {
        // These four getters read a point from the graph and transform it for the placer's side,
        // so x comparisons in layout share one orientation.
        return PlacerBase.transform(WrappingNodePlacer.this.getSide(), this.graph.getSourcePointAbs(parentEdge));
      }


      private PointD absTargetPoint(final Edge parentEdge) {
        return PlacerBase.transform(WrappingNodePlacer.this.getSide(), this.graph.getTargetPointAbs(parentEdge));
      }

      private PointD relSourcePoint(final Edge rootHeadEdge) {
        return PlacerBase.transform(WrappingNodePlacer.this.getSide(), this.graph.getSourcePointRel(rootHeadEdge));
      }

      private PointD relTargetPoint(final Edge rootHeadEdge) {
        return PlacerBase.transform(WrappingNodePlacer.this.getSide(), this.graph.getTargetPointRel(rootHeadEdge));
      }

      private void setRelSourcePoint(final Edge edge, final PointD point) {
        // The setters transform by the side's alignment rather than the side itself before writing
        // the point.
        this.graph.setSourcePointRel(edge, PlacerBase.transform(WrappingNodePlacer.this.getSide().getAlignment(), point));
      }

      private void setRelTargetPoint(final Edge edge, final PointD point) {
        this.graph.setTargetPointRel(edge, PlacerBase.transform(WrappingNodePlacer.this.getSide().getAlignment(), point));
      }

      public PlacementStrategy createPlacer(final PlacerBase.PortSide side, final Node parent) {
        // The placer always centres children, and takes its left and right margins from the
        // parent's SubtreeInfo.
        final ChildPlacer placer = new ChildPlacer(side,
                                                   PlacerBase.Alignment.CENTER);
        final SubtreeInfo info = SubtreeLayouter.getSubtreeInfo(parent);
        placer.setLeftMargin(info.getLeftMargin());
        placer.setRightMargin(info.getRightMargin());
        return placer;
      }


      public void applyLayout() {
        boolean aborted = PlacerBase.ABORTED;
        if (this.childLayout != null) {
          // The nested layout applies first, so the group moves below act on its results.
          this.childLayout.applyLayout();
        }
        relocated: {
          // Only a group key has its members moved back and its edges rebent.
          if (SubtreeLayouter.this.rootEdges.containsKey(this.root)) {
            // The helper's current nodes are copied, the helper is cleared for the duration of the
            // move, and they are restored at the end.
            final NodeList nodesToRestore = new NodeList(SubtreeLayouter.this.helper.nodes());
            SubtreeLayouter.this.helper.clear();

            final double x = this.graph.getCenterX(this.root);
            final double y = this.graph.getCenterY(this.root);
            PointD p1;
            PointD p2;
            oriented: {
              rightSide: {
                topSide: {
                  // The two points lie halfSpacing from the root centre: kind 0 gives (x, y-h)
                  // then (x, y+h), kind 2 gives (x, y+h) then (x, y-h), kind 1 gives (x+h, y) then
                  // (x-h, y), and kind 3 gives (x-h, y) then (x+h, y). Example: centre (100, 50),
                  // h 5, kind 0 gives (100, 45) and (100, 55).
                  switch (this.edgeKind(this.sideStyle)) {
                    case ORIENTATION_1:
                      break topSide;
                    case ORIENTATION_2:
                      break;
                    case ORIENTATION_3:
                      break rightSide;
                    default:
                      p1 = new PointD(x, y - halfSpacing);
                      p2 = new PointD(x, y + halfSpacing);
                      if (aborted) {
                        break;
                      }
                      break oriented;
                  }
                  p1 = new PointD(x, y + halfSpacing);
                  p2 = new PointD(x, y - halfSpacing);
                  if (!aborted) {
                    break oriented;
                  }
                }
                p1 = new PointD(x + halfSpacing, y);
                p2 = new PointD(x - halfSpacing, y);
                if (!aborted) {
                  break oriented;
                }
              }
              p1 = new PointD(x - halfSpacing, y);
              p2 = new PointD(x + halfSpacing, y);
            }

            // The root and its node labels move by rootOffset, the shift found when the group box
            // was centred.
            this.graph.setLocation(this.root, this.graph.getX(this.root) + this.rootOffset.getX(), this.graph.getY(this.root) + this.rootOffset.getY());
            final DataProvider nodeLabels = this.graph.getDataProvider(LabelKeys.NODE_LABELS_KEY);
            if ((nodeLabels != null) && (nodeLabels.get(this.root) != null)) {
              EdgeLabel[] labels = (EdgeLabel[]) nodeLabels.get(this.root);
              int j = 0;
              do {
                if (j >= labels.length) {
                  break;
                }
                EdgeLabel label = labels[j];
                label.setPosition(label.getX() + this.rootOffset.getX(),
                                  label.getY() + this.rootOffset.getY());
                j++;
                if (aborted) {
                  break relocated;
                }
              } while (!aborted);
            }

            // The paths are collected after the root has moved but before the members move, so
            // they hold the edges' current bends plus p1 and p2.
            final NodeMap bendsBuffer = this.collectEdgePaths(p1, p2);

            final NodeList children = (NodeList) SubtreeLayouter.this.rootEdges.get(this.root);

            // Members are stored relative to the root, so adding the root's shifted location makes
            // them absolute again.
            final double parentX = this.graph.getX(this.root);
            final double parentY = this.graph.getY(this.root);
            NodeCursor nc = children.cursor();
            while (true) {
              if (nc.valid()) {
                final Node next = nc.current();
                if (aborted) {
                  break;
                }
                if (next != this.root) {
                  this.graph.setLocation(next, this.graph.getX(next) + parentX, this.graph.getY(next) + parentY);
                }
                // Each member, the root included, has its edges rebuilt from the collected paths.
                this.routeEdges(bendsBuffer, next);
                nc.next();
                if (!aborted) {
                  continue;
                }
              }
              // Edge labels are shifted once all members stand at their final places.
              this.shiftEdgePoints(children);
              break;
            }
            SubtreeLayouter.this.helper.restore(nodesToRestore);
          }
        }
        NodeCursor nodes = this.graph.nodes();
        DataProvider pending;
        while (true) {
          if (nodes.valid()) {
            Node node = nodes.current();
            // Assignments saved by portAssignmentFor are written back into the map passed to
            // layout.
            pending = this.savedPortAssignments;
            if (aborted) {
              break;
            }
            // Only nodes with a saved non-null assignment are written back.
            if (pending.get(node) != null) {
              this.portMap.set(node, this.savedPortAssignments.get(node));
            }
            nodes.next();
            if (!aborted) {
              continue;
            }
          }
          pending = this.sourceConstraints;
          break;
        }
        // The original constraint providers are registered again, replacing the overriding ones
        // from layout; a null original is not registered.
        if (pending != null) {
          this.graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sourceConstraints);
        }
        if (this.targetConstraints != null) {
          this.graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, this.targetConstraints);
        }
      }


      private void shiftEdgePoints(NodeList childList) {
        boolean aborted = PlacerBase.ABORTED;
        DataProvider edgeLabels = this.graph.getDataProvider(LabelKeys.EDGE_LABELS_KEY);

        // Nothing moves when the graph has no edge label provider.
        if (edgeLabels != null) {
          NodeCursor nodes = childList.cursor();
          while (nodes.valid()) {
            Node child = nodes.current();
            if (aborted) {
              return;
            }
            Node next = child;
            Node stop = this.root;
            walk:
            while (next != stop) {
              EdgeCursor edges = child.incidentEdges();
              scan:
              do {
                if (!edges.valid()) {
                  break;
                }
                Edge edge = edges.current();
                next = edge.source();
                stop = child;
                if (aborted) {
                  continue walk;
                }
                if (next != stop || !SubtreeLayouter.this.isGroupNode(edge.target())) {
                  final NodeLayout nl = this.graph.getNodeLayout(edge.target());
                  EdgeLabel[] labels = (EdgeLabel[]) edgeLabels.get(edge);
                  if (labels != null) {
                    int i = 0;
                    do {
                      if (i >= labels.length) {
                        break;
                      }
                      EdgeLabel label = labels[i];
                      label.setPosition(label.getX() + nl.getX(), label.getY() + nl.getY());
                      this.settings.getEdgeRouter().route(this.graph, label);
                      i++;
                      if (aborted) {
                        continue scan;
                      }
                    } while (!aborted);
                  }
                }
                edges.next();
              } while (!aborted);
              break;
            }
            nodes.next();
            if (aborted) {
              break;
            }
          }
          // The root's first in-edge moves its labels by rootOffset only; any other in-edge moves
          // its labels by the root's node position and is rerouted.
          double subtreeShiftX = this.rootOffset.getX();
          double subtreeShiftY = this.rootOffset.getY();
          EdgeCursor inEdges = this.root.inEdges();
          edgeScan:
          do {
            if (!inEdges.valid()) {
              return;
            }
            Edge edge = inEdges.current();
            EdgeLabel[] labels = (EdgeLabel[]) edgeLabels.get(edge);
            shifted: {
              if (labels != null) {
                if (this.root.firstInEdge() == edge) {
                  int i = 0;
                  do {
                    if (i >= labels.length) {
                      break shifted;
                    }
                    EdgeLabel label = labels[i];
                    label.setPosition(label.getX() + subtreeShiftX, label.getY() + subtreeShiftY);
                    i++;
                    if (aborted) {
                      continue edgeScan;
                    }
                  } while (!aborted);
                }
                int i = 0;
                do {
                  if (i >= labels.length) {
                    break;
                  }
                  EdgeLabel label = labels[i];
                  label.setPosition(label.getX() + this.graph.getNodeLayout(this.root).getX(),
                                    label.getY() + this.graph.getNodeLayout(this.root).getY());
                  this.settings.getEdgeRouter().route(this.graph, label);
                  i++;
                  if (aborted) {
                    continue edgeScan;
                  }
                } while (!aborted);
              }
            }
            inEdges.next();
          } while (!aborted);
          return;
        }
      }


      private NodeMap collectEdgePaths(final PointD p1, final PointD p2) {
        boolean aborted = PlacerBase.ABORTED;

        // The map is keyed by the resolved neighbour of each edge, the same resolution routeEdges
        // uses to look the paths up.
        final NodeMap bendsBuffer = DataProviderFactory.createNodeMap();
        EdgeCursor in = this.root.inEdges();
        Node parent;
        while (true) {
          if (in.valid()) {
            Edge e = in.current();
            PointList list = new PointList();
            parent = SubtreeLayouter.this.computeParent(e.source(), false);
            if (aborted) {
              break;
            }
            // When the in-edge's source does not resolve to itself, the path first takes the bends
            // and end point of that source's own first in-edge, and its source point is kept in
            // sourceOffset.
            if (parent != e.source()) {
              Edge parentEdge = e.source().firstInEdge();
              this.sourceOffset = this.graph.getSourcePointRel(parentEdge);
              list.addAll(this.graph.getPointList(parentEdge));
              list.add(this.graph.getTargetPointAbs(parentEdge));
            }

            list.addAll(this.graph.getPointList(e));
            // Each incoming path ends at p1. Example: an in-edge from a with bend (0, 10) and p1
            // (100, 45) stores [(0, 10), (100, 45)] under a.
            list.add(p1);
            bendsBuffer.set(SubtreeLayouter.this.computeParent(e.source(), false), list);
            in.next();
            if (!aborted) {
              continue;
            }
          }
          parent = this.root;
          break;
        }

        EdgeCursor out = parent.outEdges();
        NodeMap result;
        while (out.valid()) {
          Edge edge = out.current();
          PointList list = this.graph.getPointList(edge);
          // Each outgoing path starts at p2 and is stored under the target resolved with
          // forceSameLayer.
          list.add(0, p2);

          final Node target = SubtreeLayouter.this.computeParent(edge.target(), true);
          result = bendsBuffer;
          if (aborted) {
            return result;
          }
          result.set(target, list);
          out.next();
          if (aborted) {
            break;
          }
        }
        result = bendsBuffer;
        return result;
      }

      private void routeEdges(final NodeMap bendsBuffer,
                              final Node current) {
        boolean aborted = PlacerBase.ABORTED;
        ChildSubtreeLayout self;
        rootPorts: {
          // The root gets back the port points recorded in recordPorts: parentOffset on its first
          // in-edge, and childOffset on every out-edge.
          if (current == this.root) {
            this.setRelTargetPoint(this.root.firstInEdge(), this.parentOffset);
            EdgeCursor out = this.root.outEdges();
            do {
              if (!out.valid()) {
                break;
              }
              Edge ce = out.current();
              self = this;
              if (aborted) {
                break rootPorts;
              }
              self.setRelSourcePoint(ce, this.childOffset);
              out.next();
            } while (!aborted);
          }
          self = this;
        }
        final byte ps = self.subtreeInfo.getStyle();

        EdgeCursor outEdges = current.outEdges();
        ChildSubtreeLayout owner;
        while (true) {
          if (outEdges.valid()) {
            Edge edge = outEdges.current();
            final PointD abs = ChildSubtreeLayout.this.graph.getSourcePointAbs(edge);
            final double x = abs.getX();
            final double y = abs.getY();
            owner = this;
            if (aborted) {
              break;
            }
            Node target = owner.outerPlacer().outerLayouter().computeParent(edge.target(), true);
            // Every resolved out-edge target must have a path in the buffer, since the lookup
            // result is copied without a null check.
            PointList list = new PointList(((PointList) bendsBuffer.get(target)).cursor());
            bent: {
              if (!list.isEmpty()) {
                final PointD p = (PointD) list.first();
                // Outer sides (CENTER or LEFT kinds) bend at the edge's source x: style 1 takes
                // the path's first y, while style 0 moves one spacing up for kind 0 or down
                // otherwise. Example: source (120, 60), first point (100, 55), spacing 10, style
                // 0, kind 0 prepends (120, 45).
                if (this.isOuterSide(this.sideStyle)) {
                  if (ps == ORIENTATION_1) {
                    list.add(0, new PointD(x, p.getY()));
                    if (!aborted) {
                      break bent;
                    }
                  }
                  if (ps != ORIENTATION_0) {
                    break bent;
                  }
                  if (this.edgeKind(this.sideStyle) == ORIENTATION_0) {
                    list.add(0, new PointD(x, p.getY() - this.subtreeInfo.getSpacing()));
                    if (!aborted) {
                      break bent;
                    }
                  }
                  list.add(0, new PointD(x, p.getY() + this.subtreeInfo.getSpacing()));
                  if (!aborted) {
                    break bent;
                  }
                }
                // Other sides bend at the source y instead: style 1 uses the first point's x, and
                // style 0 moves one spacing left for kind 3 or right otherwise; styles other than
                // 0 and 1 add no bend.
                if (ps == ORIENTATION_1) {
                  list.add(0, new PointD(p.getX(), y));
                  if (!aborted) {
                    break bent;
                  }
                }
                if (ps == ORIENTATION_0) {
                  if (this.edgeKind(this.sideStyle) == ORIENTATION_3) {
                    list.add(0, new PointD(p.getX() - this.subtreeInfo.getSpacing(), y));
                    if (!aborted) {
                      break bent;
                    }
                  }
                  list.add(0, new PointD(p.getX() + this.subtreeInfo.getSpacing(), y));
                }
              }
            }
            if (!list.isEmpty()) {
              this.graph.setPoints(edge, list);
            }
            outEdges.next();
            if (!aborted) {
              continue;
            }
          }
          owner = this;
          break;
        }

        // Incoming bends use the target point of current's first in-edge, so current must have an
        // in-edge.
        final PointD abs = owner.graph.getTargetPointAbs(current.firstInEdge());
        final double x = abs.getX();
        final double y = abs.getY();

        EdgeCursor inEdges = current.inEdges();
        while (inEdges.valid()) {
          Edge in0 = inEdges.current();
          // A source point captured in collectEdgePaths is applied to every in-edge of every
          // member routed afterwards.
          if (this.sourceOffset != null) {
            this.graph.setSourcePointRel(in0, this.sourceOffset);
          }
          Node source = SubtreeLayouter.this.computeParent(in0.source(), false);
          // Incoming paths are extended at their end, mirroring the outgoing rules: the spacing
          // steps go the opposite way from the ones added to out-edges.
          PointList list = new PointList(((PointList) bendsBuffer.get(source)).cursor());
          bent: {
            if (!list.isEmpty()) {
              final PointD p = (PointD) list.last();
              if (this.isOuterSide(this.sideStyle)) {
                if (ps == ORIENTATION_1) {
                  list.add(new PointD(x, p.getY()));
                  if (!aborted) {
                    break bent;
                  }
                }
                if (ps != ORIENTATION_0) {
                  break bent;
                }
                if (this.edgeKind(this.sideStyle) == ORIENTATION_0) {
                  list.add(new PointD(x, p.getY() + this.subtreeInfo.getSpacing()));
                  if (!aborted) {
                    break bent;
                  }
                }
                list.add(new PointD(x, p.getY() - this.subtreeInfo.getSpacing()));
                if (!aborted) {
                  break bent;
                }
              }
              if (ps == ORIENTATION_1) {
                list.add(new PointD(p.getX(), y));
                if (!aborted) {
                  break bent;
                }
              }
              if (ps == ORIENTATION_0) {
                if (this.edgeKind(this.sideStyle) == ORIENTATION_3) {
                  list.add(new PointD(p.getX() + this.subtreeInfo.getSpacing(), y));
                  if (!aborted) {
                    break bent;
                  }
                }
                list.add(new PointD(p.getX() - this.subtreeInfo.getSpacing(), y));
              }
            }
          }
          if (!list.isEmpty()) {
            this.graph.setPoints(in0, list);
          }
          inEdges.next();
          if (aborted) {
            break;
          }
        }
      }

      private int edgeKind(final PlacerBase.PortSide side) {
        // Sides are tested in order, and any side matching none of the six names falls to kind 1.
        if (side.matches(PlacerBase.PortSide.CENTER) || side.matches(PlacerBase.PortSide.CENTER_OUTER)) {
          return ORIENTATION_0;
        } else if (side.matches(PlacerBase.PortSide.LEFT) || side.matches(PlacerBase.PortSide.LEFT_OUTER)) {
          return ORIENTATION_2;
        } else if (side.matches(PlacerBase.PortSide.RIGHT) || side.matches(PlacerBase.PortSide.RIGHT_OUTER)) {
          return ORIENTATION_3;
        } else {
          return ORIENTATION_1;
        }
      }

      private boolean isOuterSide(final PlacerBase.PortSide side) {
        // Outer sides are exactly those with edge kind 0 or 2.
        return side.matches(PlacerBase.PortSide.CENTER) || side.matches(PlacerBase.PortSide.CENTER_OUTER) ||
            side.matches(PlacerBase.PortSide.LEFT) || side.matches(PlacerBase.PortSide.LEFT_OUTER);
      }

      private WrappingNodePlacer outerPlacer() {
        // Gives routeEdges a path from this layout to its placer and on to the enclosing layouter.
        return WrappingNodePlacer.this;
      }
    }
  }
}
