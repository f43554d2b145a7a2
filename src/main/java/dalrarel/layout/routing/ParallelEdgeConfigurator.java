package dalrarel.layout.routing;

import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.AbstractLayouter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.ParallelEdgeLayouter;
import dalrarel.layout.option.OptionHandler;
import dalrarel.layout.option.Options;
import dalrarel.selection.Graph2DView;
import dalrarel.selection.GraphSelections;

/**
 * A class that provides an interface to route parallel edges.
 */

public class ParallelEdgeConfigurator extends LayoutStage
{

  private static final String PARALLEL_EDGES_NAME = "PARALLEL_EDGES";

  /**
   * Default constructor initializes this layout stage with its name.
   */
  public ParallelEdgeConfigurator()
  {
    super(PARALLEL_EDGES_NAME);
  }

  /**
   * The name of the enumeration parameter that selects the edges which are
   * considered during layout.
   */
  protected static final String SCOPE_NAME = "SCOPE";
  protected static final String ALL_EDGES_NAME = "ALL_EDGES";
  protected static final String SELECTED_EDGES_NAME = "SELECTED_EDGES";
  protected static final String AT_SELECTED_NODES_NAME = "AT_SELECTED_NODES";
  /**
   * The name of the boolean parameter to use possible selected edges as master
   * edges.
   */
  protected static final String USE_SELECTED_EDGES_AS_MASTER_NAME = "USE_SELECTED_EDGES_AS_MASTER";

  /**
   * The name of the boolean parameter to keep the specified edge direction
   * during layout.
   */
  protected static final String CONSIDER_EDGE_DIRECTION_NAME = "CONSIDER_EDGE_DIRECTION";

  /**
   * The name of the boolean parameter to activate the computation of the
   * line distance of the parallel edges.
   */
  protected static final String USE_ADAPTIVE_LINE_DISTANCE_NAME = "USE_ADAPTIVE_LINE_DISTANCE";

  /**
   * The name of the integer parameter to specify the exact line distance of the
   * parallel edges.
   */
  protected static final String LINE_DISTANCE_NAME = "LINE_DISTANCE";

  /**
   * The name of the boolean parameter to activate the special routing of
   * parallel edges at the source and target node.
   */
  protected static final String JOINS_ENDS_NAME = "JOINS_ENDS";

  /**
   * The name of the integer parameter to set the distance between a node and
   * the beginning of the parallel edges.
   */
  protected static final String JOIN_DISTANCE_NAME = "JOIN_DISTANCE";

  /**
   * Creates the {@link Options} descriptor of this <code>LayoutStage</code>.
   * @return the options descriptor of this <code>LayoutStage</code>.
   */
  public Options createOptions()
  {
    final Options options = new Options(getProperties());

    final OptionHandler oh = new OptionHandler(options);

    // A fresh layouter supplies the option defaults, so the dialog starts with the layouter's own
    // defaults.
    final ParallelEdgeLayouter peLayouter = new ParallelEdgeLayouter();

    // Index 0 makes ALL_EDGES the default scope.
    options.addEnum(SCOPE_NAME,
                    new String[] {ALL_EDGES_NAME, SELECTED_EDGES_NAME,
                    AT_SELECTED_NODES_NAME}, 0);

    options.addBool(USE_SELECTED_EDGES_AS_MASTER_NAME, false);

    options.addBool(CONSIDER_EDGE_DIRECTION_NAME,
                    peLayouter.isPreserveOrder());

    options.addBool(USE_ADAPTIVE_LINE_DISTANCE_NAME,
                    peLayouter.isEnableBendRouting());
    // The cast truncates, so a default offset of 12.7 shows as 12. The option range is 0 to 50.
    options.addInt(LINE_DISTANCE_NAME, (int)peLayouter.getMaxOffset(), 0, 50);

    options.addBool(JOINS_ENDS_NAME, peLayouter.isUseStraight());
    options.addInt(JOIN_DISTANCE_NAME, (int)peLayouter.getSpacing(), 0, 50);
    // The join distance can only be edited while JOINS_ENDS is true.
    oh.bindEnabled(JOINS_ENDS_NAME, Boolean.TRUE, JOIN_DISTANCE_NAME);

    return options;
  }

  /**
   * Executes the parallel edge layout on the attached context.
   */
  public void doLayout()
  {
    // a layouter that does nothing itself and only runs its parallel edge stage
    final AbstractLayouter peLayouter =  new AbstractLayouter() {
      protected void doLayoutCore(LayoutGraph graph) {}
      protected boolean canLayoutCore(LayoutGraph graph) {return true;}
    };
    // Only the parallel edge stage is switched on, so it alone changes the graph around the empty
    // core.
    peLayouter.enableOnlyCore();
    peLayouter.setParallelEdgeLayouterEnabled(true);

    final Options localOptions = (Options) getOptions();
    applySettings((ParallelEdgeLayouter)peLayouter.getParallelEdgeLayouter(), localOptions);
    final Graph2DView view = getContext();

    installDataProviders(view, localOptions);

    // The finally block removes the providers even when the layout throws, so selection-based
    // providers never outlive this run.
    try
    {
      runLayouter(peLayouter);
    }
    finally
    {
      removeDataProviders(view, localOptions);
    }
  }

  /**
   * Scope ALL_EDGES installs no scope provider, so the layouter gets no scope restriction. Every
   * key prepared here must be released by removeDataProviders with the same options.
   */
  protected void installDataProviders(Graph2DView view, Options options)
  {
    final String scope = options.getString(SCOPE_NAME);

    if (scope.equals(AT_SELECTED_NODES_NAME))
    {
      // The node selection is captured here, before the layout runs, and the provider below reads
      // that map.
      final NodeMap nodeSelected = GraphSelections.createNodeMap(view);
      prepareDataProvider(view, ParallelEdgeLayouter.SCOPE_KEY);

      view.addDataProvider(ParallelEdgeLayouter.SCOPE_KEY, new ObjectDataProvider() {
          // An edge is in scope when at least one of its end nodes is selected.
          public boolean getBool(final Object o) {
            Edge e = (Edge)o;
            return ((nodeSelected.getBool(e.getSource())) || (nodeSelected.getBool(e.getTarget())));
          }
        });
    }

    if (scope.equals(SELECTED_EDGES_NAME))
    {
      prepareDataProvider(view, ParallelEdgeLayouter.SCOPE_KEY);
      view.addDataProvider(ParallelEdgeLayouter.SCOPE_KEY, GraphSelections.createEdgeMap(view));
    }

    if (options.getBool(USE_SELECTED_EDGES_AS_MASTER_NAME))
    {
      prepareDataProvider(view, ParallelEdgeLayouter.MASTER_EDGE_KEY);
      view.addDataProvider(ParallelEdgeLayouter.MASTER_EDGE_KEY, GraphSelections.createEdgeMap(view));
    }
  }

  /**
   * Must see the same options that were given to installDataProviders. It releases exactly the
   * keys that call prepared, so a changed scope or master flag in between would leave a provider
   * installed or release one that was never prepared.
   */
  protected void removeDataProviders(Graph2DView view, Options options)
  {
    if (options.getBool(USE_SELECTED_EDGES_AS_MASTER_NAME))
    {
      releaseDataProvider(view, ParallelEdgeLayouter.MASTER_EDGE_KEY);
    }

    final String scope = options.getString(SCOPE_NAME);

    if (scope.equals(AT_SELECTED_NODES_NAME)
        || scope.equals(SELECTED_EDGES_NAME))
    {
      releaseDataProvider(view, ParallelEdgeLayouter.SCOPE_KEY);
    }
  }

  /**
   * Applies the given options to the specified parallel edge layouter.
   * @param peLayouter the layouter to configurate.
   * @param options the settings to apply.
   */
  protected void applySettings(
      final ParallelEdgeLayouter peLayouter, final Options options)
  {
    // Always off, since no option controls it.
    peLayouter.setCentered(false);
    peLayouter.setPreserveOrder(options.getBool(CONSIDER_EDGE_DIRECTION_NAME));
    peLayouter.setEnableBendRouting(options.getBool(USE_ADAPTIVE_LINE_DISTANCE_NAME));
    peLayouter.setMaxOffset(options.getInt(LINE_DISTANCE_NAME));
    peLayouter.setUseStraight(options.getBool(JOINS_ENDS_NAME));
    peLayouter.setSpacing(options.getInt(JOIN_DISTANCE_NAME));
  }
}
