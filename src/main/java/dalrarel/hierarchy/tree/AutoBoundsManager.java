package dalrarel.hierarchy.tree;

import java.util.HashMap;
import java.util.Iterator;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.selection.Graph2DView;
import dalrarel.selection.SizeConstraintProvider;

/**
 * Installs and restores data providers ({@link DataProvider}) and the auto
 * bounds states of the nodes of a {@link Graph2DView} that is structured by a
 * {@link HierarchyModel}.
 * <p>
 * The providers replaced during installation are stored and put back when
 * the manager is uninstalled. If the graph has no hierarchy model, all
 * methods do nothing.
 * </p>
 */
public class AutoBoundsManager {

  /** This is the graph containing the (possibly composite) graph structure
   * that shall be displayed
   */
  private Graph2DView graph;
  /**
   * Stores whether the node visibility provider gets filtered by
   * {@link #createFilteredProvider(Graph2DView)}.
   */
  private boolean autoBoundsEnabled;
  /**
   * The hierarchy model of the graph.
   */
  private HierarchyModel model;
  /**
   * Stores the original data providers which are replaced at activation and
   * restored on deactivation.
   */
  private DataProvider savedNodeProvider;
  private DataProvider savedEdgeProvider;
  private DataProvider savedLabelProvider;
  private DataProvider savedAutoBoundsProvider;
  private DataProvider savedNodeSizeProvider;
  /**
   * Holds the nodes whose auto bounds were already off when enableAutoBounds ran. It is null
   * outside an enable/disable pair.
   */
  private HashMap autoBoundsState;

  /**
   * Initializes this manager for the given {@link Graph2DView} instance.
   * @param graph The graph instance to initialize.
   */
  public AutoBoundsManager(Graph2DView graph) {
    this.graph = graph;
    // model stays null when the graph has no hierarchy model, and every public method then returns
    // without effect.
    this.model = HierarchyModel.forGraph(this.graph);
  }

  /**
   * Returns the value of <i>autoBoundsEnabled</i>
   * @return true if the node visibility provider gets filtered.
   */
  public boolean getAutoBoundsEnabled() {
    return autoBoundsEnabled;
  }

  /**
   * Resets the value of <i>autoBoundsEnabled</i>
   * @param autoBoundsEnabled flag indicating whether or not the node
   *  visibility provider gets filtered.
   */
  public void setAutoBoundsEnabled(boolean autoBoundsEnabled) {
      this.autoBoundsEnabled = autoBoundsEnabled;
  }

  /**
 * Installs the required data providers dynamically. Stores
 * previous providers for later restoration.
 * Specifically the following providers will be replaced:
 * <ul>
 * <li>{@link LayoutDataKeys#NODE_VISIBILITY}</li>
 * <li>{@link LayoutDataKeys#NODE_LABELS}</li>
 * <li>{@link LayoutDataKeys#EDGE_GROUP}</li>
 * </ul>
 */
public void installProviders() {
  if (model == null)
    return;
  // The current providers are saved so restoreProviders can put them back. A null saved value
  // means there was none, and restore then removes the key.
  savedNodeProvider = graph.getDataProvider(LayoutDataKeys.NODE_VISIBILITY);
  savedEdgeProvider = graph.getDataProvider(LayoutDataKeys.EDGE_GROUP);
  savedLabelProvider = graph.getDataProvider(LayoutDataKeys.NODE_LABELS);
  if (savedNodeProvider != null) {
    graph.removeDataProvider(LayoutDataKeys.NODE_VISIBILITY);
  }
  if (savedEdgeProvider != null) {
    graph.removeDataProvider(LayoutDataKeys.EDGE_GROUP);
  }
  if (savedLabelProvider != null) {
    graph.removeDataProvider(LayoutDataKeys.NODE_LABELS);
  }
  // The filtered visibility provider holds values for the nodes present now; nodes added later get
  // no stored value.
  graph.addDataProvider(LayoutDataKeys.NODE_VISIBILITY, createFilteredProvider(graph));
  graph.addDataProvider(LayoutDataKeys.NODE_LABELS, model.getLabelProvider());
  graph.addDataProvider(LayoutDataKeys.EDGE_GROUP, model.getEdgeProvider());
}

  /**
   * Returns the visibility provider of the hierarchy model. If
   * <i>autoBoundsEnabled</i> is set, a node map is returned instead that
   * only keeps the value for nodes with child nodes.
   */
  protected DataProvider createFilteredProvider(Graph2DView g) {
    // decorate the "native" node hiding provider of the hierarchy model
    final DataProvider hiddenNodesProvider = model.getVisibilityProvider();
    // With autoBoundsEnabled set, a node keeps its hidden value only if it has child nodes. For
    // example, a hidden value of true on a node with 0 children becomes false.
    if (getAutoBoundsEnabled() && hiddenNodesProvider != null) {
      // disables collapsing of folders that don't contain any nodes
      final NodeMap nm = DataProviderFactory.createNodeMap();
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        nm.setBool(n, hiddenNodesProvider.getBool(n) && model.getChildNodes(n).size() > 0);
      }
      return nm;
    } else {
      return hiddenNodesProvider;
    }
  }

  /**
   * Installs the <i>node insets</i> data provider.
   * It delegates to the individual <i>AutoBounds</i> objects
   * associated with the graph nodes; nodes without one get insets of 15.
   * The previous provider is stored for later restoration.
   */
  public void installBoundsProvider() {
    if (model == null) return;
    savedAutoBoundsProvider = graph.getDataProvider(LayoutDataKeys.NODE_INSETS);
    graph.addDataProvider(LayoutDataKeys.NODE_INSETS, new ObjectDataProvider() {
      // One shared default of 15 on every side serves all nodes without an auto bounds feature.
      private final DoubleInsets defaultInsets = new DoubleInsets(15d, 15d, 15d, 15d);
      public Object get(Object dataHolder) {
        final DoubleInsets insets = getAutoBounds(graph, (Node) dataHolder);
        if (insets == null) return defaultInsets;
        return insets;
      }
    });
 
  }

  /**
   * Returns the current automatic bounds insets
   * for the specified node, or null if its realizer has no auto bounds feature.
   * @param view the current graph instance
   * @param node the node whose insets are returned
   */
  protected DoubleInsets getAutoBounds(Graph2DView view, Node node) {
    // The node must have a realizer, while its auto bounds feature may be null.
    final AutoBoundsFeature abf = view.getRealizer(node).getAutoBoundsFeature();
    return abf == null ? null : abf.getInsets();
  }

  /**
   * Installs a data provider which provides node sizes based on their minimum size.
   * Stores
   * previous providers for later restoration.
   */
  public void installSizeProvider() {
    if (model == null)
      return;
    savedNodeSizeProvider = graph.getDataProvider(LayoutDataKeys.NODE_SIZE);
    graph.addDataProvider(LayoutDataKeys.NODE_SIZE, new NodeSizeProvider(graph));
  }

  /**
   * Forces recalculation of auto bounds.
   */
  public void refreshAutoBounds() {
    // first toggle the auto bounds of the nodes known to the hierarchy model
    if (model != null)
      for (Iterator iterator = model.getNodeIterator(); iterator.hasNext();) {
        Node n = (Node) iterator.next();
        // check if it wasn't deleted already
        if (!graph.contains(n))
          continue;
        final AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
        if (abf != null && abf.isAutoBoundsEnabled()) {          
          abf.setAutoBoundsEnabled(false);
          abf.setAutoBoundsEnabled(true);
        }
        
      }
    // then toggle them for all nodes of the graph
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      final AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
      if (abf != null && abf.isAutoBoundsEnabled()) {
          abf.setAutoBoundsEnabled(false);
          abf.setAutoBoundsEnabled(true);
      }
    }
  }

  /**
   * Restores the previously installed {@link LayoutDataKeys#NODE_VISIBILITY},
   * {@link LayoutDataKeys#NODE_LABELS}
   * and {@link LayoutDataKeys#EDGE_GROUP} data providers.
   */
  public void restoreProviders() {
    if (model == null)
      return;
    // A null saved provider means none existed before install, so the key is removed rather than
    // set to null.
    if (savedNodeProvider == null) {
      graph.removeDataProvider(LayoutDataKeys.NODE_VISIBILITY);
    } else {
      graph.addDataProvider(LayoutDataKeys.NODE_VISIBILITY, savedNodeProvider);
    }

    if (savedLabelProvider == null) {
      graph.removeDataProvider(LayoutDataKeys.NODE_LABELS);
    } else {
      graph.addDataProvider(LayoutDataKeys.NODE_LABELS, savedLabelProvider);
    }

    if (savedEdgeProvider == null) {
      graph.removeDataProvider(LayoutDataKeys.EDGE_GROUP);
    } else {
      graph.addDataProvider(LayoutDataKeys.EDGE_GROUP, savedEdgeProvider);
    }
    // Clearing the fields makes a second restore without a new install remove the keys.
    savedNodeProvider = null;
    savedEdgeProvider = null;
    savedLabelProvider = null;
  }

  /**
   * Switches off the auto bounds feature of all nodes and remembers which
   * nodes had it switched off already.
   */
  public void enableAutoBounds() {
    if (model != null) updateAutoBounds(true);
  }

  /**
   * Switches the auto bounds feature back on for all nodes that had it
   * switched on before {@link #enableAutoBounds()}.
   */
  public void disableAutoBounds() {
    if (model != null) updateAutoBounds(false);
  }

  /**
   * With true, turns auto bounds off for every node and records the nodes that were already off.
   * With false, turns it back on for all unrecorded nodes and drops the record. A false call
   * without a prior true call does nothing. Two true calls in a row overwrite the record, so nodes
   * turned off by the first call then count as already off.
   */
  private void updateAutoBounds(boolean enable) {
    if (enable) {
      this.autoBoundsState = new HashMap();
    } else if(this.autoBoundsState == null) {
        return;
    }
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      final AutoBoundsFeature abf = graph.getRealizer(n).getAutoBoundsFeature();
      if (abf != null) {
        if (enable) {
          if (abf.isAutoBoundsEnabled()) {
            abf.setAutoBoundsEnabled(false);
          } else {
            // remember nodes whose auto bounds were already switched off
            autoBoundsState.put(n, Boolean.TRUE);
          }
        } else if (this.autoBoundsState.get(n) != Boolean.TRUE) {
          // if auto bounds was enabled before installation enable it again
          abf.setAutoBoundsEnabled(true);
        }
      }
    }
    if (!enable) {
      this.autoBoundsState = null;
    }
  }


    /**
   * Installs all required data providers.
   * 
   * <p>In particular:
   * <ul>
   * <li>The auto bounds of all nodes are recalculated
   * ({@link #refreshAutoBounds()})</li>
   * <li>The provider for the NODE_VISIBILITY data key is wrapped to incorporate
   * filtering on the childless parents
   * ({@link #installProviders()})</li>
   * <li>The insets provider is redirected to the individual
   * {@link AutoBoundsFeature} instances of each node ({@link #installBoundsProvider()})</li>
   * <li>The auto bounds states are stored ({@link #enableAutoBounds()})</li>
   * <li>The node size provider is installed ({@link #installSizeProvider()})</li>
   * </ul>
   * </p>
   */
  public void install() {
    if (model == null)
      return;
    // refreshAutoBounds only touches nodes whose auto bounds are on, so it must run before
    // enableAutoBounds switches them off.
    refreshAutoBounds();
    installProviders();
    installBoundsProvider();
    enableAutoBounds();
    installSizeProvider();
  }

  /**
   * Uninstalls all data providers previously installed in the {@link #install()} method.
   */
  public void uninstall() {
    if (model == null)
      return;
    // Auto bounds are switched back on first, then the providers saved during install are
    // restored.
    disableAutoBounds();
    restoreBoundsProvider();
    restoreProviders();
    restoreSizeProvider();
  }

  /**
   * Restores the previously installed
   * {@link LayoutDataKeys#NODE_INSETS} data provider.
   */
  public void restoreBoundsProvider() {
    if (model != null) {
      if (savedAutoBoundsProvider != null) {
        graph.addDataProvider(LayoutDataKeys.NODE_INSETS, savedAutoBoundsProvider);
      } else {
        graph.removeDataProvider(LayoutDataKeys.NODE_INSETS);
      }
    }
  }

  /**
   * Restores the previously installed
   * {@link LayoutDataKeys#NODE_SIZE}
   * data provider.
   */
  public void restoreSizeProvider() {
    if (model != null) {
      if (savedNodeSizeProvider != null) {
        graph.addDataProvider(LayoutDataKeys.NODE_SIZE, savedNodeSizeProvider);
      } else {
        graph.removeDataProvider(LayoutDataKeys.NODE_SIZE);
      }
    }
  }


  /**
   * Provides node sizes based on the size constraints of their realizer (if any).
   * The size is actually provided by {@link dalrarel.selection.SizeConstraintProvider#getMinimumSize()}.
   */
  public static class NodeSizeProvider extends ObjectDataProvider {

    private final Graph2DView graph;
    /**
     * Nodes without a size constraint provider report 0 by 0, and the same instance is returned
     * each time.
     */
    private Dimension2D defaultSize = new Dimension2D(0,0);

    public NodeSizeProvider(Graph2DView graph) {
      this.graph = graph;
    }

    public Object get(Object dataHolder) {
      final Node n = (Node)dataHolder;
      final SizeConstraintProvider sz = graph.getRealizer(n).getSizeConstraintProvider();
      if (sz != null) return sz.getMinimumSize();
      return defaultSize;
    }
  }

}
