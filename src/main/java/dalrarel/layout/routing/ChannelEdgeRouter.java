/*
 * Offers edge routing as a configurable layout stage: createOptions builds the path finder, scope,
 * distance, grid and cost options, and doLayout turns the chosen values into a layouter and router
 * settings stored in a fresh LayoutKeys. The path finder choice decides whether an EdgeMapLayouter
 * or a GridLayouter is built, and EdgeRouterSettings receives the values both share. Before
 * applyLayout runs, a temporary data provider under LayoutKeys.SCOPE_KEY marks which edges may be
 * rerouted, and a finally block removes it again. The scopeProviderAdded field links the add and
 * remove calls, so only a provider this stage registered is ever removed.
 */
package dalrarel.layout.routing;

import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.layout.mapping.AbstractLayoutStage;
import ralrazo.EdgeMapLayouter;
import dalrarel.layout.mapping.ralrazo.EdgeRouterSettings;
import ralrazo.LayoutKeys;
import ralrazo.LayoutKeys.GridLayouter;
import dalrarel.layout.option.ItemDependencies;
import dalrarel.layout.option.OptionGroup;
import dalrarel.layout.option.OptionHandler;
import dalrarel.layout.option.OptionItem;
import dalrarel.layout.option.OptionKeys;
import dalrarel.selection.Graph2DView;

/**
 * <p>
 * Layout stage that reroutes edges, using either a pattern based or a
 * shortest path based orthogonal path finder.
 * </p>
 * <p>
 * The scope option selects whether all edges, the selected edges or the edges
 * at selected nodes are routed. Further options control the minimum distance,
 * grid routing and, for the pattern based path finder, the bend, edge crossing
 * and node crossing costs.
 * </p>
 *
 * @see EdgeMapLayouter
 */
public class ChannelEdgeRouter extends LayoutStage
{

    protected static final String CHANNEL_EDGE_ROUTER = "CHANNEL_EDGE_ROUTER";

    protected static final String LAYOUT_OPTIONS = "LAYOUT_OPTIONS";
    /** pathfinder. */
    protected static final String PATHFINDER = "PATHFINDER";
    /** Pathfinder group. */
    protected static final String ORTHOGONAL_PATTERN_PATH_FINDER = "ORTHOGONAL_PATTERN_PATH_FINDER";
    /** Pathfinder group. */
    protected static final String ORTHOGONAL_SHORTESTPATH_PATH_FINDER = "ORTHOGONAL_SHORTESTPATH_PATH_FINDER";
    /** scope. */
    protected static final String SCOPE = "SCOPE";
    /** scope group. */
    protected static final String SCOPE_ALL_EDGES = "SCOPE_ALL_EDGES";
    /** scope group. */
    protected static final String SCOPE_SELECTED_EDGES = "SCOPE_SELECTED_EDGES";
    /** scope group. */
    protected static final String SCOPE_AT_SELECTED_NODES = "SCOPE_AT_SELECTED_NODES";
    /** minimum segment distance. */
    protected static final String MINIMUM_DISTANCE = "MINIMUM_DISTANCE";
    /** grid. */
    protected static final String ACTIVATE_GRID_ROUTING = "ACTIVATE_GRID_ROUTING";
    /** grid spacing. */
    protected static final String GRID_SPACING = "GRID_SPACING";

    protected static final String COST = "COST";
    /** bend cost. */
    protected static final String BEND_COST_FACTOR = "BEND_COST_FACTOR";
    /** edge crossing cost. */
    protected static final String EDGE_CROSSING_COST = "EDGE_CROSSING_COST";
    /** The node crossing cost. */
    protected static final String NODE_CROSSING_COST = "NODE_CROSSING_COST";

    /**
     * Set by addScopeProvider only when the view had no scope provider yet, so removeScopeProvider
     * removes just a provider this stage registered and leaves one installed by a caller in place.
     */
    private boolean scopeProviderAdded;

    /**
     * Creates a new instance of ChannelEdgeRouter.
     */
    public ChannelEdgeRouter(){
        super(CHANNEL_EDGE_ROUTER);
        setStageFlag(true);
    }

    /**
     * Initial numeric values are read from the layouter that a fresh LayoutKeys currently holds,
     * so the options start from that layouter's configuration when it is one of the two known
     * types.
     */
    protected OptionHandler createOptions()
    {
      boolean bm = LayoutTask.forceSynchronous;
        final OptionHandler options = new OptionHandler(getName());
        final ItemDependencies dependencies = new ItemDependencies(options);
        final ralrazo.LayoutKeys keys = new ralrazo.LayoutKeys();

        double minDist;
        boolean gridRouting;
        double gridSpacing;
        double bendCost;
        double edgeCrossingCost;
        double nodeCrossingCost;
        // initial values come from the current path finder, else from the defaults below
        initialValues:
        {
            // An EdgeMapLayouter supplies all six values; the break leaves the labeled block only
            // when forceSynchronous is false.
            if (keys.getLayouter() instanceof EdgeMapLayouter) {
                EdgeMapLayouter layouter = (EdgeMapLayouter) keys.getLayouter();
                minDist = layouter.getMinimumDistance();
                gridRouting = layouter.isActivateGridRouting();
                gridSpacing = layouter.getGridSpacing();
                bendCost = layouter.getBendCostFactor();
                edgeCrossingCost = layouter.getEdgeCrossingCost();
                nodeCrossingCost = layouter.getNodeCrossingCost();
                if(!bm)
                {
                    break initialValues;
                }
            }
            if (keys.getLayouter() instanceof GridLayouter) {
                GridLayouter layouter = (GridLayouter) keys.getLayouter();
                minDist = layouter.getMinimumDistance();
                gridRouting = layouter.isActivateGridRouting();
                gridSpacing = layouter.getGridSpacing();
                // Only the distance and grid values come from a GridLayouter; the three costs are
                // fixed, with a node crossing cost of 50 instead of the default 20.
                bendCost = 1;
                edgeCrossingCost = 5;
                nodeCrossingCost = 50;
                if(!bm)
                {
                    break initialValues;
                }
            }
            // Defaults for when the current layouter is neither type; Java requires these
            // assignments on every path that does not break, so all six locals are definitely
            // assigned after the block.
            minDist = 10.0;
            gridRouting = true;
            gridSpacing = 20.0;
            bendCost = 1.0;
            edgeCrossingCost = 5.0;
            nodeCrossingCost = 20.0;
        }


	    final boolean isGrid = keys.getLayouter() instanceof GridLayouter;

        OptionGroup group = new OptionGroup();
        group.setProperty("OptionGroup.title",LAYOUT_OPTIONS);

        // Index 1 preselects the shortest path finder when the current layouter is a GridLayouter,
        // which matches configureRouting building a GridLayouter for any choice other than the
        // pattern path finder.
        final OptionItem pathFinderItem = group.addItem(options.createChoice(PATHFINDER, new String[]{
                ORTHOGONAL_PATTERN_PATH_FINDER,
                ORTHOGONAL_SHORTESTPATH_PATH_FINDER
        }, isGrid ? 1 : 0));
        // Scope starts at index 0, all edges.
        group.addItem(options.createChoice(SCOPE, new String[]{
                SCOPE_ALL_EDGES, SCOPE_SELECTED_EDGES,SCOPE_AT_SELECTED_NODES
        }, 0));


        final OptionItem minDistItem = group.addItem(options.createDouble(MINIMUM_DISTANCE, minDist));
        if(isGrid)
        {
            minDistItem.setAttribute(OptionKeys.VALUE_TYPE, new Double(4));
        }

        final OptionItem gridSpacingItem, gridItem;
        gridItem=group.addItem(options.createBoolean(ACTIVATE_GRID_ROUTING, gridRouting));
        gridSpacingItem=group.addItem(options.createDouble(GRID_SPACING, gridSpacing));
        gridSpacingItem.setAttribute(OptionKeys.VALUE_TYPE,new Double(2));
        // Links the grid spacing item to the grid routing item's TRUE value through
        // ItemDependencies.
        dependencies.addDependency(gridItem,Boolean.TRUE,gridSpacingItem);

        OptionGroup group2 = new OptionGroup();
        group2.setProperty("OptionGroup.title",COST);
        final OptionItem bendCostItem, edgeCrossingCostItem, nodeCrossingCostItem;
        bendCostItem=group2.addItem(options.createDouble(BEND_COST_FACTOR,bendCost));
        edgeCrossingCostItem=group2.addItem(options.createDouble(EDGE_CROSSING_COST, edgeCrossingCost));
        nodeCrossingCostItem=group2.addItem(options.createDouble(NODE_CROSSING_COST, nodeCrossingCost));
        // All three costs are tied to the pattern path finder choice, yet configureGridRouting
        // still reads the edge crossing cost when the shortest path finder is chosen.
        dependencies.addDependency(pathFinderItem,ORTHOGONAL_PATTERN_PATH_FINDER,bendCostItem);
        dependencies.addDependency(pathFinderItem,ORTHOGONAL_PATTERN_PATH_FINDER,edgeCrossingCostItem);
        dependencies.addDependency(pathFinderItem,ORTHOGONAL_PATTERN_PATH_FINDER,nodeCrossingCostItem);

		return options;
    }

    /**
     * Order matters: routing is configured first, the scope provider is registered before
     * applyLayout reads SCOPE_KEY, and the finally block removes it even when the layout throws,
     * so the view keeps no stale provider.
     */
    protected void doLayout(){
        final ralrazo.LayoutKeys keys = new ralrazo.LayoutKeys();
        final OptionHandler options = getOptions();
        configureRouting(keys,options);
        final Graph2DView view = getContext();
        addScopeProvider(view,options);
        try{
            applyLayout(keys);
        }finally{
            removeScopeProvider(view,options);
        }
    }

    /**
     * The default implementation registers a temporary data provider according to the option <code>SCOPE</code>,
     * unless a provider for the scope key is already registered.
     * @param view the view, this stage is applied to.
     * @param options the option specifing the layout behavior
     */
    protected void addScopeProvider(final Graph2DView view, OptionHandler options)
    {
      boolean bm = LayoutTask.forceSynchronous;
        // Null means no provider is registered for SCOPE_KEY, so this stage installs its own;
        // otherwise the existing provider decides the scope and nothing is added.
        scopeProviderAdded = view.getDataProvider(LayoutKeys.SCOPE_KEY)==null;
        if(scopeProviderAdded){
            // With all edges in scope, every edge reports true; when forceSynchronous is false the
            // method returns right after registering.
            if(options.getChoice(SCOPE).equals(SCOPE_ALL_EDGES))
            {
                view.addDataProvider(LayoutKeys.SCOPE_KEY,new ObjectDataProvider() {
                    public boolean getBool(Object dataHolder)
                    {
                        return true;
                    }
                });
            if(!bm)
            {
                return;
            }
            }
            if(options.getChoice(SCOPE).equals(SCOPE_SELECTED_EDGES))
            {
                view.addDataProvider(LayoutKeys.SCOPE_KEY,new ObjectDataProvider() {
                    public boolean getBool(Object dataHolder)
                    {
                        // The data holder is cast to Edge, so this provider is only queried with
                        // edges.
                        return view.isSelected((dalrarel.graph.base.Edge)dataHolder);
                    }

                });
            if(!bm)
            {
                return;
            }
            }
            // Reached for the at-selected-nodes scope: an edge is in scope when its source or its
            // target node is selected, so an edge from a selected node to an unselected one is
            // routed, while an edge between two unselected nodes is not.
            view.addDataProvider(LayoutKeys.SCOPE_KEY,new ObjectDataProvider() {
                    public boolean getBool(Object dataHolder)
                    {
                        return view.isSelected(((dalrarel.graph.base.Edge)dataHolder).getSourceNode()) || view.isSelected(((dalrarel.graph.base.Edge)dataHolder).getTargetNode());
                    }
            });
        }
    }

    /**
     * Unregisters the previously registered data provider.
     */
    protected void removeScopeProvider(final Graph2DView view, OptionHandler options)
    {
        if(scopeProviderAdded){
            // Clearing the flag before removing makes a second call without a new add a no-op.
            scopeProviderAdded = false;
            view.removeDataProvider(LayoutKeys.SCOPE_KEY);
        }
    }

    /**
     * Builds the layouter named by the path finder option, stores it in keys, then fills
     * EdgeRouterSettings with the scope key and the distance and grid values that both path
     * finders share.
     */
    protected void configureRouting(
            final ralrazo.LayoutKeys keys,
            final OptionHandler options)
    {
        AbstractLayoutStage layouter;
        pathFinder:
        {
            // The pattern choice builds an EdgeMapLayouter; the break skips building the
            // GridLayouter only when forceSynchronous is false.
            if (options.getChoice(PATHFINDER).equals(ORTHOGONAL_PATTERN_PATH_FINDER)) {
                layouter = new EdgeMapLayouter();
                configureOrthogonalRouting((EdgeMapLayouter) layouter, options);
                if (!LayoutTask.forceSynchronous) {
                    break pathFinder;
                }
            }
            // Any other choice, including the shortest path finder, builds a GridLayouter.
            layouter = new GridLayouter();
            configureGridRouting((GridLayouter) layouter, options);
        }
        keys.setLayouter(layouter);

        // Unlike configureGridRouting, the settings keep the distance and spacing as doubles.
        final EdgeRouterSettings settings = new EdgeRouterSettings();
        settings.setScopeKey(LayoutKeys.SCOPE_KEY);
        settings.setMinimumDistance(options.getDouble(MINIMUM_DISTANCE));
        settings.setActivateGridRouting(options.getBoolean(ACTIVATE_GRID_ROUTING));
        settings.setGridSpacing(options.getDouble(GRID_SPACING));
        keys.setRouterSettings(settings);
    }

    private void configureGridRouting(GridLayouter layouter, OptionHandler options) {
        layouter.setScopeKey(LayoutKeys.SCOPE_KEY);
        // The GridLayouter takes integers here, so the double options are truncated: a minimum
        // distance of 10.7 becomes 10, and a grid spacing of 19.9 becomes 19.
        layouter.setMinimumDistance((int) options.getDouble(MINIMUM_DISTANCE));
        layouter.setActivateGridRouting(options.getBoolean(ACTIVATE_GRID_ROUTING));
        layouter.setGridSpacing((int) options.getDouble(GRID_SPACING));
        // Only the edge crossing cost is passed on; the bend and node crossing options are not
        // read for this layouter.
        layouter.setEdgeCrossingCost(options.getDouble(EDGE_CROSSING_COST));
    }

    private void configureOrthogonalRouting(EdgeMapLayouter layouter, OptionHandler options) {
        layouter.setScopeKey(LayoutKeys.SCOPE_KEY);
        layouter.setMinimumDistance(options.getDouble(MINIMUM_DISTANCE));
        layouter.setActivateGridRouting(options.getBoolean(ACTIVATE_GRID_ROUTING));
        layouter.setGridSpacing(options.getDouble(GRID_SPACING));
        layouter.setBendCostFactor(options.getDouble(BEND_COST_FACTOR));
        layouter.setEdgeCrossingCost(options.getDouble(EDGE_CROSSING_COST));
        layouter.setNodeCrossingCost(options.getDouble(NODE_CROSSING_COST));
        // Segment cost is always zero and is not taken from the options.
        layouter.setSegmentCost(0.0);
    }
}
