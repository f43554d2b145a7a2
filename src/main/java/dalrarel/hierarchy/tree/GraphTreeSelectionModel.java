package dalrarel.hierarchy.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.GraphEvent;
import dalrarel.graph.base.GraphListener;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.selection.Graph2DSelectionEvent;
import dalrarel.selection.Graph2DSelectionListener;
import dalrarel.selection.Graph2DView;

/**
 *  A TreeSelectionModel which synchronizes its content with the selection state
 *  of a hierarchically arranged graph.
 */
public class GraphTreeSelectionModel extends DefaultTreeSelectionModel {

  HierarchyModel hierarchy;
  // If not set, selecting a node through the tree deselects all selected
  // edges of the node's graph.
  private boolean exclusiveSelection;

  /**
   * Returns whether selected edges stay selected when a node is selected
   * through the tree.
   */
  public boolean getExclusiveSelection() {
    return exclusiveSelection;
  }

  /**
   * Specifies whether selected edges stay selected when a node is selected
   * through the tree.
   * @param exclusiveSelection the new value of the flag
   */
  public void setExclusiveSelection(boolean exclusiveSelection) {
    this.exclusiveSelection = exclusiveSelection;
  }

  private GraphSelectionSync graphListener;
  private TreeSelectionSync treeListener;

  /**
   * Creates a selection model instance for the given hierarchically structured
   * graph.
   * @param hier The hierarchy instance that serves as the basis for this
   * selection model.
   */
  public GraphTreeSelectionModel(final HierarchyModel hier) {
    super();
    this.hierarchy = hier;
    final ArrayList selection = new ArrayList();
    graphListener = new GraphSelectionSync();

    // attach it to each graph
    visitGraphs(hier.getRootGraph(), hier, new GraphVisitor() {
      public void visit(Graph graph) {
        graph.addGraphListener(graphListener);
        if (graph instanceof Graph2DView) {
          Graph2DView g2d = (Graph2DView) graph;
          g2d.addGraph2DSelectionListener(graphListener);
          for (NodeCursor nc = g2d.nodes(); nc.ok(); nc.next()) {
            if (g2d.isSelected(nc.node())) {
              selection.add(nc.node());
            }
          }
        }
      }
    }
    );
    // The initial selection is replayed between a type 12 and a type 13 event, which onGraphEvent
    // treats as opening and closing a batch. The collected paths therefore reach the tree in one
    // addSelectionPaths call. With no selected node, no events are sent.
    if (!selection.isEmpty()) {
      final Graph rootGraph = hier.getRootGraph();
      graphListener.onGraphEvent(new GraphEvent(rootGraph,
              (byte) 12, null));
      // Every collected node came from a Graph2DView graph, so this cast holds.
      for (Iterator it = selection.iterator(); it.hasNext();) {
        Node node = (Node) it.next();
        graphListener.onGraph2DSelectionEvent(new Graph2DSelectionEvent(
                (Graph2DView)node.getGraph(),node));
      }
      graphListener.onGraphEvent(new GraphEvent(rootGraph,
          (byte) 13,null));
    }

    // The tree listener is attached only after the initial sync, so replaying the graph selection
    // into the tree does not write back into the graphs.
    treeListener = new TreeSelectionSync();
    // attach tree listener to selection model
    addTreeSelectionListener(treeListener);
  }

  /**
   * Detaches this selection model instance from its tree and from the graphs
   * of its hierarchy model.
   */
  public void detach() {
    // Listeners are removed before hierarchy is cleared, because visitGraphs needs the hierarchy
    // to reach every graph. Removal relies on the same listener instances that were added.
    removeTreeSelectionListener(treeListener);
    treeListener = null;
    // detach graph listeners
    visitGraphs(hierarchy.getRootGraph(),hierarchy,
        new GraphVisitor() {
          public void visit(Graph graph) {
            graph.removeGraphListener(graphListener);
            if (graph instanceof Graph2DView) {
              ((Graph2DView)graph).
                  removeGraph2DSelectionListener(graphListener);
            }
          }
        }
    );
    graphListener = null;
    hierarchy = null;
  }

  /**
   * Visits child graphs depth-first before the graph itself, so the root graph is visited last.
   * Only nodes with a child graph are descended into, and recursion depth follows the nesting
   * depth of the hierarchy.
   */
  private static void visitGraphs(Graph aGraph,
                                  HierarchyModel hier, GraphVisitor visitor) {
    for (NodeCursor nc = aGraph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (hier.hasChildGraph(v)) {
        visitGraphs(hier.getChildGraph(v), hier, visitor);
      }
    }
    visitor.visit(aGraph);
  }

  /**
   * Removes every path from the given collection that contains a node which
   * no longer belongs to a graph.
   * @param trackedChanges collection of TreePaths
   */
  void pruneOrphanPaths(Collection trackedChanges) {
    // A path is dropped if its last node or any ancestor node has no graph, as for a node removed
    // while a batch was open. Removal goes through the iterator so the collection can shrink
    // during the loop.
    for (Iterator it = trackedChanges.iterator(); it.hasNext();) {
      TreePath tp = (TreePath) it.next();
      for (; tp != null; tp = tp.getParentPath()) {
        Object lastElement = tp.getLastPathComponent();
        if (lastElement instanceof Node &&
            ((Node) lastElement).getGraph() == null) {
          it.remove();
          break;
        }
      }
    }
  }

  /**
   * Listener which updates the graph nodes' selection states when changes to
   * the tree selection model occur.
   */
  private class TreeSelectionSync implements TreeSelectionListener {
    /**
     * Only paths ending in a Node are mirrored to the graphs. Changed views are collected in a set
     * so each is refreshed once, after all paths are applied.
     */
    public void valueChanged(TreeSelectionEvent tse) {
      TreePath[] tps = tse.getPaths();
      Set dirtyViews = new HashSet();
      for (int i = 0; i < tps.length; i++) {
        final TreePath tp = tps[i];
        final Object lastPathObj = tp.getLastPathComponent();
        if (lastPathObj instanceof Node) {
          final Node n = (Node) lastPathObj;
          final Graph2DView g = n.getGraph() instanceof Graph2DView ?
              (Graph2DView) n.getGraph() : null;
          if (g != null) {
            if (tse.isAddedPath(tp)) {
              // Skipping nodes already in the wanted state keeps the graph from firing needless
              // selection events back into this model.
              if (!g.isSelected(n)) {
                // Edge selection is cleared only in the graph of the node being selected, before
                // the node is selected.
                if (!exclusiveSelection) {
                  EdgeCursor selectedEdges = g.selectedEdges();
                  if (selectedEdges.ok()) {
                    while (selectedEdges.ok()) {
                      g.setSelected(selectedEdges.edge(),false);
                      selectedEdges.next();
                    }
                  }
                }
                g.setSelected(n, true);
                dirtyViews.add(g);
              }
            } else {
              if (g.isSelected(n)) {
                g.setSelected(n, false);
                dirtyViews.add(g);
              }
            }
          }
        }
      }
      if (dirtyViews.size() > 0) {
        for (Iterator it = dirtyViews.iterator(); it.hasNext();) {
          ((Graph2DView) it.next()).updateViews();
        }
      }
    }
  }

  /**
   * Listener which updates the tree selection model when changes to the
   * selected set of graph nodes occur.
   */
  private class GraphSelectionSync
      implements Graph2DSelectionListener, GraphListener {
    // Used to track whether we're in a GraphEvent batch
    int batchDepth = 0;
    // Lists of TreePaths being added/removed during a batch
    Collection pendingAdditions = new HashSet();
    Collection pendingRemovals = new HashSet();

    // Graph2D selection listener
    public void onGraph2DSelectionEvent(Graph2DSelectionEvent g2dse) {
      // Edge selection events are ignored because the tree holds only nodes. The path is the
      // hierarchy path of the node plus the node itself.
      if (g2dse.getItem() instanceof Node) {
        final Node n = (Node) g2dse.getItem();
        final TreePath tp = new TreePath(hierarchy.getPath(n)).
                pathByAddingChild(n);
        // update the tree selection model
        if (g2dse.getGraph2D().isSelected(n)) {
          // Within a batch the last state wins: adding a path cancels a pending removal of it and
          // vice versa, so each path sits in at most one set.
          if (batchDepth > 0) {
            // Don't update the selection yet; just collect the node
            pendingAdditions.add(tp);
            pendingRemovals.remove(tp);
            return;
          }
          addSelectionPath(tp);
        } else {
          if (batchDepth > 0) {
            // Don't update the selection yet; just collect the node
            pendingRemovals.add(tp);
            pendingAdditions.remove(tp);
            return;
          }
          removeSelectionPath(tp);
        }
      }
    }

    // Graph event listener
    public void onGraphEvent(GraphEvent graphEvent) {
      // Notice when we enter a graph event batch
      if (graphEvent.getType() == GraphEvent.PRE_EVENT) {
        // Batches may nest. Only the close that brings the depth back to 0 flushes the pending
        // paths.
        batchDepth++;
        return;
      }

      // Notice when we leave a graph event batch
      if (graphEvent.getType() == GraphEvent.POST_EVENT) {
        batchDepth--;
        if (batchDepth != 0) {
          return;
        }

        // Update the selection state of all pending paths
        pruneOrphanPaths(pendingAdditions);
        if (!pendingAdditions.isEmpty()) {
          addSelectionPaths((TreePath[]) pendingAdditions.toArray(
              new TreePath[pendingAdditions.size()]));
          pendingAdditions.clear();
        }

        pruneOrphanPaths(pendingRemovals);
        if (!pendingRemovals.isEmpty()) {
          removeSelectionPaths((TreePath[]) pendingRemovals.toArray(
              new TreePath[pendingRemovals.size()]));
          pendingRemovals.clear();
        }
      }
      // Sync the selection state of the node carried by this event
      if (graphEvent.getType() == GraphEvent.NODE_REINSERTION) {
        final Node n = (Node) graphEvent.getData();
        Graph2DView gv = ((Graph2DView)n.getGraph());
        final TreePath tp = new TreePath(hierarchy.getPath(n)).
            pathByAddingChild(n);
        // update the tree selection model
        if (gv.isSelected(n)) {
          if (batchDepth > 0) {
            // Don't update the selection yet; just collect the node
            pendingAdditions.add(tp);
            pendingRemovals.remove(tp);
            return;
          }
          addSelectionPath(tp);
        } else {
          if (batchDepth > 0) {
            // Don't update the selection yet; just collect the node
            pendingRemovals.add(tp);
            pendingAdditions.remove(tp);
            return;
          }
          removeSelectionPath(tp);
        }
      }
    }
  }

  private interface GraphVisitor {
    /**
     * Visits a single graph in the hierarchy.
     * @param graph the graph to visit
     */
    public void visit(Graph graph);
  }

}
