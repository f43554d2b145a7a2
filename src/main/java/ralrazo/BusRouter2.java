package ralrazo;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.ElementCursor;
import dalrarel.graph.base.ElementList;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.LineD;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.VectorD;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.FinalLayouter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.layout.mapping.PortConstraints;

public class BusRouter2 extends AbstractLayoutStage
{
    static final boolean debugEnabled = false;

  /**
   *      Specifies that all edges are routed.
   */
  public static final byte SCOPE_ALL = 0;
  /**
   *      Specifies that only edges that are selected
   *     by the DataProvider registered for the key 
   *     returned by {@link #getEdgeSelector()}
   *      are routed.
   *      
   */
  public static final byte SCOPE_SELECTED = 1;  
  /**
   *      Identifier for EdgeDescriptor DataProvider.
   */
  public static final Object EDGE_DESCRIPTOR_KEY = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";
  /**
   *      Identifier for the DataProvider that selects the edges to route
   *     if the scope is {@link #SCOPE_SELECTED}.
   *      
   */
  public static final Object EDGE_SUBSET_KEY = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";
  /**
   * Internal key for simple routing.
   */
  private static final String SIMPLE_ROUTING_EDGE_KEY = "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";
  /**
   * Side bit flags in the order of the sides returned by {@link #getNodeSides}.
   */
  private static final int[] SIDE_MASKS = new int[]{1, 4, 2, 8};
    /**
     *      Identifier for string based debug info data.
     */
    static final String DEBUG_INFO_KEY = "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";
  static final int DEFAULT_FLAG_ONE = 1;  
  static final int DEFAULT_FLAG_THREE = 3;  
    /**
     *      Epsilon for double comparisons.
   */
    static final double EPSILON = Math.pow(0.1, 4.0);
  /**
   * Number of route calls; reset after each layout run.
   */
  private int routeCounter = 0;
  /**
   * Internal BusTrackPlanner.
   */
  private final BusTrackPlanner busTrackPlanner;
  /**
   * Internal instance for layout options like snapping.
   */
    private final OrthogonalEdgeRouter options;
  /**
   * The internal CoreLayouterHolder that is used to route all edges that are not 
   * routed by a dedicated bus edge router.
   */
  private final CoreLayouterHolder coreLayouter;
  /**
   * Internal BusEdgeRouter for computing the buses.
   */
  private final BusRouteBuilder busEdgeRouter;
  /**
   * Assigns port constraints to the nodes of a bus.
   */
  final PortPlacer portPlacer;
    /**
     *      Allows to disable the application of the final layout step.
   */
  private boolean finalLayoutEnabled;
    /**
     *      Specifies the scope that this layouter applies to.
     */
  private byte scope;  
    /**
     *           Specifies the EdgeSelector descriptor for this layout stage.
     */
  private Object edgeSelector;

  /*
   * If enabled, the bus segments are computed from edge paths shifted by an additional distance.
   */
  private boolean efbEnabled;
  /*
   * <code>true</code> report route calculation errors with exceptions. 
   */
  private boolean reportAllErrors;
  
  /**
   * Creates a new {@link BusRouter2} instance.
   */
  public BusRouter2() {
    finalLayoutEnabled = true;
    scope = SCOPE_ALL;
    edgeSelector = EDGE_SUBSET_KEY;

    // configure options instance
    options = createDefaultOptions();
    
    // setup default core layouter
    coreLayouter = new SimpleRouterLayouter(new RoutingGraphBuilder(new RoutingConfig(options)));

    // create BusTrackPlanner
    busTrackPlanner = new BusTrackPlanner(this);
    busTrackPlanner.setDistance(100.0);
    busTrackPlanner.setMultiplicity(2);
    busTrackPlanner.setFlag(false);

    // create BusEdgeRouter
    busEdgeRouter = new BusRouteBuilder(coreLayouter);
    busEdgeRouter.setBendCost(150.0);
    busEdgeRouter.setThreshold(3);
    // The penalty cost starts equal to the bus distance, and setBusDistance keeps the two in step.
    busEdgeRouter.setPenaltyCost(busTrackPlanner.getDistance());
    
    // create PortPlacer
    portPlacer = new PortPlacer();
    
    // setup values of boolean options
    efbEnabled = true;
    reportAllErrors = false;
  }
  /**
   * Sets the default options needed for the route calculation. 
   * @return the options instance.
   */
  protected OrthogonalEdgeRouter createDefaultOptions() {
    // Called from the constructor, so an overriding method runs before the subclass's own fields
    // are initialized. Rig modification starts disabled, and routeSimpleEdges enables it only for
    // its own run.
    OrthogonalEdgeRouter j = new OrthogonalEdgeRouter();
    j.setOption ("AllowRigModification", Boolean.FALSE);
    j.setMode ((byte) 3);
    j.setBoundsEnabled (false);
    j.setBaseSpacing (10);
    j.setMinDistance (5);
    j.setAlternating (false);
    j.setCompactLayout (false);
    j.setGutterWidth (1.0d);
    j.setSnapping (false);
    j.setOrigin (0,0);
    j.setGridStep (10);
    return j;
  }
  public boolean canLayout(LayoutGraph ra)
  {
      return validateBuses(getBuses(ra)) && canLayoutCore(ra);
  }

    /**
     * Only movable edges are checked, so fixed edges may have any path. Consecutive points count
     * as aligned when x or y differs by less than EPSILON.
     */
    private boolean validateBuses(Bus[] buses) {
     for (int i = 0; i < buses.length; i++) {
      Bus bus = buses[i];
      for (EdgeCursor edges = bus.getMovableEdges();
           edges.ok();
           edges.next()) {
        PointD[] points = bus.getGraph().getPath(edges.edge()).getPoints();
        
        
        for (int k = 1; k < points.length; k++) {
            PointD p1 = points[k - 1];
            PointD p2 = points[k];
            if (!almostEqual(p1.x, p2.x) &&
                !almostEqual(p1.y, p2.y)) {
                return false;
            }
        }
      }
    }

    return true;    }

    /**
     * Routes all buses, then the edges collected for simple routing, then runs the final layout.
     * Throws IllegalArgumentException when a movable bus edge has a path that is not orthogonal,
     * the same condition under which canLayout returns false.
     */
    public void doLayout(LayoutGraph ra)
  {
     doLayoutCore(ra);

      // Buses are built after doLayoutCore, so the check and the routing see the current paths.
      Bus[] buses = getBuses(ra);

    // check whether layouting is possible regarding the layout requirements
    if (!validateBuses(buses)) {
      throw new IllegalArgumentException("Method canLayout() returned false. " +
          "Please check the layout requirements.");
    }
    
    // save the current hierarchical order of the edges
    ChildOrder order = new ChildOrder(ra);
    // The order of all fixed bus edges is saved before any routing, so the restore at the end
    // undoes reordering by individual bus routes.
    EdgeList edgeList = new EdgeList();
    for (int i = 0; i < buses.length; i++) {
      edgeList.addAll(buses[i].getFixedEdges());
    }
    order.save(edgeList);
    // Collects the edges that routeSimpleEdges routes in one run after all buses.
    edgeList = new EdgeList();
      for (int i = 0; i < buses.length; i++) {
        // Buses come in the order of createBuses, those with more nodes first. A bus with no
        // records in its movable set is left untouched.
        Bus bus = buses[i];
        // which edges and nodes can be routed?
          if (bus.getMovableRecords().size() != 0) {
            if (bus.getEdges().size() == 1) {
              // a single edge is routed as simple edge if it is fixed
              if (bus.getFixedEdges().size() == 1) {
                // A single movable edge is not routed here at all.
                edgeList.add(bus.getEdges().edge());
              }
            } else if (bus.getNodes().size() == 1) {
                // handle single nodes specially, cannot do anything here, though
                if (bus.getFixedEdges().size() > 0) {
                  // A bus with one node holds only self-loops. Its fixed edges go to simple
                  // routing, and its movable edges keep their paths.
                  edgeList.addAll(bus.getFixedEdges());
                }
            } else {
                // assign port constraints to bus edges
                portPlacer.assignPorts(bus);
                // Ports are assigned first, because the route reads them from the bus's node info.
                routeBus(bus, order);
            }
        }
      }
      // route all edges that have not been wrapped into buses
      routeSimpleEdges(ra, edgeList, order);
      // restore the hierarchical order of the edges
      order.restore();
    

    // run final layouter, if enabled
    runFinalLayout(ra);
    // all routes are computed, reset route counter
    routeCounter = 0;
  }
  /**
   * Routes edges of one bus instance.
   * @param bus the Bus instance.
   * @param order the child order for the router.
   */
  private void routeBus(final Bus bus, final ChildOrder order) {
    // Routes one bus with at least two nodes. Temporary backbone and result nodes are removed
    // before returning. Edges whose paths could not be taken over are rerouted with the core
    // layouter.
    final LayoutGraph graph = bus.getGraph();
    
    // need to route edges?
    boolean hasMovable = bus.movableEdges.size() > 0;
    // create array of mixed source and target ports
    List[] busPorts = new List[0];
    if (hasMovable) {
      busPorts = computeBusPorts(bus);
      // If neither direction yields a segment, reset turns the movable edges fixed, and the bus is
      // planned from its nodes alone.
      if (busPorts[0].isEmpty() && busPorts[1].isEmpty()) {
        // no movable edge left at the bus - reset bus instance
        bus.reset();
        hasMovable = false;
        // reset bus port array, nothing can be done for the bus
        busPorts = new List[0];
      }
    }
    // Stays empty for a bus without movable edges.
    final Collection obstacles = new ElementList();
    final List backbone;
    if (hasMovable) {
      
      // plan the tracks (trunk and branch) for the bus
      backbone = busTrackPlanner.planTracks(graph, busPorts);

      // store port obstacles to prevent port conflicts.
      for (EdgeCursor ec = bus.getMovableEdges(); ec.ok(); ec.next()) {
        // roundPath rounds the array in place, to the same precision as node record locations, so
        // coordinates compare exactly.
        final PointD[] points = roundPath(graph.getPath(ec.edge()).getPoints());
        for (int i = 1; i < points.length; ++i) {
          obstacles.add(new LineD(points[i - 1], points[i]));
        }
      }

      // add bus segments as port obstacles
      for (Iterator it = backbone.iterator(); it.hasNext(); ) {
        final BackboneEntry entry = (BackboneEntry) it.next();
        final Segment segment = entry.getSegment();
        obstacles.add(new LineD(new PointD(segment.getX1(), segment.getY1()),
            new PointD(segment.getX2(), segment.getY2())));
      }
    } else {
      backbone = busTrackPlanner.planNodeTracks(graph, bus.getNodes());
    }

    // save the hierarchical order
    order.save(bus.getMovableEdges());

    final NodeList result;
    if (hasMovable) { // normal bus
        // route with a threshold of one and restore the previous threshold afterwards
        final int tau = busEdgeRouter.getThreshold();
        busEdgeRouter.setThreshold(1);
        result = busEdgeRouter.route(bus, backbone);
        busEdgeRouter.setThreshold(tau);
    } else { // bus fits backbone
      result = busEdgeRouter.route(bus, backbone);
    }

    // Edges at the result nodes are collected while those nodes still exist.
    final EdgeList allEdges = new EdgeList();
    for (NodeCursor nc = result.cursor(); nc.ok(); nc.next()) {
      for (Edge e = nc.node().getFirstEdge(); e != null; e = e.getNextEdge()) {
        allEdges.add(e);
      }
    }
    // Apply the ordering
    order.apply(new EdgeList(bus.getEdges()));

    // read computed paths of normal bus edges (that are movable)
    final EdgeList ports = BusPaths.collectPaths(bus, allEdges, obstacles);

    // Temporary nodes are removed only after collectPaths has read the computed paths.
    for (Iterator it = backbone.iterator(); it.hasNext(); ) {
     
        final BackboneEntry entry = (BackboneEntry) it.next();

        graph.removeNode(entry.getNode());
    }
    for (NodeCursor nc = result.cursor(); nc.ok(); nc.next()) {
      graph.removeNode(nc.node());
    }

    // collect wrongly routed edges in a list
    if (!ports.isEmpty()) {
        // route edges, that are not connected to the bus, by using the core router
      routeBusEdges(bus, ports);

      // The failing edges are rerouted before the exception is raised. The message names the last
      // of them.
      if (reportAllErrors) {
        throw new IllegalStateException("Invalid port for edge " + ports.last());
      }
    }
  }
  /**
   * Routes the given edges with the core layouter.
   * 
   * @param ra the layout graph.
   * @param simpleEdges the edges to layout with the given layouter.
   * @param order the ChildOrder instance.
   */
  private void routeSimpleEdges(final LayoutGraph ra, final EdgeList simpleEdges, 
                                      final ChildOrder order) {
    // Routes only the given edges by marking them in a temporary map registered under
    // SIMPLE_ROUTING_EDGE_KEY, which edge selection mode 2 makes the core layouter use.
    // AllowRigModification is true only during this call.
    if (simpleEdges.isEmpty()) {
      // nothing to do
      return;
    }

    // ensure correct hierarchical ordering
    order.apply(simpleEdges);

    // create simple routing map
    final EdgeMap routingMap = ra.createEdgeMap();
    markNodes(routingMap, simpleEdges);
    
    // update layout options and edge selection
    options.setOption ("AllowRigModification", Boolean.TRUE);
    options.setEdgeSelection((byte) 2);
    options.setRoutingKey(SIMPLE_ROUTING_EDGE_KEY);
    
    // register internal edge selection provider
    ra.addDataProvider(SIMPLE_ROUTING_EDGE_KEY, routingMap);

    // route edges
    coreLayouter.doLayout(ra);

    // unregister internal edge selection provider
    ra.removeDataProvider(SIMPLE_ROUTING_EDGE_KEY);

    // reset layout options
    options.setOption ("AllowRigModification", Boolean.FALSE);

    // dispose unused DataProvider
    ra.disposeEdgeMap(routingMap);
  }
  /**
   * Routes the given bus edges with the core layouter and an <code>EdgeMap</code>.
   * 
   * @param bus the Bus instance.
   * @param busEdges the bus edges to be routed.
   */
  private void routeBusEdges(Bus bus, EdgeList busEdges) {
      // Uses the same marking scheme as routeSimpleEdges. The order of all bus edges is saved,
      // applied to the subset being routed and restored afterwards.
      final LayoutGraph ra = bus.getGraph();

    // create simple routing map
    final EdgeMap routingMap = ra.createEdgeMap();
    markNodes(routingMap, busEdges);

    // save the order of the bus edges and apply it to the edges to route
    final ChildOrder order = new ChildOrder(ra);
    order.save(bus.getEdges());
    order.apply(busEdges);

    // update layout options and edge selection
    options.setEdgeSelection((byte) 2);
    options.setRoutingKey(SIMPLE_ROUTING_EDGE_KEY);
    
    // add edge selection provider, layout edges, and remove provider
    ra.addDataProvider(SIMPLE_ROUTING_EDGE_KEY, routingMap);
    coreLayouter.doLayout(ra);
    ra.removeDataProvider(SIMPLE_ROUTING_EDGE_KEY);

    // restore hierarchical order
    order.restore();

    // dispose unused DataProvider
    ra.disposeEdgeMap(routingMap);
  }

  private void runFinalLayout(LayoutGraph ra) {
    // run the final layout algorithm, if enabled
    if (!finalLayoutEnabled) {
      return;
    }
    ChildOrder order = new ChildOrder(ra);
    // Child order is suspended while the final layouter runs and restored afterwards.
    order.suspend();

    FinalLayouter postLayout = new FinalLayouter();
    postLayout.setEnabled(true);
    postLayout.doLayout(ra);
    order.restore();
  }
OrthogonalEdgeRouter getOptions() {
    return options;
  }

    /**
     *      Creates a bus consisting of edges with the descriptor info attached.
   */
    private Bus[] getBuses(LayoutGraph ra) {
        // SCOPE_SELECTED without a provider under the edge selector key yields no buses. Any other
        // scope value raises IllegalStateException, also from canLayout.
        if(SCOPE_ALL == scope) {
            return createBuses(ra, ra.edges(), ra.getDataProvider(EDGE_DESCRIPTOR_KEY));
        } else if(SCOPE_SELECTED == scope) {
            DataProvider edgeSelection = ra.getDataProvider(getEdgeSelector());
            EdgeCursor selectedEdges = (edgeSelection != null?new EdgeList(ra.edges(), edgeSelection):new EdgeList()).cursor();
            return createBuses(ra, selectedEdges, ra.getDataProvider(EDGE_DESCRIPTOR_KEY));
        }
        throw new IllegalStateException("Scope is not valid: " + scope);
    }

  /**
   * Computes the bus segments of a bus from the paths of its movable edges.
   * 
   * @param bus the Bus instance.
   * @return an array of two Lists of expanded segments, one List for each direction.
   */
  private List[] computeBusPorts(Bus bus) {
    final BusPaths.BusGraph g = new BusPaths.BusGraph();
    final double maxDistance;
    if (efbEnabled) {
      // The margin is half the minimum distance, but at least 2.5. The defaults, min distance 5
      // and base spacing 10, give 2.5 and a shift of 12.5. With EFB off, the margin is 0 and the
      // shift is just the base spacing.
      maxDistance = Math.max(getMinDistance() * .5, 2.5);
    } else {
      maxDistance = 0.0;
    }
    final double distance = getBaseSpacing() + maxDistance;
    
    // collect bus graph
    final LayoutGraph ra = bus.getGraph();
    for (EdgeCursor ec = bus.getMovableEdges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      g.addPath(roundPath(EdgeShifter.shiftEdge(ra.getEdgeLayout(edge), 
                                      ra.getNodeLayout(edge.getSource()),
                                      ra.getNodeLayout(edge.getTarget()),
                                      distance).getPoints()));
    }
    // finish graph
    g.sweep();
    // build edge groups
    final boolean[] directions = new boolean[]{true, false};

    final List[] result = new List[directions.length];
    for (int i = 0; i < directions.length; ++i) {
      final List edgeGroups = g.buildEdgeGroups(directions[i]);
      result[i] = new ArrayList(edgeGroups.size());
      for (Iterator it = edgeGroups.iterator(); it.hasNext();)  {
        final BusChain chain = (BusChain)it.next();
        PointD pt1 = g.getGraph().getCenter(chain.getFirstNode());
        PointD pt2 = g.getGraph().getCenter(chain.getLastNode());
        // Each chain becomes a segment between the centers of its end nodes, lengthened by the
        // margin at both ends. Index 0 holds the groups built with true and index 1 those built
        // with false; routeBus tests both.
        result[i].add(expandSegment(pt1, pt2, maxDistance));
      }
    }

    return result;
  }
  /**
   * Specifies the grid distance for orthogonal edge routing.
   * @see #getGridStep()
   * @see #isSnapping()
   * @param value the grid distance for bus nodes and edges.
   */
  public void setGridStep(int value) {
    options.setGridStep(value);  
  }
  /**
   * Returns the grid distance used for orthogonal edge routing.
   * @see #isSnapping() 
   * @return the grid distance used for orthogonal edge routing.
   */
  public int getGridStep() {
    return options.getGridStep();
  }
  /**
   * Determines if bend points of an edge are snapped to a multiple of 
   * {@link #getGridStep()}.
   * @see #getGridStep()
   * @param value  <code>true</code> the bend points are snapped to the grid; 
   *               otherwise <code>false</code>.
   */
  public void setSnapping(boolean value) {
   options.setSnapping(value);   
  }

  /**
   * Determines the grid enforcement. 
   * @return <code>true</code> if bend points are snapped to the grid; otherwise <code>false</code>.
   */
  public boolean isSnapping() {
    return options.isSnapping();
  }
  /**
   * Specifies the default space between an edge and another obstacle.
   * @param value the space between an edge and other objects.
   */
  public void setBaseSpacing(int value) {
    options.setBaseSpacing(value);
  }
  /**
   * @return the default space between an edge and another object.
   */
  public int getBaseSpacing() {
    return options.getBaseSpacing();
  }
  /**
   * Sets the default minimal distance between parallel edges.
   * @param value the minimal distance between parallel edges.
   */
  public void setMinDistance(int value) {
    options.setMinDistance(value);
  }
  /**
   * @return the default minimal distance between parallel edges.
   */
  public int getMinDistance() {
    return options.getMinDistance();
  }
  /**
   * Sets the distance between node border and channel.
   * 
   * @see #getGutterWidth()
   * @param value space between border channel and node
   */
  public void setGutterWidth(double value) {
    // set channel spacing
    options.setGutterWidth(value);
  }
  /**
   * @return size of margin between node and border channel
   * 
   * @see #setGutterWidth(double)
   */
  public double getGutterWidth() {
    return options.getGutterWidth();
  }

  /**
   * Specifies whether or not a compact layout approach is used for routing.
   * 
   * @param value <code>true</code> if a compact layout is used; otherwise <code>false</code>.
   */
  public void setCompactLayout(boolean value) {
    options.setCompactLayout(value);
  }
  /**
   * @return <code>true</code> if a compact layout is used; otherwise <code>false</code>.
   */
  public boolean isCompactLayout() {
    return options.isCompactLayout();
  }
  /**
   * Returns the bus multiplicity of the track planner.
   * @return the bus multiplicity
   */
  public int getBusMultiplicity() {
    return busTrackPlanner.getMultiplicity();
  }
  /**
   * Sets the bus multiplicity of the track planner.
   * @param value the bus multiplicity.
   */
  public void setBusMultiplicity(int value) {
    busTrackPlanner.setMultiplicity(value);
  }
  /**
   * Returns the bus distance of the track planner.
   * @return the bus distance.
   */
  public double getBusDistance() {
    return busTrackPlanner.getDistance();
  }
  /**
   * Sets the bus distance of the track planner. The distance is also used as penalty cost
   * of the bus edge router.
   * 
   * @param value the bus distance.
   */
  public void setBusDistance(double value) {
    busTrackPlanner.setDistance(value);
    // Keeps the router's penalty cost equal to the new bus distance.
    busEdgeRouter.setPenaltyCost(busTrackPlanner.getDistance());
  }
  /**
   * Returns the threshold of the bus edge router.
   * @return the threshold.
   */
  public int getRouteCount() {
    return busEdgeRouter.getThreshold();
  }
  /**
   * Sets the threshold of the bus edge router.
   * 
   * @param value the threshold.
   */
  public void setRouteCount(int value) {
    busEdgeRouter.setThreshold(value);
  }
  /**
   * Specifies whether or not this layouter should call the {@link FinalLayouter} after routing 
   * the edges.
   * @return <code>true</code> the  {@link FinalLayouter} is called.
   */
  public boolean isFinalLayout() {
    return finalLayoutEnabled;
  }
    /**
     *      Specifies whether or not this layouter should call the {@link FinalLayouter}
     *     after routing the edges.
     *      
     */
  public void setFinalLayout(boolean enabled) {
    this.finalLayoutEnabled = enabled;
  }
    /**
     *           Returns the <code>EdgeSelector</code>.
     */
    public Object getEdgeSelector() {
        return edgeSelector;
    }
    /**
     *      Sets the descriptor for the edge selector.
     *           
     */
    public void setEdgeSelector(Object descriptor) {
        if(descriptor == null)
            throw new IllegalArgumentException("null");
        this.edgeSelector = descriptor;
    }
    /**
     *      Returns the scope of this layouter.
     *  
     */
    public byte getScope() {
        return scope;
    }
    /**
     *      Specifies the scope of this layouter.
     */
    public void setScope(byte scope) {
        // Any value is stored here. Values other than SCOPE_ALL and SCOPE_SELECTED are rejected
        // when buses are built.
        this.scope = scope;
    }

    public boolean setOption(String key, Object value) {
    // Unknown keys and values of the wrong type return false and change nothing. CenterPC, EFB and
    // ReportAllErrors take a Boolean; MinTLCount and TLMultiplicity take an Integer.
    boolean valueAccepted = false;

    if ("CenterPC".equals(key)) {
      if (!(value instanceof Boolean)) {
        return valueAccepted;
      }
      portPlacer.centerPC = ((Boolean)value).booleanValue();
      valueAccepted = true;
    }
    if ("EFB".equals(key)) {
      if (!(value instanceof Boolean)) {
        return valueAccepted;
      }
      efbEnabled = ((Boolean)value).booleanValue();
      valueAccepted = true;
    }
    if ("MinTLCount".equals(key)) {
      if (!(value instanceof Integer)) {
        return valueAccepted;
      }
      portPlacer.minTLCount = ((Integer)value).intValue();
      valueAccepted = true;
    }
    if ("ReportAllErrors".equals(key)) {
      if (!(value instanceof Boolean)) {
        return valueAccepted;
      }
      reportAllErrors = ((Boolean)value).booleanValue();
      valueAccepted = true;
    }
    if ("TLMultiplicity".equals(key) && value instanceof Integer) {
      portPlacer.tlMultiplicity = ((Integer)value).intValue();
      valueAccepted = true;
    }
        
    return valueAccepted;
  }

    /**
     *      Creates the buses specified by the entries of the EdgeDescriptor dp.
   * @param ra input graph
   * @param edges edge to be routed
   * @param busEdges Bus map
   * @return returns an array of ordered busses
   */
    static Bus[] createBuses(final LayoutGraph ra, EdgeCursor edges, DataProvider busEdges) {
        // first create buses
    final Map buses = new HashMap();
        // toFirst resets the cursor, so a partly consumed cursor is still read completely.
        for (edges.toFirst(); edges.ok(); edges.next()) {
            final Edge edge = edges.edge();
            // An edge without a descriptor gets a fresh key object, so it forms a bus of its own.
            final EdgeBusInfo busInfo =
                    busEdges == null || busEdges.get(edge) == null
            ? new EdgeBusInfo(new Object())
                  : (EdgeBusInfo) busEdges.get(edge);
            Bus bus;
            // Edges with the same bus key share one bus, in cursor order.
            if (buses.containsKey(busInfo.getBusKey())) {
        bus = (Bus) buses.get(busInfo.getBusKey());
            } else {
        bus = new Bus(ra, busInfo.getBusKey());
                buses.put(busInfo.getBusKey(), bus);
            }
            bus.addEdge(edge, busInfo);
        }
    List busList = new ArrayList(buses.values());
        // Sorting uses Bus.compareTo: more nodes first, and ties go to the smaller location sum.
        Collections.sort(busList);
    return (Bus[])busList.toArray(new Bus[busList.size()]);
    }
  /**
   * Returns the debug level for the specified graph.
   * @param g the graph.
   * @return the debug level, <code>0</code> if no debug info is registered.
   */
  static int getDebugLevel(final Graph g) {
    if (g.getDataProvider(DEBUG_INFO_KEY) == null) {
      return 0; // debug mode disabled
    }
    return g.getDataProvider(DEBUG_INFO_KEY).getInt("LEVEL");
  }

  /**
   * Creates or reuses an debug info instance associated with a graph.
   * @param g the graph for which the debug info instance will be created.
   * @return an debug info instance associated with the graph.
   */
  private static NodeIdIndex getOrCreateDebugInfo(final Graph g) {
    // The backbone list is cleared on every call, also when the provider already existed.
    NodeIdIndex dp = (NodeIdIndex)g.getDataProvider(DEBUG_INFO_KEY);
    if (dp == null) {
      dp = DataProviderFactory.newIdIndex();
      g.addDataProvider(DEBUG_INFO_KEY, dp);
    }
    // reset backbone information
    dp.set("BACKBONES", new ElementList());
    return dp;
  }
  /**
   * Adds the backbones from the debug data provider to the graph.
   * @param ra the LayoutGraph.
   */
  private static void createBackboneNodes(final LayoutGraph  ra) {
    // Requires the debug provider with a BACKBONES collection, as set up by getOrCreateDebugInfo.
    final NodeIdIndex businfo = (NodeIdIndex)ra.getDataProvider(DEBUG_INFO_KEY);
    final Collection backbones = (Collection)businfo.get("BACKBONES");
    for (Iterator it = backbones.iterator(); it.hasNext();) {
      final Segment s = (Segment)it.next();
      final Node n = ra.createNode();
      final RectD box = s.getBox();
      // Segments narrower than 5 become vertical bars 5 wide centered on the segment; all others
      // become horizontal bars 5 high.
      if (box.getWidth() < 5) {
        ra.setSize(n, 5, box.getHeight());
        ra.setLocation(n, box.getX() - 2.5, box.getY());
      } else {
        ra.setSize(n, box.getWidth(), 5);
        ra.setLocation(n, box.getX(), box.getY() - 2.5);
      }
      // Copies the info that storeBackbones attached to the segment onto the new node.
      businfo.set(n, businfo.get(s));
    }
  }

  /**
   * Stores the specified backbones in the backbone collection of the debug data provider.
   * @param g the graph whose debug data provider to use.
   * @param backbones the backbones to store.
   */
  private static void storeBackbones(final Graph g, final List backbones) {
    final NodeIdIndex businfo = (NodeIdIndex)g.getDataProvider(DEBUG_INFO_KEY);
    final Collection busSegments = (Collection)businfo.get("BACKBONES");
    for (Iterator it = backbones.iterator(); it.hasNext();) {
      final BackboneEntry be = (BackboneEntry)it.next();
      busSegments.add(be.getSegment());
      // The segment inherits the debug info of its backbone node, so createBackboneNodes can pass
      // it on.
      businfo.set(be.getSegment(), businfo.get(be.getNode()));
    }
  }

  /**
   * Adds all elements of a collection array.
   * @param c the result collection.
   * @param collections the collection array whose elements to add.
   */
  static void addAllCollections(final Collection c, final Collection[] collections) {
    if (collections != null) {
      for (int i = 0; i < collections.length; ++i) {
        c.addAll(collections[i]);
      }
    }
  }

  /**
   * Marks all elements in a list using the specified data provider.
   * @param dp the data provider
   * @param nodes the elements to mark.
   */
  static void markNodes(final NodeIdIndex dp, final ElementList nodes) {
    for (ElementCursor ec = nodes.elementCursor(); ec.ok(); ec.next()) {
      dp.setBool(ec.current(), true);
    }
  }
  static void markEdges(final NodeIdIndex dp, final ElementList edges) { markNodes(dp, edges); }
  static void applyResult(final NodeIdIndex dp, final ElementList edges) { markNodes(dp, edges); }

  /**
   * Reverses the path.
   *
   * @param p the path to reverse.
   * @return the reversed path of the specified path.
   */
  static PointD[] reversePath(final PointD[] p) {
    // Returns a new array and leaves the input unchanged; both arrays share the point objects.
    final PointD[] r = new PointD[p.length];
    for (int i = 0; i < p.length; ++i) {
      r[r.length - 1 - i] = p[i];
    }
    return r;
  }

  /**
   * Checks whether all edge paths are orthogonal.
   * @param ra the LayoutGraph to check.
   * @return <code>true</code> if all edge paths are orthogonal; otherwise <code>false</code>.
   */
  static boolean hasOrthogonalPaths(final LayoutGraph ra) {
    for (EdgeCursor ec = ra.edges(); ec.ok(); ec.next()) {
      final PointD[] points = ra.getPath(ec.edge()).getPoints();
      for (int i = 1; i < points.length; ++i) {
        PointD p1 = points[i - 1];
        PointD p2 = points[i];
        if (!almostEqual(p1.x, p2.x) && !almostEqual(p1.y, p2.y)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Compares two values for equality within a certain range.
   * @param v1 first parameter.
   * @param v2 second parameter.
   */
  static boolean almostEqual(final double v1, final double v2) {
    // The comparison is strict, so a difference of exactly EPSILON is not equal.
    return Math.abs(v1 - v2) < EPSILON;
  }
  /**
   * Compares two values.
   * @param d1 the first value.
   * @param d2 the second value.
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
   * to, or greater than the second.
   */
  static int compareDouble(final double d1, final double d2) {
    // Double.compareTo orders NaN above all values and -0.0 below 0.0, unlike the < and ==
    // operators.
    return new Double(d1).compareTo(new Double(d2));
  }

  /**
   * Ceils a value to the grid.
   * @param d the value to ceil.
   * @return the ceiled value.
   */
  static double ceilToGrid(final double d) {
    return GridMath.ceil(d, 1);
  }

  /**
   * Floors a value to the grid.
   * @param d the value to floor.
   * @return the floored value.
   */
  static double floorToGrid(final double d) {
    return GridMath.floor(d, 1);
  }

  /**
   * Rounds a value to the grid.
   * @param d the value to round.
   * @return the rounded value.
   */
  static double roundToGrid(final double d) {
    return GridMath.round(d, 1);
  }

  /**
   * Rounds the specified double using a given precision.<br>
   * Is used to compare different values up to a given precision.
   * @param d the double to be rounded.
   * @return the rounded double.
   */
  static double roundToPrecision(final double d) {
    return GridMath.round(d, 3);
  }

  /**
   * The double values of the point are rounded to values of a given precision.
   * @param pt the point whose values to round.
   * @return an instance of a PointD with correct rounded values.
   * 
   * @see #roundToPrecision(double)
   */
  static PointD roundPoint(final PointD pt) {
    return new PointD(roundToPrecision(pt.x), roundToPrecision(pt.y));
  }

  /**
   * The double values of the Dimension2D instance are rounded to values of a given precision.
   * @param d the Dimension2D instance whose values to round.
   * @return an instance of a Dimension2D with correct rounded values.
   * 
   * @see #roundToPrecision(double)
   */
  static Dimension2D roundDimension(final Dimension2D d) {
    return new Dimension2D(roundToPrecision(d.getWidth()), roundToPrecision(d.getHeight()));
  }

  /**
   * The double values of the Segment instance are rounded to values of a given precision.
   * @param s the Segment instance whose values to round.
   * @return an instance of a Segment with correct rounded values.
   */
  static Segment roundSegment(final Segment s) {
    return new Segment(roundToPrecision(s.getX1()), roundToPrecision(s.getY1()), roundToPrecision(s.getX2()), roundToPrecision(s.getY2()));
  }

  /**
   * The point values of a path are rounded in place to values of a given 
   * precision.
   * @param points the points of the path.
   * @return the same array with rounded values, or <code>null</code> if <code>points</code> is <code>null</code>.
   */
  static PointD[] roundPath(final PointD[] points) {
    // Modifies and returns the given array.
    if (points == null) {
      return null;
    }
    for (int i = 0; i < points.length; ++i) {
      points[i] = roundPoint(points[i]);
    }
    return points;
  }

  /**
   * Returns the first or last segment of a path with orthogonal connections.
   * @param points the points of an path with orthogonal connections.
   * @param first <code>true</code> returns the first segment of the points, 
   * otherwise the last segment of the points.
   * @return the first or last segment, or <code>null</code> if that segment is not orthogonal.
   */
  static Segment getEndSegment(final PointD[] points, final boolean first) {
    // Needs at least two points. For the last segment, the first point is the path end, so both
    // variants start at the node end. The orthogonality test is exact rather than EPSILON-based.
    final PointD pt1, pt2;
    if (first) {
      // use first edge segment
    pt1 = new PointD(points[0].getX(), points[0].getY());
    pt2 = new PointD(points[1].getX(), points[1].getY());
    } else {
      // use last edge segment
    pt1 = new PointD(points[points.length - 1].getX(),
        points[points.length -1].getY());
    pt2 = new PointD(points[points.length - 2].getX(),
        points[points.length -2].getY());
    }
    if (pt1.getX() != pt2.getX() && pt1.getY() != pt2.getY()) {
      // segment is not orthogonal?
      return null;
    }
    return new Segment(pt1, pt2);
  }

  /**
   * Returns a bounding box that contains the segment modified by a margin.
   * @param segment the segment.
   * @param margin the margin.
   * @return a bounding box that contains the segment modified by a margin.
   */
  static Rectangle2D getSegmentBox(final Segment segment, final double margin) {
    // Example: segment (10, 5) to (0, 5) with margin 2 gives x -2, y 3, width 14, height 4.
    return new Rectangle2D.Double(Math.min(segment.getX1(), segment.getX2()) - margin,
        Math.min(segment.getY1(), segment.getY2()) - margin,
        Math.abs(segment.getX2() - segment.getX1()) + 2 * margin,
        Math.abs(segment.getY2() - segment.getY1()) + 2 * margin);
  }

  /**
   * Computes a rectangle enlarged by a margin.
   * @param x x-coordinate
   * @param y y-coordinate
   * @param w width
   * @param h height
   * @param margin the margin.
   * @return the rectangle.
   */
  static Rectangle2D createRect(final double x, final double y, final double w, final double h, final double margin) {
    return new Rectangle2D.Double(x - margin, y - margin, w + 2 * margin, h + 2 * margin);
  }

  /**
   * Extends a segment by <code>margin</code> units in positive and negative direction.
   * @param pt1 first point of segment.
   * @param pt2 second point of segment.
   * @param margin the margin.
   * @return an expanded segment.
   */
  static LineD expandSegment(final PointD pt1, final PointD pt2, final double margin) {
    // With zero margin, the points are returned in their given order. Otherwise the result runs
    // from the smaller to the larger coordinate. Example: (30, 5) to (10, 5) with margin 2.5 gives
    // (7.5, 5) to (32.5, 5).
    if (almostEqual(margin, 0.0d)) {
      return new LineD(pt1, pt2);
    }
    // Any segment that is not horizontal is treated as vertical at pt1's x.
    if (almostEqual(pt1.getY(), pt2.getY())) {
      // expand horizontal segment
      double min = Math.min(pt1.getX(), pt2.getX());
      double max = Math.max(pt1.getX(), pt2.getX());
      return new LineD(new PointD(min - margin, pt1.getY()),
          new PointD(max + margin, pt1.getY()));
    } else {
      // expand vertical segment
      double min = Math.min(pt1.getY(), pt2.getY());
      double max = Math.max(pt1.getY(), pt2.getY());
      return new LineD(new PointD(pt1.getX(), min - margin),
          new PointD(pt1.getX(), max + margin));
    }
  }

  /**
   * Returns the point where two segments intersect.
   * @param s1 the first segment
   * @param s2 the second segment
   * @param includeEnds <code>true</code> retains intersections at the end points of the first segment,
   * otherwise <code>false</code> drops them.
   * @return the point of intersection or <code>null</code> if no intersection.
   */
  static Point2D intersect(final Segment s1, final Segment s2, final boolean includeEnds) {
    // Returns null unless overlaps reports true, and also for parallel segments.
    if (!s1.overlaps(s2)) {
      return null;
    }
    final double xdiff1 = s1.getX2() - s1.getX1();
    final double ydiff1 = s1.getY2() - s1.getY1();
    final double xdiff2 = s2.getX2() - s2.getX1();
    final double ydiff2 = s2.getY2() - s2.getY1();

    final double x;
    // m is the cross product of the two directions. Zero means parallel or collinear, where no
    // single crossing point exists.
    final double m = (xdiff2 * ydiff1) - (ydiff2 * xdiff1);
    if (m == 0.0d) {
      return null;
    }
    // x is the parameter along s1: 0 at its start, 1 at its end and 0.5 at its midpoint.
    x = ((xdiff2 * (s2.getY1() - s1.getY1())) + (ydiff2 * (s1.getX1() - s2.getX1()))) / m;
    if (!includeEnds && (almostEqual(x, 0.0d) || almostEqual(x, 1.0d))) {
      // cut end point?
      return null;
    }
    return new Point2D.Double(s1.getX1() + (x * xdiff1), s1.getY1() + (x * ydiff1));
  }

  /**
   * Compute intersections with all segments.
   * @param s the layouter segment.
   * @param segments the segments to intersect with.
   * @return an array of all segment intersections.
   */
  static double[] getCrossingDistances(final Segment s, final Collection segments) {
    // Only axis-parallel segments count, tested with exact equality. Results are coordinates along
    // s, x for horizontal s and y otherwise, sorted in ascending order.
    final boolean isHorizontal = s.getY1() == s.getY2();
    final boolean isVertical = s.getX1() == s.getX2();
    if (!isHorizontal && !isVertical) {
      return new double[0];
    }

    // find segments intersecting segments in the direction of the
    // specified segment
    final List result = new ArrayList();
    for (Iterator it = segments.iterator(); it.hasNext();) {
      final Segment segment = (Segment)it.next();
      final boolean snHorizontal = segment.getY1() == segment.getY2();
      final boolean snVertical = segment.getX1() == segment.getX2();
      // Only segments perpendicular to s can cross it.
      if ((snHorizontal || snVertical) &&
          !(isHorizontal && snHorizontal) &&
          !(isVertical && snVertical)) {
      final Point2D p = intersect(segment, s, true);
        if (p != null) {
          result.add(new Double(coordinate(p, isHorizontal)));
        }
      }
    }

    Collections.sort(result);
    return toDoubleArray(result);
  }
  /**
   * Returns all four sides of a NodeLayout.
   * @param nl the {@link NodeLayout}.
   * @return an array of all four sides of a NodeLayout.
   */
  static Segment[] getNodeSides(final NodeLayout nl) {
    final PointD c1 = new PointD(nl.getX(), nl.getY());
    final PointD c2 = new PointD(nl.getX() + nl.getWidth(), nl.getY());
    final PointD c3 = new PointD(nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight());
    final PointD c4 = new PointD(nl.getX(), nl.getY() + nl.getHeight());
    // The side order must match SIDE_MASKS. The third and fourth sides start at c4 and c1, so
    // every side runs toward larger coordinates; placeEdgesAtNode relies on this for minPos and
    // maxPos.
    return new Segment[]{new Segment(c1, c2), new Segment(c2, c3), new Segment(c4, c3), new Segment(c1, c4)};
  }
  /**
   * Computes the point on the way from <code>pt2</code> to <code>pt1</code> at the specified distance.
   * @param pt1 the source point of the vector.
   * @param pt2 the target point of the vector.
   * @param distance the wanted distance.
   * @return a point at the specified distance.
   */
  static PointD pointAtDistance(final PointD pt1, final PointD pt2, final double distance) {
    // If the points are at most distance apart, pt2 is returned. Otherwise the vector is scaled to
    // length minus distance; for example, length 10 and distance 4 give 6.
    final VectorD v = new VectorD(pt1, pt2);
    if (v.length() <= distance) {
      return pt2;
    }
    final double scale = (v.length() - distance) / v.length();
    v.scale(scale);
    return VectorD.translate(pt2, v);
  }

  /**
   * Rounds a value to the next integer that matches a given start value and step.<br>
   *  Note: Code does not round negative values correctly.
   */
  static double roundToStep(final double value, final int start, final int step) {
    return roundToStepBiased(value, start, step, null);
  }

  /**
   * Rounds a value to the next integer that matches a given start value and step.<br>
   *  Note: Code does not round negative values correctly.
   */
  static double roundToStepDirected(final double value, final int start, final int step,
      final boolean roundUp) {
    return roundToStepBiased(value, start, step, roundUp ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Rounds a value to the next integer that matches a given start value and step.<br>
   *  Note: Code does not round negative values correctly.
   */
  private static double roundToStepBiased(final double value, final int start, final int step,
      final Boolean up) {
    // Snaps down onto the grid that starts at start and advances by step, then decides whether to
    // move one step up. Example: value 27, start 0, step 10 gives 20. With up null, the remainder
    // 7 is at least half a step, so the result is 30. With up true it is 30, and with up false it
    // is 20.
    double v2 = (Math.floor((value - start) / (double)step) * (double)step) + (double)start;
    // Rounding to the nearest whole number absorbs floating-point error from the division. The
    // snapped value is integral whenever start and step are integers.
    v2 = Math.floor(0.5 + v2); // work around rounding error
    // A value already on the grid within EPSILON is returned as it is, even when rounding up was
    // requested. For example, 20.00005 stays 20.
    if (almostEqual(value, v2)) {
      return v2;
    }
    if (up != null) {
      if (up.booleanValue()) {
        return v2 + (double)step;
      }
    } else {
      // Reached only when no direction was requested. A remainder of exactly half a step rounds
      // up, so 25 becomes 30.
      if (Math.abs(value - v2) >= (0.5 * (double)step)) {
        return v2 + (double)step;
      }
    }
    return v2;
  }

  /**
   * Rounds a value to the next integer that matches a given start value and step and 
   * lies within an interval.<br>
   * Note: Code does not round negative values correctly.
   */
  static double roundToStepInRange(final double value, final int start, final int step,
      final double lower, final double upper) {
    // Snaps to the nearest grid value, then moves at most one step up and one step down to land in
    // [lower, upper]. Example: 12 with start 0, step 10 and range [15, 25] gives 10, then 20. NaN
    // means no grid value fits: the range [13, 17] goes 10, 20, 10 and then returns NaN.
    double result = roundToStep(value, start, step);
    if (result < lower) {
      result += step;
    }
    if (result > upper) {
      result -= step;
    }
    if (result < lower) {
      return Double.NaN;
    }
    return result;
  }

  /**
   * Returns the x or y coordinate of a point.
   * @param p the point.
   * @param useX <code>true</code> the x coordinate of the point is used; otherwise <code>false</code>.
   */
  static double coordinate(final Point2D p, final boolean useX) {
    return useX ? p.getX() : p.getY();
  }

  /**
   * Returns the x or y coordinate of a point.
   * @param p the point.
   * @param useX <code>true</code> the x coordinate of the point is used; otherwise <code>false</code>.
   */
  static double coordinate(final PointD p, final boolean useX) {
    return useX ? p.getX() : p.getY();
  }

  /**
   * Converts a collection of double values to an array.
   * @param values the collection of double values.
   * @return an array of the double collection.
   */
  static double[] toDoubleArray(final Collection values) {
    // Every element must be a Double; anything else raises ClassCastException.
    final double[] result = new double[values.size()];
    int count = 0;
    for (Iterator it = values.iterator(); it.hasNext();) {
      result[count++] = ((Double)it.next()).doubleValue();
    }
    return result;
  }

  /**
   * The {@link PortPlacer} assigns represented edges to ports.
   */
  class PortPlacer {
    /**
     * Specifies in {@link #computeTrackCoordinates} whether or not one center track is always
     * used.
     */
    private boolean centerPC = true;
    /**
     * Upper bound for the number of tracks used at a node side.
     */
    private int minTLCount = 20;
    /**
     * Number of tracks per node record at a node.
     */
    private int tlMultiplicity = 3;

    /**
     * Assigns ports to all nodes of a bus.
     * @param bus the Bus whose nodes should be assigned with ports.
     */
    void assignPorts(final Bus bus) {
      // retrieve port constraint data provider
      final DataProvider portConstraints =
        bus.getGraph().getDataProvider(PortConstraints.KEY);

      // assign ports for all bus nodes
      for (NodeCursor nc = bus.getNodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        // Number of this bus's node records at n. Tracks are placed only when more than one record
        // shares the node, with tlMultiplicity tracks per record. Example: 2 records and
        // multiplicity 3 request 6 tracks.
        final int count = bus.getRecordsAt(nc.node()).size();
        int mask = 0;
        PortConstraints constraints = new PortConstraints();
        if (portConstraints != null && portConstraints.get(n) != null) { 
          // module port assignment
          for (Iterator it = ((PortConstraints)portConstraints.get(n)).entries();
               it.hasNext();) {
            final PortConstraint pc = ((PortConstraints.Entry)it.next()).getConstraint();
            // Fixed constraints are kept as given, and so is every constraint at a node with at
            // most one record. The others only contribute their sides, on which tracks are
            // generated. If every given constraint is fixed, the mask stays 0 and no side gets
            // tracks.
            if (pc.isFixed() || count <= 1) {
              // add fixed port constraint
              constraints.add(pc, 1);
            } else {
              // add side mask
              mask |= pc.getSideMask();
            }
          }
        } else {
          // general port assignment
          mask = 255;
        }

        // bus start or end point? place edges around node
        if (count > 1) {
          // Without given constraints, mask 255 enables all four sides. Every bus node gets node
          // info, even when its constraint set is empty.
          placeEdgesAtNode(bus.getGraph(), n, count * tlMultiplicity, mask, constraints);
        }

        // remember node info
        bus.setNodeInfo(n, constraints);
      }
    }

    /**
     * Selects and register all side segments.
     * @param ra the main LayoutGraph.
     * @param n the Node whose edges should be placed.
     * @param count the desired number of free tracks per side.
     * @param mask the mask defines on which side a port has to be set.
     * @param pcs the provided port constraints for n.
     */
    void placeEdgesAtNode(final LayoutGraph ra, final Node n, final int count,
        final int mask, final PortConstraints pcs) {
    // list of orthogonal end segments near n
    final List segments = new ArrayList();

    Segment currentSegment = null;
    boolean isSource = true;
    // determine segments for all source side edges at a node
    for (Edge e = n.getFirstEdge(); e != null; e = e.getNextEdge()) {
      // Every edge at n contributes its first segment here and its last segment in the loop below.
      // Segments that are not orthogonal are skipped.
      final PointD[] points = ra.getPath(e).getPoints();
      currentSegment = getEndSegment(points, isSource);
      // segment is not orthogonal?
      if (currentSegment == null) {
        continue;
      }
      segments.add(roundSegment(currentSegment));
    }
    isSource = false;
    {
      // determine segments for all target side edges at a node
      for (Edge e = n.getLastEdge(); e != null; e = e.getPrevEdge()) {
        PointD[] points = ra.getPath(e).getPoints();
        currentSegment = getEndSegment(points, isSource);
        // segment is not orthogonal?
        if (currentSegment == null) {
          continue;
        }
        segments.add(roundSegment(currentSegment));
      }
    }
    // get node and node location
    final NodeLayout nl = ra.getNodeLayout(n);
    final PointD location = ra.getCenter(n);

    // get node sides
    final Segment[] nodeSides = getNodeSides(nl);

    // compute crossing distances and register port constraints for each side segment
    for (int i = 0; i < nodeSides.length; ++i) {
      // SIDE_MASKS is indexed in getNodeSides order: the side at the node's y gets 1, right 4,
      // bottom 2 and left 8. Sides whose bit is not in mask get no tracks.
      if ((mask & SIDE_MASKS[i]) == 0) {
        continue;
      }
      final Segment side = roundSegment(nodeSides[i]);
      // compute crossing distances for this side
      final boolean onXAxis = side.getY1() == side.getY2();
      // This is the offset of the side from the node center, perpendicular to the side. For a node
      // at (0, 0) of size 40 x 20, the side at y 0 gives 0 - 10 = -10.
      final double distance = coordinate(side.getStartPoint(), !onXAxis) - coordinate(location, !onXAxis);
      final double minPos = roundToPrecision(coordinate(side.getStartPoint(), onXAxis));
      final double maxPos = roundToPrecision(coordinate(side.getEndPoint(), onXAxis));
      // The scale grows linearly from 0.2 at the center to 0.3 at the ends of the side. Example:
      // on a side 40 long, a track 10 from the center gets 0.005 * 10 + 0.2 = 0.25.
      final double stretch = 0.2 / (maxPos - minPos);
      final double[] crossings = getCrossingDistances(side, segments);
      final List tracks = distributeTracks(count, crossings, minPos, maxPos, onXAxis);
      for (Iterator it = tracks.iterator(); it.hasNext();)  {
        // use modified side segment to add constraint
        final Double dCrossing = (Double)it.next();
        // Track coordinates are absolute, while constraints take offsets from the node center.
        final double crossing = dCrossing.doubleValue() - coordinate(location, onXAxis);
        final double scale = stretch * Math.abs(crossing) + 0.2;
        if (onXAxis) {
          // Arguments are (x offset, y offset). Along horizontal sides the track gives x and the
          // side offset gives y; vertical sides swap the two.
          pcs.add(PortConstraint.create(crossing, distance, SIDE_MASKS[i], scale), 1);
        } else {
          pcs.add(PortConstraint.create(distance, crossing, SIDE_MASKS[i], scale), 1);
        }
      }
    }
    }

    /**
     * Distributes the tracks so that they do not overlap with the given
     * crossings.
     * @param tlCount the desired number of tracks.
     * @param crossings the crossing coordinates.
     * @param min the minimal track coordinate.
     * @param max the maximal track coordinate.
     * @param isHorizontal the crossings are only horizontal.
     * @return an list of non overlapping track coordinates.
     */
    private ArrayList distributeTracks(final int tlCount, final double[] crossings,
        final double min, final double max, final boolean isHorizontal) {
      // distribute tracks between crossings
      final int[] distances = countTracksPerSegment(crossings, min, max, isHorizontal);
      int totalCount = 0;
      for (int i = 0; i < distances.length; ++i) {
        totalCount += distances[i];
      }

      // compute final track count
      int trackCount = Math.min(totalCount, Math.min(minTLCount, tlCount));
      // place tracks between crossings
      final ArrayList edgeTracks = new ArrayList(trackCount);
      // The track count is the smallest of total capacity, minTLCount and the requested count.
      // Example: capacity 12, minTLCount 20 and 6 requested give 6.
      int trackLeft = trackCount;
      double from = min;
      int distSize = distances.length - 1;
      // Each gap before the last gets a share proportional to its capacity, rounded up. The last
      // gap takes whatever is left, so rounding never loses tracks. Example: capacities 4 and 8
      // with 6 tracks give ceil(6 * 4 / 12) = 2 for the first gap, raised to 3 in center mode, and
      // the remaining 3 for the last gap. The loop stops once no capacity is left.
      for (int i = 0; i < distSize && totalCount > 0; ++i) {
        final double to = crossings[i];
        final int distance = distances[i];
        // compute number of tracks between dist
        int count = (int)Math.ceil((double)(trackLeft * distance) / (double)totalCount);
        // An odd count lets the center track sit between equal numbers of tracks on both sides.
        // The extra track is absorbed because the tracks actually produced are subtracted below.
        if (centerPC) {
          // ensure odd number of tracks
          count = ((count & 1) == 0) ? count + 1 : count;
        }
        // compute and add tracks
        final Collection result = computeTrackCoordinates(count, from, to - getMinDistance(),
                isHorizontal);
        edgeTracks.addAll(result);
        // Subtracting the tracks actually produced keeps the remainder right when a gap yields
        // fewer than planned. A remainder of zero or less gives the last gap no tracks.
        trackLeft -= result.size();
        totalCount -= distance;
        // The next gap starts one minimum distance after the crossing, mirroring the clearance
        // kept before it.
        from = to + getMinDistance();
      }
      // add trunks for last segment
      edgeTracks.addAll(computeTrackCoordinates(trackLeft, from, max, isHorizontal));
      return edgeTracks;
    }

    /**
     * Places up to count track coordinates in [min, max], fewer when the interval or the grid
     * leaves no room. An inverted interval or a count of zero or less gives an empty list.
     */
    ArrayList computeTrackCoordinates(final int count, final double min,
        final double max, final boolean isHorizontal) {
    if (max < min || count <= 0) {
      return new ArrayList(1);
    }
    final ArrayList tracks = new ArrayList(count);
    if (isSnapping()) {
      final int fixedTrackCoordinate = (int)(isHorizontal ?
        options.getTrackSpacing().getMin() :
        options.getTrackSpacing().getMax());
      // determine available coordinates for snapping and distance between tracks
      final double[] bounds = getTrackBounds(min, max, isHorizontal);
      final double bend = bounds[0];
      final double lower = bounds[1];
      final double upper = bounds[2];
      // no available tracks?
      if (upper < lower) {
        return tracks;
      }
      final int availableTracks = countTracks(min, max, isHorizontal);
      // The center track is placed first. If no grid line near the middle lies between lower and
      // upper, no tracks are placed at all.
      if (centerPC) {
        // first add central track
        final double p = roundToStepInRange(0.5 * (min + max), fixedTrackCoordinate, getGridStep(), lower, upper);
        // no central track?
        if (Double.isNaN(p)) {
          return tracks;
        }
        tracks.add(new Double(p));
        // add tracks around central track
        final double distance = ((count == 1) ? bend : bend * Math.max(1.0, Math.floor(Math.floor(0.5 * (availableTracks - 1)) / Math.ceil(0.5 * (count - 1)))));
        // The spacing widens the grid spacing so the requested tracks spread over the available
        // ones. Example: 9 available and 3 requested give floor(4 / 1) = 4, so tracks sit 4
        // spacings apart. Tracks are added alternately below and above the center.
        for (int i = 1; tracks.size() < count; ++i) {
          final double below = p - distance * i;
          if (min <= below) {
            tracks.add(new Double(Math.floor(below + 0.5d)));
          }
          final double above = p + distance * i;
          if (above <= max && tracks.size() < count) {
            tracks.add(new Double(Math.floor(above + 0.5d)));
          }
          // Ends the search once both directions have left [min, max]. Without this check the loop
          // would not end when fewer tracks fit than requested.
          if (below < min && max < above) {
            // reached left and right restrictions?
            // no more tracks can be found
            break;
          }
        }
      } else {
        // Without a center track, tracks start at lower in equal steps. Example: 9 available and 3
        // requested give 4 spacings, so tracks sit at lower, lower + 4 and lower + 8 spacings.
        final double distance =
          ((count == 1) ? bend : bend * Math.max(1.0, Math.floor((availableTracks - 1) / (double)(count - 1))));
        for (double p = lower; tracks.size() < count && p <= upper; p += distance) {
          tracks.add(new Double(Math.floor(p + 0.5d)));
        }
      }
    } else {
      // freestyle channel routing
      final double gridMin = floorToGrid(min);
      final double gridMax = ceilToGrid(max);
      if (centerPC) {
        // first add central track
        final double p = 0.5 * (gridMin + gridMax);
        tracks.add(new Double(roundToGrid(p)));
        // add tracks around central track
        final double distance = Math.max(Math.floor((gridMax - gridMin) / (double)count), getMinDistance());
        // Tracks go out from the center in pairs, at least the minimum distance apart and within
        // half the width. Example: 0 to 60 with 3 tracks gives spacing 20, so the tracks are 30,
        // 50 and 10.
        for (double offset = distance; tracks.size() < count && offset <= 0.5 * (gridMax - gridMin); offset += distance) {
          tracks.add(new Double(roundToGrid(p + offset)));
          if (tracks.size() < count) {
            tracks.add(new Double(roundToGrid(p - offset)));
          }
        }
      } else {
        final double bend = (count == 1) ? getMinDistance() : Math.max(Math.floor((gridMax - gridMin) / (count - 1)), getMinDistance());
        // The first track is shifted by half the unused remainder so the row is centered. Tracks
        // continue up to gridMax, at most count of them. Example: 0 to 60 with 3 tracks gives
        // spacing 30 and tracks at 0, 30 and 60.
        for (double p = gridMin + 0.5 * roundToGrid((gridMax - gridMin) % bend); tracks.size() < count && p <= gridMax; p += bend) {
          tracks.add(new Double(roundToGrid(p)));
        }
      }
    }

    return tracks;
    }

    /**
     * Count number of tracks at side of node.
     * @param crossings the crossings of orthogonal segments in the neighbourhood.
     * @param minPos the minimal orthogonal position of the node side.
     * @param maxPos the maximal orthogonal position of the node side.
     * @param onXAxis <code>true</code> if the tracks are parallel to the x-axis; <code>false</code> if the tracks 
     *                are parallel to y-axis.
     */
    int[] countTracksPerSegment(final double[] crossings, final double minPos,
        final double maxPos, final boolean onXAxis) {
      // Splits [minPos, maxPos] into the gaps left between crossings. Each crossing keeps a
      // clearance of the minimum distance, but at least 1, on both sides. Crossings are used in
      // array order as successive boundaries. The result has one entry per crossing plus one for
      // the part after the last crossing.
      final double distance = Math.max(getMinDistance(), 1.0);
      double from = minPos;
      final int[] result = new int[crossings.length + 1];
      for (int i = 0; i < crossings.length; ++i) {
        final double to = crossings[i];
        result[i] += countTracks(from, to - distance, onXAxis);
        from = to + distance;
      }
      result[result.length - 1] += countTracks(from, maxPos, onXAxis);
      return result;
    }

    /**
     * Count number of tracks between min and max.
     * @param min the minimal orthogonal position of the node side.
     * @param max the maximal orthogonal position of the node side.
     * @param isHorizontal <code>true</code> if the tracks are parallel to the x-axis; <code>false</code> if the tracks 
     *                are parallel to y-axis.
     */
    int countTracks(double min, double max, final boolean isHorizontal) {
    // Returns the capacity of [min, max]. It follows the same spacing rules as
    // computeTrackCoordinates, because distributeTracks shares tracks out in proportion to these
    // counts. An inverted interval holds no tracks.
    if (max < min) {
      return 0;
    }
    int result = 0;
    if (isSnapping()) {
      final double[] coords = getTrackBounds(min, max, isHorizontal);
      // determine available coordinates for snapping and distance between tracks
      final double distance = coords[0];
      final double lower = coords[1];
      final double upper = coords[2];
      // no available tracks?
      if (upper < lower) {
        return 0;
      }
      // Center mode counts the center track plus every grid track that fits below and above it.
      // Example: lower 0, upper 40, center 20, spacing 10 give 1 + 2 + 2 = 5. If no center grid
      // line fits, the interval counts as empty.
      if (centerPC) {
        final int fixedTrackCoordinate = (int)(isHorizontal?
                options.getTrackSpacing().getMin() :
                options.getTrackSpacing().getMax());
        // determine central track
        double p = roundToStepInRange(0.5 * (min + max), fixedTrackCoordinate, getGridStep(), lower, upper);
        // no central track?
        if (Double.isNaN(p)) {
          return 0;
        }
        // count tracks around central track
        result += 1 + (int)Math.floor((upper - p) / distance) + (int)Math.floor((p - lower) / distance);
      } else {
        // count tracks
        result += 1 + (int)Math.floor((upper - lower) / distance);
      }
    } else {
      // Without snapping, the spacing is the minimum distance. A width of 40 with minimum distance
      // 5 gives 1 + 2 * 4 = 9 in center mode and 1 + 8 = 9 otherwise. An interval of zero width
      // still counts one track.
      if (centerPC) {
        result += 1 + (2 * (int)Math.floor((0.5 * (max - min)) / getMinDistance()));
      } else {
        result += 1 + (int)Math.floor((max - min) / getMinDistance());
      }
    }
    return result;
    }

    /**
     * Computes the possible tracks between two coordinates using snapping.
     * 
     * @param min the minimal coordinate
     * @param max the maximal coordinate
     * @param isHorizontal <code>true</code> if the tracks are parallel to the x-axis; <code>false</code> if the tracks 
     *                are parallel to y-axis.
     *                
     * @return An array containing the computed values: <code>{bend, lower, upper}</code>.<br>
     *         It is <code>bend</code> is the possible distance between two adjacent tracks; <code>lower</code>
     *         is the first possible track coordinate; <code>upper</code> is the last possible track
     *         coordinate between <code>min</code> and <code>max</code>.
     */
    private double[] getTrackBounds(double min, double max, final boolean isHorizontal) {
      // The grid anchor is the track spacing minimum for horizontal tracks and the maximum for
      // vertical ones. countTracks and computeTrackCoordinates both use this triple, so they count
      // and place the same grid positions.
      final int fixedTrackCoordinate = (int)(isHorizontal ?
          options.getTrackSpacing().getMin() : options.getTrackSpacing().getMax());
      // Track spacing is the minimum distance rounded up to a multiple of the grid step, and never
      // below 1. Example: min distance 5 with grid step 10 gives 10, and min distance 15 gives 20.
      final double distance = Math.max(1.0, Math.ceil(getMinDistance() / (double)getGridStep()) * getGridStep()); 
      // find first grid coordinate aligned with the fixed coordinate
      final double lower = roundToStepDirected(min, fixedTrackCoordinate, getGridStep(), true); 
      // find last grid coordinate
      final double upper = roundToStepDirected(max, fixedTrackCoordinate, getGridStep(), false);

      // lower is min rounded up and upper is max rounded down onto the anchored grid. Example: min
      // 13, max 47, anchor 0, step 10 give 20 and 40. upper below lower means no grid line lies in
      // the interval.
      return new double[]{distance, lower, upper};
    }

  }
      
  static class BusChain {
    /**
     * The first node of the chain.
     */
    private final Node firstNode;
    /**
     * The last node of the chain.
     */
    private final Node lastNode;
    /**
     * The length of the chain.
     */
    private final double length;
    /**
     * The edge list of the chain.
     */
    private final EdgeList edges;
    /**
     * Builds a trunk in the specified graph starting at the specified node.
     * @param graph the graph to search in.
     * @param node the node to start.
     * @param isHorizontal <code>true</code> the trunk should run horizontally, otherwise
     * the trunk run vertically.
     * @return the trunk for the given layout graph and start Node.
     */
    static BusChain buildChain(final LayoutGraph graph, final Node node, final boolean isHorizontal) {
      final EdgeList edges = new EdgeList();
      Node currentNode = node;
      Edge next = findNextEdge(graph, currentNode, isHorizontal);

      // Each step moves to a neighbor with strictly larger x (horizontal) or y (vertical) on the
      // same line. The walk therefore cannot cycle, and chains run toward larger coordinates.
      while (next != null) {
      	currentNode = next.getOpposite(currentNode);
        edges.add(next);
        next = findNextEdge(graph, currentNode, isHorizontal);
      }

      if (!edges.isEmpty()) {
      	return new BusChain(edges, node, currentNode,
      			  graph.getCenter(node).distanceTo(graph.getCenter(currentNode)));
      }
      // create an empty chain instance
      return new BusChain();
    }
    /**
     * Finds the edge leading from this node to a node that lies
     * in bus direction on the same line.
     * @return the edge found;
     * or <code>null</code> if no edge is found.
     */
    private static Edge findNextEdge(final LayoutGraph graph, final Node node, final boolean isHorizontal) {
      final PointD centerPoint = graph.getCenter(node);
      for (EdgeCursor ec = node.getEdges(); ec.ok(); ec.next()) {
        final PointD opposite = graph.getCenter(ec.edge().getOpposite(node));
        // The first qualifying edge wins. Centers within EPSILON count as being on the same line.
        if ((isHorizontal && almostEqual(centerPoint.getY(), opposite.getY()) && centerPoint.getX() < opposite.getX()) ||
            (!isHorizontal && almostEqual(centerPoint.getX(), opposite.getX()) && centerPoint.getY() < opposite.getY())) {
          return ec.edge();
        }
      }

      return null;
    }
    
    /**
     * Creates an empty BusChain instance.
     */
    private BusChain() {
    		this.edges = new EdgeList();
    		this.firstNode = null;
    		this.lastNode = null;
    		// An empty chain has no end nodes and a length below that of every real chain.
    		this.length = Double.NEGATIVE_INFINITY;
    }

    /**
     * Creates an instance of the BusChain class.
     *
     * @param edges the edges of the chain.
     * @param first the first node of the edges.
     * @param last the last node of the edges.
     * @param length the length of the chain.
     */
    private BusChain(final EdgeList edges, final Node first, final Node last, 
                           final double length) {
      this.edges = edges;
      this.firstNode = first;
      this.lastNode = last;
      this.length = length;
    }
    
    EdgeList getEdges() {
    		return edges;
    }
    /**
     * Returns the first node of the edges.
     */
    Node getFirstNode() {
    		return firstNode;
    }
    /**
     * Returns the last node of the edges.
     */     
    Node getLastNode() {
    		return lastNode;
    }
    /**
     * Returns the length of the chain.
     * @return The length of the chain.
     */
    double getLength() {
        return length;
      }
    /**
     * Returns a String representation of this instance.
     */
    public String toString() {
      return new StringBuffer().append("[")
          .append("first=").append(firstNode)
          .append(" last=").append(lastNode)
          .append(" length=").append(length)
          .append("]").toString();
    }
  }

    /**
     *      Stores the movable node records of a bus in insertion order.
     *  
     */
    private static class MovableNodeSet {
        /**
         * The map gives each descriptor's list cell, so removal needs no search while the list
         * keeps insertion order. Adding a present descriptor or removing an absent one has no
         * effect.
         */
        final Map nodeMap;
        final ElementList nodeList;
        MovableNodeSet() {
            nodeMap = new HashMap();
            nodeList = new ElementList();
        }
        void clear() {
            nodeMap.clear();
            nodeList.clear();
        }
        void add(Object descriptor) {
            if(!nodeMap.containsKey(descriptor)) {
                ListCell c = nodeList.addCell(descriptor);
                nodeMap.put(descriptor, c);
            }
        }
        void remove(Object descriptor) {
            if(nodeMap.containsKey(descriptor)) {
                ListCell c = (ListCell)nodeMap.remove(descriptor);
                nodeList.removeCell(c);
            }
        }
        Iterator iterator() {
            return nodeList.iterator();
        }
        int size() {
            return nodeMap.size();
        }
    }

    /**
     * Representation of a bus consisting of edges, nodes, and 
     * different bus properties.
     */
    static class Bus implements Comparable {
      /**
       * Reference to the underlying graph.
       */
      private final LayoutGraph graph;
      /**
       * The id of this bus.
       */
      private final Object id;

      /**
       * Reference to the edges of this bus.
       */
      private final EdgeList edges;
      /**
       * Reference to all movable edges of this bus.
       */
      private final EdgeList movableEdges;
      /**
       * Reference to all fixed edges attached with this bus.
       */
      private final EdgeList fixedEdges;
      /**
       * Reference to the nodes of this bus.
       */
      private final NodeList nodes;
      /**
       * Maps nodes to their node records.
       */
      private final NodeMap nodeRecords;
      /**
       * Stores information about the nodes attached with this bus: 
       * desired assignable port constraints.
       */
      private final NodeMap nodeInfo;
      /**
       * A mapping from edges to their source node records.
       */
      private final EdgeMap startRecords;
      /**
       * A mapping from edges to their terminal node records.
       */
      private final EdgeMap endRecords;
      /**
       * Sum of the node locations of this bus; used to order buses of equal node count.
       */
      private long length;
      /**
       * Reference to the node record of this bus.
       */
      private final ElementList records;
      /**
       * Reference to the movable node records of this bus.
       */
      private final MovableNodeSet movableNodes;

      /**
       * Creates a new bus instance.
       * @param ra the LayoutGraph reference.
       * @see #addEdge(Edge, EdgeBusInfo)
       */
      Bus(final LayoutGraph ra, final Object id) {
        this.graph = ra;
        this.id = id;
        this.length = 0L;
        this.edges = new EdgeList();
        this.movableEdges = new EdgeList();
        this.fixedEdges = new EdgeList();
        this.nodes = new NodeList();
        this.nodeRecords = DataProviderFactory.newNodeMap();
          this.nodeInfo = DataProviderFactory.newNodeMap();
          this.startRecords = DataProviderFactory.newEdgeMap();
          this.endRecords = DataProviderFactory.newEdgeMap();
        this.movableNodes = new MovableNodeSet();
        this.records = new ElementList();
      }

      /**
       * Adds an edge to this bus and registers the edge's nodes.
       * @param e the edge to be added to this bus.
       * @param info the bus information for the new edge.
       */
      void addEdge(final Edge e, final EdgeBusInfo info) {
        // connectEnd fills the start record map for every added edge, so adding an edge twice is
        // rejected.
        if (containsEdge(e)) {
          throw new IllegalArgumentException("Edge is already part of this bus: " + e);
        }
        // add edge to bus
        edges.add(e);
        if (info.isMovable()) {
          movableEdges.add(e);
        } else {
          fixedEdges.add(e);
        }

        // connect source
        connectEnd(e, info, true);
        // connect target
        connectEnd(e, info, false);
      }

      /**
       * Connects a terminal node of the specified edge to this instance.
       * @param e the edge to connect.
       * @param source <code>true</code> connects the source node of the edge; otherwise
       * the terminal node.
       */
      private void connectEnd(final Edge e, final EdgeBusInfo info, final boolean source) {
        // get node
        final Node node = source ? e.getSource() : e.getTarget();
        // get node id
        final Object nodeId = source ? info.getSourceId() : info.getTargetId();

        // The node is registered first, because getRecord below needs its record map.
        addNode(node);
        // register node with this bus
        // add record
        NodeRecord nr = getRecord(node, nodeId);
        // A new record starts in the movable set and leaves it once a movable edge connects at it.
        // Records reached only by fixed edges stay in it.
        if (nr == null) {
          // create new node record
          nr = new NodeRecord(node, nodeId);
          ((Map)nodeRecords.get(node)).put(nodeId, nr);
          // add record to list of all records
          records.add(nr);
          // add list of movable node records
          movableNodes.add(nr);
        }
        // Each movable edge overwrites the location with its rounded end point, so the last one
        // added decides.
        if (info.isMovable()) {
          // edge is movable and belongs to this nr
          movableNodes.remove(nr);
          // set nodeRecord location
          nr.setLocation(source ? roundPoint(graph.getSourcePointAbs(e)) : roundPoint(graph.getTargetPointAbs(e)));
        }
        (source ? startRecords : endRecords).set(e, nr);

        // add edge to the node records's temporary edge list
        nr.edgeList.add(e);

        final Collection candidates = AlternativeFinder.findCandidates(graph, e, source);
        // find alternative nodes for the edge
        final Collection alternatives = AlternativeFinder.findAlternatives(graph, e, candidates, source);
        // Alternatives are stored only when some were found; otherwise the field stays null.
        if (alternatives != null && !alternatives.isEmpty()) {
          nr.alternatives = alternatives;
        }
      }

      /**
       * Register a node with this bus instance.
       * @param n the node to register.
       */
      private void addNode(final Node n) {
        // Throws IllegalArgumentException for a node of another graph.
        if (!graph.contains(n)) {
          throw new IllegalArgumentException("This graph does not contain the node " + n.toString());
        }
        if(!containsNode(n)) {
          nodes.add(n);
          // init record map for node
          nodeRecords.set(n, new HashMap());
          // add location of node to the bus ordering value
          final PointD pt = ((LayoutGraph)n.getGraph()).getLocation(n);
          // Each coordinate is truncated to long before summing. Example: a node at (10.7, 20.2)
          // adds 30.
          length += (long)pt.getX() + (long)pt.getY();
        }
      }

      /**
       * Resets this bus instance. That means all movable edges
       * become fixed and all port locations are removed.
       */
      private void reset() {
        // change all movable edges to fixed
        fixedEdges.addAll(movableEdges);
        // Moves the movable edges to the fixed list, clears every record location and returns all
        // records to the movable set.
        movableEdges.clear();

        // remove all assigned ports of this bus
        for (ElementCursor ec = records.elementCursor(); ec.ok(); ec.next()) {
          final NodeRecord nr = (NodeRecord)ec.current();
          // reset location
          nr.setLocation((PointD)null);
          // add records
          movableNodes.add(nr);
        }
      }
      /**
       * Adds a port constraint to the node information of this bus.
       * @param n the node to remember port assignment information for.
       * @param portConstraints the set of port constraints.
       */
      void setNodeInfo(final Node n, final PortConstraints portConstraints) {
        nodeInfo.set(n, portConstraints);
      }

      /**
       * Accessor method that returns the node information.
       * @return the node information.
       * @see #setNodeInfo(Node, PortConstraints)
       */
      NodeMap getNodeInfo() {
        return nodeInfo;
      }

      /**
       * Checks if this bus instance contains an edge.
       * @param e the edge to be checked.
       * @return <code>true</code> edge belongs to this bus; otherwise <code>false</code>.
       */
      boolean containsEdge(final Edge e) {
        return startRecords.get(e) != null;
      }

      /**
       * Checks if this bus instance contains a node.
       * @param n the node to be checked.
       * @return <code>true</code> node belongs to this bus; otherwise <code>false</code>.
       */
      boolean containsNode(final Node n) {
        return nodeRecords.get(n) != null;
      }
      /**
       * Returns the node records of a node.
       * @param n the node whose node records should be returned.
       * @return a collection of the node records of the node.
       */
      Collection getRecordsAt(final Node n) {
        // Works only for nodes of this bus, since other nodes have no record map.
        return ((Map)nodeRecords.get(n)).values();
      }
      /**
       * Finds a node record in this bus instance identified by the given id.
       * @param n the Node whose record is searched.
       * @param nodeId the id of the record.
       * @return a Node record in this bus instance identified by the given id.
       */
      NodeRecord getRecord(final Node n, final Object nodeId) {
        return (NodeRecord)((Map)nodeRecords.get(n)).get(nodeId);
      }
      /**
       * Finds the startRecord of the specified Edge.
       * @param e the Edge whose startRecord should be returned.
       */
      NodeRecord getStartRecord(final Edge e) {
        return (NodeRecord)startRecords.get(e);
      }
      /**
       * Finds the endRecord of the specified Edge.
       * @param e the Edge whose endRecord should be returned.
       */
      NodeRecord getEndRecord(final Edge e) {
        return (NodeRecord)endRecords.get(e);
      }

      /**
       * Accessor method that returns the id of this bus.
       */
      Object getId() {
        return id;
      }

      /**
       * Accessor method that returns the graph of this bus instance.
       * @return the graph of this bus instance.
       */
      LayoutGraph getGraph() {
        return graph;
      }

      /**
       * Returns an iteration of the edges of this bus.
       * @return an iteration of the edges of this bus.
       */
      EdgeCursor getEdges() {
        return edges.cursor();
      }

      /**
       * Returns an iteration of all movable edges of this bus.
       */
      EdgeCursor getMovableEdges() {
        return movableEdges.cursor();
      }
      /**
       * Returns an iteration of all fixed edges of this bus.
       */
      EdgeCursor getFixedEdges() {
        return fixedEdges.cursor();
      }

      /**
       * Returns an iteration of the nodes of this bus.
       * @return an iteration of the nodes of this bus.
       */
      NodeCursor getNodes() {
        return nodes.cursor();
      }

      /**
       * Returns the node records of this bus.
       * @return an unmodifiable collection of the node records of this bus.
       */
      Collection getRecordList() {
        return Collections.unmodifiableCollection(records);
      }

      /**
       * Returns the movable node records of this bus.
       */
      Collection getMovableRecords() {
        return Collections.unmodifiableCollection(movableNodes.nodeList);
      }

      /**
       * Compares this Object with the specified Object for order.
       * @param obj the Object to be compared.
       * @return a negative integer, zero, or a positive integer as this Object is less than,
       * equal to, or greater than the specified Object.
       */
      public int compareTo(final Object obj) {
        final Bus other = (Bus)obj;

        // The arguments are swapped, so buses with more nodes sort first.
        int result = NumberComparator.compare(other.nodes.size(), nodes.size());
        if (result != 0) {
          return result;
        }
        // Equal node counts fall back to the location sum, smaller first.
        return length == other.length ? 0 : (length < other.length ? -1 : 1);
      }

      /**
       * Returns a String representation of this instance.
       */
      public String toString()
      {
        return new StringBuffer().append("[")
            .append("n=").append(nodes.size())
            .append(" e=").append(edges.size())
            .append(" movable=").append(movableNodes.size())
            .append("]").toString();
      }
    }

    /**
     * A node record of a bus node.
     */
    static class NodeRecord {
        final private Node node;
        final private Object id;
        final private EdgeList startEdges;
        final private EdgeList endEdges;
        final EdgeList edgeList;
        private Collection alternatives;
        /**
         * The port location for this node or <code>null</code> if this not fixed.
         */
        private PointD location;

        /**
         * Creates an instance of this class.
         * @param n the node that is represented by this instance.
         */
        NodeRecord(final Node n, final Object nodeId) {
            this.node = n;
            this.id = nodeId;
            this.edgeList = new EdgeList();
            this.alternatives = null;
            this.location = null;
            this.startEdges = new EdgeList();
            this.endEdges = new EdgeList();
        }
        /**
         * Accessor method that returns the alternatives of this node record.
         */
        Collection getAlternatives() {
            return alternatives;
        }

        /**
         * Sorts the edge lists of this node using the given comparator.
         */
        void sortEdges(final Comparator c) {
            startEdges.sort(c);
            endEdges.sort(c);
        }
        /**
         * The edge goes into both lists, but only its cell in endEdges is returned; removeEdge
         * therefore removes it from endEdges alone.
         */
        ListCell addEdge(final Edge e) {
            startEdges.add(e);
            return endEdges.addCell(e);
        }

        void removeEdge(final ListCell cell) {
            endEdges.removeCell(cell);
        }

        void setLocation(final PointD location) {
            this.location = location;
        }
        /**
         * Accessor method that returns the start edges of this node record.
         */
        EdgeCursor getStartEdges() {
            return startEdges.cursor();
        }
        /**
         * Accessor method that returns the node of this node record.
         */
        Node getNode() {
            return node;
        }
        /**
         * Accessor method that returns the id of this node record.
         */
        Object getId() {
            return id;
        }

        /**
         * Accessor method that returns the list of edges for this node record.
         */
        EdgeList getEdgeList() {
            return edgeList;
        }
        /**
         * Accessor method that returns the end list of this node record.
         */
        EdgeList getEndList() {
            return endEdges;
        }

        EdgeCursor getEndEdges() {
            return endEdges.cursor();
        }
      Edge getLastEdge() {
        return endEdges.last();
      }
      /**
       * Returns the location of this node record.
       */
      PointD getLocation() {
        return location;
      }
      /**
       * Determines if the target points of all start edges 
       * of this node record are equal.
       */
      boolean allTargetsEqual() {
        final LayoutGraph g = (LayoutGraph)node.getGraph();
        // Requires at least one start edge. Targets are compared after rounding, so points within
        // the rounding precision count as equal.
        final Edge base = startEdges.last();
        final PointD basePoint = roundPoint(g.getTargetPointAbs(base));
        for (EdgeCursor ec = startEdges.cursor(); ec.ok(); ec.next()) {
          if (!basePoint.equals(roundPoint(g.getTargetPointAbs(ec.edge())))) {
            return false;
          }
        }

        return true;
      }
      /**
       * Returns a String representation of this instance.
       */
      public String toString()
      {
        return new StringBuffer().append("[")
            .append("node=").append(node)
            .append(" id=").append(id)
            .append("]").toString();
      }
    }
}
