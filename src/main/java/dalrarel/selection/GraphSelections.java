package dalrarel.selection;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.GraphEvent;
import dalrarel.graph.base.GraphListener;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.AbstractEdgeBoolMap;
import dalrarel.graph.util.AbstractNodeBoolMap;
import dalrarel.graph.util.ObjectPredicate;
import dalrarel.hierarchy.tree.HierarchyModel;

/**
 * Utility methods for the selection state of graph elements in a Graph2DView.
 * 
 * */
public abstract class GraphSelections
{
  /**
   * Never instantiated; all members are static.
   */
  private GraphSelections()
  {
  }

  /**
   * Returns true if the specified entity is selected in the specified view.
   * @param view the view.
   * @param obj the entity
   * @return true if the specified entity is selected in the specified view.
   * 
   * @see #setSelected(Graph2DView, Object, boolean)
   */
  public static boolean isSelected(final Graph2DView view, final Object obj)
  {
    // Any other type, and null, yields false, because instanceof is false for null.
    return (obj instanceof Node && view.isSelected((Node) obj))
        || (obj instanceof Edge && view.isSelected((Edge) obj))
        || (obj instanceof Bend && view.isSelected((Bend) obj))
        || (obj instanceof Port && view.isSelected((Port) obj)) || (obj instanceof Label && view
        .isSelected((Label) obj));
  }

  /**
   * Sets the selection state of the specified entity in the specified view.
   * 
   * @param view the view.
   * @param obj the entity
   * @param flag the new selection state of the specified entity.
   * 
   * @see #isSelected(Graph2DView, Object)
   */
  public static void setSelected(final Graph2DView view, final Object obj, final boolean flag)
  {
    // Objects of any other type, and null, are silently ignored.
    if (obj instanceof Node)
    {
      view.setSelected((Node) obj, flag);
    }
    else if (obj instanceof Edge)
    {
      view.setSelected((Edge) obj, flag);
    }
    else if (obj instanceof Bend)
    {
      view.setSelected((Bend) obj, flag);
    }
    else if (obj instanceof Port)
    {
      view.setSelected((Port) obj, flag);
    }
    else if (obj instanceof Label)
    {
      view.setSelected((Label) obj, flag);
    }
  }

  /**
   * Selects all nodes in the specified view.
   * 
   * @param view the view.
   */
  public static void selectAll(final Graph2DView view)
  {
    // Each node goes through selectNode, so the bends of every edge touching a node are selected
    // too.
    for (final NodeCursor nc = view.nodes(); nc.ok(); nc.next())
    {
      selectNode(view, nc.current());
    }
  }

  /**
   * Selects the specified node in a view together with the bends of its edges.
   * @param view the view.
   * @param node the node to be selected.
   */
  public static void selectNode(final Graph2DView view, final Node node)
  {
    view.setSelected(node, true);

    // Both ends of an edge count, so a bend is selected if either end node is selected.
    for (final EdgeCursor ec = node.edges(); ec.ok(); ec.next())
    {
      final Edge edge = ec.current();
      // Edges without bends are skipped before the realizer is fetched.
      if (edge.hasBends())
      {
        for (final BendCursor bc = view.getRealizer(edge).bends(); bc.ok(); bc.next())
        {
          view.setSelected(bc.current(), true);
        }
      }
    }
  }

  /**
   * Deselects the specified node in a view together with the bends of its edges.
   * @param view the view.
   * @param node the node to be deselected.
   */
  public static void deselectNode(final Graph2DView view, final Node node)
  {
    view.setSelected(node, false);

    // This mirrors selectNode. A bend is deselected even when the other end node stays selected.
    for (final EdgeCursor ec = node.edges(); ec.ok(); ec.next())
    {
      final Edge edge = ec.current();
      if (edge.hasBends())
      {
        for (final BendCursor bc = view.getRealizer(edge).bends(); bc.ok(); bc.next())
        {
          view.setSelected(bc.current(), false);
        }
      }
    }
  }

  /**
   * Creates a data provider that holds selection information.
   * 
   * @param view the view that is used to select and deselect nodes and edges.
   * @return DataProvider
   * 
   * @see Graph2DView
   */
  public static DataProvider createDataMap(final Graph2DView view)
  {
    // Keys that are neither Node nor Edge read as null, false or zero in the combined map.
    return new SelectionDataMap(createNodeMap(view), createEdgeMap(view));
  }

  /**
   * Creates a node map that holds selection information.
   * 
   * @param view the view that is used to select and deselect nodes and edges.
   * @return NodeMap
   * 
   * @see Graph2DView
   */
  public static NodeMap createNodeMap(final Graph2DView view)
  {
    return new NodeSelectionMap(view);
  }

  /**
   * Creates an edge map that holds selection information.
   * 
   * @param view the view that is used to select and deselect nodes and edges.
   * @return EdgeMap
   * 
   * @see Graph2DView
   */
  public static EdgeMap createEdgeMap(final Graph2DView view)
  {

    return new EdgeSelectionMap(view);
  }

  /**
   * 
   * Collects the elements that surround the current node selection within the
   * group hierarchy of the specified view.
   * 
   * @param graph the view that is used to select and deselect nodes and edges.
   * @param group A list that is updated with the unselected nodes inside
   *          selected group nodes.
   * @param boundary A list that is updated with all unselected group nodes
   *          that contain selected nodes.
   * @param boundaryEdges A list that is updated with the unselected bends of
   *          edges whose target lies inside a selected group node.
   */
  public static void collectBoundary(final Graph2DView graph, final NodeList group,
      final NodeList boundary, final BendList boundaryEdges)
  {
    final ObjectPredicate selectedNodes = new ObjectPredicate()
    {
      public boolean test(Object obj)
      {
        return graph.isSelected((Node) obj);
      }
    };

    final ObjectPredicate selectedBends = new ObjectPredicate()
    {
      public boolean test(Object obj)
      {
        return graph.isSelected((Bend) obj);
      }
    };
    // This is a thin wrapper. Selection is read live from the view through the two predicates.
    collectReachable(graph, selectedNodes, selectedBends, group, boundary, boundaryEdges);
  }

  static void collectReachable(final Graph2DView graph, final ObjectPredicate selectedNodes,
      final ObjectPredicate selectedBends, final NodeList group, final NodeList rootSubset,
      final BendList rootEdges)
  {
    // Without a hierarchy model there are no groups, so all three lists stay unchanged.
    final HierarchyModel model = HierarchyModel.forGraph(graph);
    if(model == null) {
      return;
    }
    // This is indexed by Node.index(), which assumes node indices run from 0 to nodeCount - 1. A
    // node marked here is neither collected nor walked through again.
    final boolean[] visitedNodes = new boolean[graph.nodeCount()];
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node n = nc.current();
      if (selectedNodes.test(n))
      {
        // the contents of selected group nodes are collected entirely.
        if (model.isGroup(n) && !visitedNodes[n.index()])
        {
          visitNeighbors(model, graph, selectedNodes, selectedBends, n, n, group, rootEdges,
              visitedNodes);
          visitedNodes[n.index()] = true;
        }
        // walk up the group ancestors in this graph that are not yet visited.
        n = model.parentOf(n);
        // The walk stops at the first ancestor that is not a group, belongs to another graph, or
        // was already visited. This is why each shared ancestor is handled once, even with many
        // selected descendants.
        while (model.isGroup(n) && n.graph() == graph && !visitedNodes[n.index()])
        {
          if (selectedNodes.test(n))
          {
            // selected group ancestors are visited with all their children and edges.
            visitNeighbors(model, graph, selectedNodes, selectedBends, n, n, group, rootEdges,
                visitedNodes);
          } else
          {
            // and this is where the non-selected group nodes are collected.
            rootSubset.add(n);
          }
          // This is marked after handling, so a later walk from another selected node stops here.
          visitedNodes[n.index()] = true;
          n = model.parentOf(n);
        }
      }
    }
  }

  /**
   * This recurses through the whole subtree under current. Subgraph stays the outermost selected
   * group so that the edge-target test measures against it. A null nodes or bends list turns off
   * that kind of collection.
   */
  private static void visitNeighbors(final HierarchyModel model,
      final Graph2DView graph, final ObjectPredicate selectedNodes,
      final ObjectPredicate selectedBends, final Node subgraph, final Node current,
      final NodeList nodes, final BendList bends, final boolean[] visitedNodes)
  {
    for (final NodeCursor nc = model.childrenOf(current); nc.ok(); nc.next())
    {
      final Node child = nc.current();
      // Only unselected, not-yet-visited children are collected. Selected children are still
      // descended into below.
      if (nodes != null && !visitedNodes[child.index()] && !selectedNodes.test(child))
      {
        nodes.add(child);
        visitedNodes[child.index()] = true;
      }
      // Recursion happens whether or not the child is selected, so nested contents are always
      // reached.
      if (model.isGroup(child))
      {
        // collect children of grouped node, recursively
        visitNeighbors(model, graph, selectedNodes, selectedBends, subgraph, child,
            nodes, bends, visitedNodes);
      }
      if (bends != null)
      {
        // collect the unselected bends of edges whose target lies inside
        // the subgraph
        for (Edge e = child.firstEdge(); e != null; e = e.nextEdge())
        {
          final EdgeRealizer er = graph.getRealizer(e);
          // Only edges whose target lies inside the selected subgraph count. Edges that leave it
          // are left out.
          if (er.bendCount() > 0 && model.contains(subgraph, e.target()))
          {
            // target is inside
            for (final BendCursor bc = er.bends(); bc.ok(); bc.next())
            {
              // Bends that are already selected are not added to the list.
              if (!selectedBends.test(bc.current()))
              {
                bends.add(bc.current());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns true, if there is no node selected in the specified view.
   * 
   * @param graph the graph.
   * @return true, if there is no node selected in the specified view.
   */
  public static boolean noNodesSelected(final Graph2DView graph)
  {
    // An empty graph yields true.
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (graph.isSelected(nc.current()))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true, if there is no edge selected in the specified view.
   * 
   * @param graph the graph.
   * @return true, if there is no edge selected in the specified view.
   */
  public static boolean noEdgesSelected(final Graph2DView graph)
  {
    for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      if (graph.isSelected(ec.current()))
      {
        return false;
      }
    }
    return true;
  }

  public static class SelectionStateListener implements Graph2DSelectionListener, GraphListener
  {
    /**
     * This counts the nesting of open event blocks. While it is above zero, updates are deferred.
     */
    int eventDepth = 0;
    boolean selectionPending = false;

    public SelectionStateListener()
    {
    }

    public void onGraph2DSelectionEvent(final Graph2DSelectionEvent e)
    {
      // The pending flag merges all changes made inside a block into a single update at the
      // block's end.
      selectionPending = true;
      if (eventDepth == 0)
      {
        updateSelectionState(e.getGraph());
        selectionPending = false;
      }
    }

    public void onGraphEvent(final GraphEvent e)
    {
      switch (e.getType())
      {
        case GraphEvent.PRE_EVENT:
          // a nested block of events begins
          ++eventDepth;
          return;
        case GraphEvent.POST_EVENT:
          // a nested block of events ends
          --eventDepth;
          // The update runs only when the outermost block closes and something changed inside it.
          // The event source must be a Graph2DView.
          if (selectionPending && eventDepth == 0)
          {
            updateSelectionState((Graph2DView) e.getSource());
            selectionPending = false;
          }
          return;
        case GraphEvent.NODE_CREATION:
        case GraphEvent.EDGE_CREATION:
        case GraphEvent.POST_NODE_REMOVAL:
        case GraphEvent.POST_EDGE_REMOVAL:
        case GraphEvent.NODE_REINSERTION:
        case GraphEvent.EDGE_REINSERTION:
        case GraphEvent.SUBGRAPH_INSERTION:
        case GraphEvent.SUBGRAPH_REMOVAL:
          // This follows the same defer-or-update rule as selection events.
          selectionPending = true;
          if (eventDepth == 0)
          {
            updateSelectionState((Graph2DView) e.getSource());
            selectionPending = false;
          }
          break;
        // Other event types do not affect the selection state.
        default:
      }
    }

    /**
     * Called when the selection state of the specified view may have changed.
     * Does nothing by default.
     * 
     * @param view the updated graph view.
     */
    protected void updateSelectionState(final Graph2DView view)
    {
    }
  }

  private static final class SelectionDataMap implements DataProvider
  {
    private NodeMap nodeMap;
    private EdgeMap edgeMap;

    SelectionDataMap(final NodeMap nodes, final EdgeMap edges)
    {
      this.nodeMap = nodes;
      this.edgeMap = edges;
    }

    public Object get(final Object key)
    {
      if (key instanceof Node)
      {
        return nodeMap.get(key);
      }
      else if (key instanceof Edge)
      {
        return edgeMap.get(key);
      }
      return null;
    }

    public boolean getBool(final Object key)
    {
      if (key instanceof Node)
      {
        return nodeMap.getBool(key);
      }
      else if (key instanceof Edge)
      {
        return edgeMap.getBool(key);
      }
      return false;
    }

    public double getDouble(final Object key)
    {

      if (key instanceof Node)
      {
        return nodeMap.getDouble(key);
      }
      else if (key instanceof Edge)
      {
        return edgeMap.getDouble(key);
      }
      return 0.0d;
    }

    public int getInt(final Object key)
    {

      if (key instanceof Node)
      {
        return nodeMap.getInt(key);
      }
      else if (key instanceof Edge)
      {
        return edgeMap.getInt(key);
      }
      return 0;
    }
  }

  private static final class EdgeSelectionMap extends AbstractEdgeBoolMap
  {
    private Graph2DView selection;

    /**
     * Creates a new EdgeSelectionMap for the specified graph
     * 
     * @param graph the graph
     */
    EdgeSelectionMap(final Graph2DView graph)
    {
      this.selection = graph;
    }

    /**
     * Writes go straight to the view's selection. A key that is not an Edge throws
     * ClassCastException.
     */
    public void setBool(final Object key, final boolean val)
    {
      selection.setSelected((Edge) key, val);
    }

    public boolean getBool(final Object key)
    {
      return selection.isSelected((Edge) key);
    }
  }

  private static final class NodeSelectionMap extends AbstractNodeBoolMap
  {
    private Graph2DView selection;

    NodeSelectionMap(final Graph2DView graph)
    {
      this.selection = graph;
    }

    /**
     * Writes go straight to the view's selection. A key that is not a Node throws
     * ClassCastException.
     */
    public void setBool(final Object key, final boolean val)
    {
      selection.setSelected((Node) key, val);
    }

    public boolean getBool(final Object key)
    {
      return selection.isSelected((Node) key);
    }
  }

}
