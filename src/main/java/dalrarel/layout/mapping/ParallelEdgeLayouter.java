package dalrarel.layout.mapping;

import java.util.LinkedHashSet;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ListCell;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectList;
import dalrarel.graph.geom.LineIntersector;
import dalrarel.graph.geom.PathPoint;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.Polyline;
import dalrarel.graph.geom.RectD;
import dalrarel.graph.geom.VectorD;
import dalrarel.graph.util.GraphSupport;

/**
 * Layout stage that hides groups of parallel edges while the core layouter
 * runs and afterwards routes them alongside a master edge of each group.
 */
public class ParallelEdgeLayouter extends AbstractLayoutStage
{
    /** Specifies the epsilon for comparing double values. */
    private static final double EPSILON = 0.001;
    
    /** Specifies whether or not the order of parallel edges shall be preserved. */
    boolean preserveOrder = false;
    
    /**
     * Data provider key used to obtain a boolean value from the edge objects
     * that can be used to specify the edges that should be considered by this
     * stage. If no such <code>DataProvider</code> is found or the return value
     * is <code>true</code> the edges will be processed. Otherwise they
     * are not grouped with their parallel edges.
     */
    public static final Object SCOPE_KEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";
    /**
     * Data provider key used to obtain a boolean value from the edge objects
     * onto which the routing of the whole edge set should be based.
     */
    public static final Object MASTER_EDGE_KEY = "y.layout.ParallelEdgeLayouter.MASTER_EDGE_DPKEY";
    private boolean useStraight = false;
    private double spacing = 20;
    private double offsetRatio = 0.1;

    /** Edges hidden while the core layouter runs. */
    protected EdgeList hiddenEdges;
    /** Mapping from master edge to its group of parallel edges. */
    public EdgeMap chainMap;
    /** Maximum offset between adjacent parallel edges. */
    protected double maxOffset;
    
    private boolean enableBendRouting = true;
    
    /**
     * Line through a start point along a direction, ordered by its intercept.
     */
    static class Segment implements Comparable
    {
        private final static double TOLERANCE=1.0e-5;
        
        private final double startX,startY;
        private final double endX,endY;
        private final double intercept;
        
        private final VectorD direction; 

        Segment( PathPoint pp ){
            this( pp.position(), pp.direction() );
        }

        /**
         * The two leading values are the start point's coordinates.
         */
        Segment( double x1, double x2, VectorD direction ){
            this( x1, x2, direction.x(), direction.y() );
        }

        Segment( PointD start, VectorD direction ){
            this( start.x(), start.y(), direction.x(), direction.y() );
        }

        Segment( double x1, double y1, double vx, double vy ){
            this.startX = x1;
            this.startY = y1;
            this.endX = x1 + vx;
            this.endY = y1 + vy;
            this.direction = new VectorD( vx, vy );
            this.intercept = computeIntercept();
        }
        
        public VectorD getDirection(){
            return direction;
        }
        
        /**
         * A line through (0,10) with direction (2,1) has slope 0.5 and intercept 10. A vertical
         * line at x = 5 yields -5.
         */
        private double computeIntercept(){
            // A direction whose x part is below TOLERANCE counts as vertical, which avoids
            // dividing by a value near zero.
            if( Math.abs(startX-endX) < TOLERANCE ){
                return -startX;
            } else {
                double m = (endY - startY) / (endX - startX);
                return startY - startX*m;
            }
        }

        public static PointD intersect( Segment a, Segment b ){
            return LineIntersector.intersect( a.startX, a.startY, a.endX, a.endY, b.startX, b.startY, b.endX, b.endY );
        }
        
        // sort ascending by intercept
        public int compareTo( Object b){
            Segment sb = (Segment) b;
            if( intercept < sb.intercept ){
                return -1;
            } else if( intercept > sb.intercept ){
                return 1;
            } else {
                return 0;
            }
        }
    }
    
    /**
     * Creates a new <code>ParallelEdgeLayouter</code> instance that performs
     * its layout by delegating to the given core layouter.
     * @param coreLayouter the core layout algorithm to be invoked by this stage.
     */
    public ParallelEdgeLayouter( Layouter coreLayouter )
    {
        this();
        setCoreLayouter( coreLayouter );
    }

    /**
     * Creates a new <code>ParallelEdgeLayouter</code> instance.
     */
    public ParallelEdgeLayouter()
    {
        hiddenEdges = new EdgeList();
        maxOffset = 10;
    }
    
    /**
     * Returns <code>true</code> if the original order of parallel edges
     * shall be preserved.
     */
    public boolean isPreserveOrder(){
        return preserveOrder;
    }
    
    public void setPreserveOrder( boolean preserveOrder ){
        this.preserveOrder = preserveOrder;
    }
    
    public boolean isEnableBendRouting(){
        return enableBendRouting;
    }
    
    public void setEnableBendRouting( boolean enableBendRouting ){
        this.enableBendRouting = enableBendRouting;
    }
        
    /**
     * Sets the maximum offset that may be used to position adjacent edges for a 
     * group of parallel edges.
     */
    public void setMaxOffset( double newOffset )
    {
        maxOffset = newOffset;
    }

    /** Returns the max spacing to use between edges. */
    public double getMaxOffset()
    {
        return maxOffset;
    }

    /**
     * Runs the layout algorithm on the graph.
     */
    public void doLayout( final LayoutGraph graph )
    {
        chainMap = graph.createEdgeMap(); //stores all parallel edges connected to one master edge
        groupParallelEdges( graph );
        // The core layouter runs while the grouped edges are hidden.
        doLayoutCore( graph );
        GraphSupport.forGraph( graph ).apply();
        // The hidden edges are back in the graph before routing, since routeEdges rewrites their
        // paths relative to the master.
        restoreHiddenEdges( graph );
        routeEdges( graph, chainMap );
        graph.disposeEdgeMap( chainMap );
    }

    /**
     * @return <code>true</code> iff the core layout algorithm supports the 
     * given graph instance for layout.
     * @see #doLayout(LayoutGraph)
     */
    public boolean canLayout( final LayoutGraph graph )
    {
        boolean result = true;

        final Layouter coreLauter = getCoreLayouter();
        // Without a core layouter any graph is accepted.
        if( coreLauter == null ) {
            return true;
        }
        
        // perform the stage grouping of parallel edges and hide them now...
        chainMap = graph.createEdgeMap();
        groupParallelEdges( graph );
        
        // The core layouter is asked about the same reduced graph doLayout would give it. The
        // edges are restored afterwards.
        result = canLayoutCore( graph );
        
        // restore the hidden edges once again
        restoreHiddenEdges( graph );
        graph.disposeEdgeMap( chainMap );
        
        return result;
    }

    
    /**
     * Return <code>true</code> iff the given path is a straight line between source and target.
     */
    private static boolean isStraight( final Polyline path )
    {
        return (path.pointCount() == 2) && (path.pointAt( 0 ).length() < EPSILON);
    }
    
    private int computeSlots( final Edge master, final EdgeList chain )
    {
        // Centered, there is one slot per chain edge plus two. Without centering the larger
        // direction group extends to one side only, so it counts twice. One edge with the master's
        // source and three opposite give 2*3+1 = 7 slots.
        if( centered ){
            return chain.size() + 2;
        }
        
        final Node source = master.source();
        
        int count = 0;
        EdgeCursor ec = chain.cursor();
        while( ec.ok() ){
            if( ec.edge().source() == source ){
                count ++;
            }
            ec.next();
        }
        
        final int targetCount = chain.size() - count;
        if( count < targetCount ){
            return 2*targetCount + 1;
        } else {
            return chain.size() + 2;
        }
    }

    /**
     * Routes all grouped parallel edges.
     */
    protected void routeEdges( final LayoutGraph graph, final EdgeMap chainMap )
    {
        EdgeCursor egdes = graph.edges();
        while( egdes.ok() ){
            Edge edge = egdes.edge();
            // Only masters have a chain; the restored edges map to null.
            if( chainMap.get( edge ) != null ){
                final EdgeList chain = (EdgeList) chainMap.get( edge );
                final Polyline path = getPath( edge, graph );
                if( isStraight( path ) ){
                    EdgeCursor ec = chain.cursor();
                    while( ec.ok() ){
                        EdgeShifter.straighten( graph, ec.edge() );
                        ec.next();
                    }
                    egdes.next();
                    continue;
                }
                
                // Loops never use straight distribution, even when useStraight is set.
                if( !enableBendRouting || useStraight ){
                    if( edge.isLoop() ){
                        distributeEdges( graph, edge, chain, Math.floor( maxOffset ), centered, false, spacing, offsetRatio );
                    } else {
                        distributeEdges( graph, edge, chain, Math.floor( maxOffset ), centered, useStraight, spacing, offsetRatio );
                    }
                    egdes.next();
                    continue;
                }
                
                if( edge.isLoop() ){
                    final RectD n = graph.getRectangle( edge.source() );
                    double d = Math.min( n.width(), n.height() );
                    // max-diff along both borders starting from the center.
                    double bound = 0.5*d;
                    // slots per route
                    double offset = bound / computeSlots( edge, chain );
                    distributeEdges( graph, edge, chain, Math.floor( Math.min(offset,maxOffset) ), centered, false, spacing, offsetRatio );
                } else {
                    if( graph.getPointList( edge ).isEmpty() ){
                        //1: find direction
                        final PointD start = graph.getSourcePointAbs( edge );
                        final PointD end = graph.getTargetPointAbs( edge );
                        final VectorD vec = new VectorD( start, end ); // edge-direction

                        double slots;
                        ObjectList borders;
                        
                        borders = createSideSegments( graph.getRectangle( edge.source() ), vec );
                        borders.addAll( createSideSegments( graph.getRectangle( edge.target() ), vec ) );
                        borders.sort();
                        
                        Segment edgeSeg = new Segment( graph.getSourcePointAbs( edge ), vec );
                        
                        // The four side lines of both end nodes are sorted across the edge
                        // direction. The two inner ones, at index 1 and 2, bound the corridor both
                        // nodes share, so routes fanned wider than it would pass beside one of the
                        // nodes.
                        Segment leftS = (Segment) borders.get( 1 );
                        Segment rightS = (Segment) borders.get( 2 );
                        
                        // check if there "is room"
                        double maxDelta = intersectionDistance( leftS, rightS );
                        double free1 = intersectionDistance( leftS, edgeSeg );
                        double free2 = intersectionDistance( rightS, edgeSeg );
                        
                        // An edge line farther from either border than the corridor is wide lies
                        // outside the corridor. The offset then drops to 0.
                        if( (free1 > maxDelta) || (free2 > maxDelta) ){
                            // not enough room: don't route parallels, leave them "on top" of master
                            slots = 0;
                        } else {
                            // routes bounded by distance to opposite sides
                            slots =  2*Math.min( free1, free2 ) / computeSlots( edge, chain ); 
                        }

                        // Offsets are floored to whole units, so room below 1 also leaves the
                        // parallels stacked.
                        double offset = Math.floor( Math.min( slots, maxOffset ) );
                        distributeEdges( graph, edge, chain, offset, centered, useStraight, spacing, offsetRatio );

                        // for each path: clip to side we go to.
                        clipEndpoints( chain, edge.source(), graph.getSourcePointAbs( edge ), leftS, rightS, graph );
                        clipEndpoints( chain, edge.target(), graph.getTargetPointAbs( edge ), leftS, rightS, graph );
                    } else { 
                        // direction already given by the path
                        final VectorD srcVec = path.pointAt( 0 ).direction();
                        final ObjectList s1 = createSideSegments( graph.getRectangle( edge.source() ), srcVec );
            
                        // routes bounded by distance to opposite sides
                        double offset;
                        {
                            final Segment edgeSeg = new Segment( graph.getSourcePointAbs( edge ), srcVec );
                            double maxDelta = intersectionDistance( (Segment) s1.first(), (Segment) s1.last() );
                            double free1 = intersectionDistance( (Segment) s1.first(), edgeSeg );
                            double free2 = intersectionDistance( (Segment) s1.last(), edgeSeg );
                            if( (free1 > maxDelta) || (free2 > maxDelta) ){
                                offset = 0;
                            } else {
                                offset =  2*Math.min( free1, free2 ) / computeSlots( edge, chain ); 
                            }
                        }

                        // The point at pointCount()-2 starts the last segment, whose direction
                        // enters the target.
                        final VectorD tgtVec = path.pointAt( path.pointCount() - 2 ).direction();
                        final ObjectList s2 = createSideSegments( graph.getRectangle( edge.target() ), tgtVec );
                        {   // same thing for the target side
                            final Segment edgeSeg = new Segment( graph.getTargetPointAbs( edge ), tgtVec );
                            // Once the source side leaves no room the target side is not checked,
                            // and the offset stays 0.
                            if( offset > 0. ){
                                double maxDelta = intersectionDistance( (Segment) s2.first(), (Segment) s2.last() );
                                double free1 = intersectionDistance( (Segment) s2.first(), edgeSeg );
                                double free2 = intersectionDistance( (Segment) s2.last(), edgeSeg );
                                if( (free1 > maxDelta) || (free2 > maxDelta) ){
                                    offset = 0;
                                } else {
                                    offset = Math.min( offset, 2*Math.min( free1, free2 ) / computeSlots( edge, chain ) );
                                }
                            }
                        }
                        distributeEdges( graph, edge, chain, Math.floor( Math.min( offset, maxOffset ) ), centered, useStraight, spacing, offsetRatio );

                        // Clip paths to border of source and target
                        clipEndpoints( chain, edge.source(), graph.getSourcePointAbs( edge ), (Segment) s1.first(), (Segment) s1.last(), graph );
                        clipEndpoints( chain, edge.target(), graph.getTargetPointAbs( edge ), (Segment) s2.first(), (Segment) s2.last(), graph );
                    }
                }
            }
            egdes.next();
        }
    }
    
    private static void splitByDirection( final EdgeList chain, final Edge master, final EdgeList posDir, final EdgeList negDir ){
        // split by direction
        posDir.clear();
        negDir.clear();
        final Node src = master.source();
        EdgeCursor ec = chain.cursor();
        while( ec.ok() ){
            final Edge edge = ec.edge();
            if( edge.source() == src ){
                posDir.add( edge );
            } else {
                negDir.add( edge );
            }
            ec.next();
        }
        // Edges running with the master move to the other list until that side is no longer
        // larger; 4 against 1 ends as 2 against 3. Afterwards negDir is never shorter than posDir.
        while( posDir.size() > negDir.size() ){
            negDir.append( posDir.removeFirst() );
        }
    }
    


    private static void distributeEdges( final LayoutGraph graph, final Edge master, final EdgeList chain, final double offset, final boolean centered, final boolean useStraight, final double spacing, final double offsetRatio ){
        EdgeList posDir = new EdgeList();
        EdgeList negDir = new EdgeList();
        splitByDirection( chain, master, posDir, negDir );
        
        // balance
        double off = 0;
        if( centered ) { 
            // With offset 10, three edges in negDir and one in posDir, off is -10. negDir gets 0,
            // 10 and 20, posDir gets -20 and the master -10, a fan symmetric about the master's
            // former line.
            off -= (offset * (negDir.size() - posDir.size()))*0.5;
        }
        
        double l = offset;
        // Edges in negDir go to the positive side at offset, 2*offset, and so on; those in posDir
        // mirror them on the negative side.
        EdgeCursor pd = negDir.cursor();
        while( pd.ok() ){
            EdgeShifter.shift( graph, master, pd.edge(), l + off, useStraight, spacing, offsetRatio );
            l += offset;
            pd.next();
        }
        
        l = -offset;
        EdgeCursor nd = posDir.cursor();
        while( nd.ok() ){
            EdgeShifter.shift( graph, master, nd.edge(), l + off, useStraight, spacing, offsetRatio );
            l -= offset;
            nd.next();
        }

        // The master keeps its route unless centering moved the fan.
        if( off != 0 ){
            EdgeShifter.shift( graph, master, master, off, useStraight, spacing, offsetRatio );
        }
    }

    /**
     * Returns the path of the given edge as a polyline.
     */
    private static Polyline getPath(final Edge e, final LayoutGraph g)
    {
        return new Polyline( EdgeShifter.toPoints( g.getPathList( e ) ) );
    }   

    private void clipEndpoints( final EdgeList chain, final Node node, final PointD portH, final Segment s1, final Segment s2, final LayoutGraph graph )
    {
        // decide whether the end points are moved onto a horizontal or a
        // vertical line through the port (or the node center)
       
        boolean horizontalConn = true;

        final RectD nodeRect = graph.getRectangle( node );

        PointD startPoint;
        // A port outside the node anchors the lines at the port itself; otherwise the node center
        // is used.
        if( !nodeRect.contains( portH ) ){
            startPoint = portH;
        } else {
            startPoint = graph.getCenter( node );
        }

        Segment vertical = new Segment( startPoint, new VectorD( 0, 1 ) );
        Segment horizontal = new Segment( startPoint, new VectorD( 1, 0 ) );
        
        horizontalConn = prefersHorizontal( nodeRect, vertical, horizontal, s1, s2 );

        // move each end point onto the chosen line
        EdgeCursor ec = chain.cursor();
        while( ec.ok() ){
            final Edge edge = ec.edge();
            
            boolean sourceNode = edge.source() == node;
            Polyline p = getPath( edge, graph );
            PathPoint pp;
            if( sourceNode  ){
                pp = p.pointAt( 0 );
            } else {
                pp = p.pointAt( p.pointCount() - 2 );
            }
            
            // The end segment of each chain edge is extended to meet the chosen line through the
            // anchor.
            Segment ls = new Segment( pp );
            
            final PointD end;
            if( horizontalConn ){
                end = Segment.intersect( horizontal, ls );
            } else {
                end = Segment.intersect( vertical, ls );
            }
            
            // A segment parallel to the chosen line has no intersection. The loop then stops, and
            // the remaining edges of the chain keep their end points.
            if( end != null ){
                if( sourceNode ){
                    graph.setSourcePointAbs( edge, end );
                } else {
                    graph.setTargetPointAbs( edge, end );
                }
            } else {
                break;
            }
            ec.next();
        }
    }

    private boolean prefersHorizontal( RectD nodeRect, Segment vertical, Segment horizontal, Segment s1, Segment s2){
        PointD v = Segment.intersect( vertical, s1 );
        // A side line parallel to the vertical line gives no crossing, so the horizontal line is
        // used.
        if( v == null ){
            return true;
        }
        // s1 and s2 are parallel, so v2 exists whenever v does; the same holds for h2.
        PointD v2 = Segment.intersect( vertical, s2 );
        
        boolean vOk = containsPoint( nodeRect, v );
        boolean vOk2 = vOk && containsPoint( nodeRect, v2 );
        // The vertical line is used when both side lines cross it inside the node; the horizontal
        // one is tried next.
        if( vOk && vOk2 ){
            return false;
        } else {
            PointD h = Segment.intersect( horizontal, s1 );
            if( h == null ){
                return false;
            }

            PointD h2 = Segment.intersect( horizontal, s2 );           
            boolean hOk = containsPoint( nodeRect, h );
            boolean hOk2 = hOk && containsPoint( nodeRect, h2 );
            if( hOk && hOk2 ){
                return true;
            } else {
                // When neither line has both crossings inside the node, the line on which the two
                // crossings lie closer together wins.
                return Math.abs( h.x - h2.x ) < Math.abs( v.y - v2.y );
            }
        }
    }     
    
    private static boolean containsPoint( final RectD nodeRect, PointD v )
    {
        // Bounds are inclusive and widened by EPSILON on each side, so points rounded onto the
        // border count as inside.
        return v.x() + EPSILON >= nodeRect.x() &&
               v.x() - nodeRect.x() <= nodeRect.width() + EPSILON &&
               v.y() + EPSILON >= nodeRect.y() &&
               v.y() - nodeRect.y() <= nodeRect.height() + EPSILON;
    }
    
    private static double intersectionDistance( final Segment s1, final Segment s2){
        // The perpendicular through the origin crosses both lines. For parallel s1 and s2 the
        // distance between the two crossings is their spacing. Without a crossing the result is 0.
        Segment ortho = new Segment( 0, 0, VectorD.orthogonal( s1.getDirection() ) );
        PointD p1 = Segment.intersect( s1, ortho );
        PointD p2 = Segment.intersect( s2, ortho );
        if( p1 == null || p2 == null){
            return 0;
        } else {
            return PointD.distance( p1,p2 );
        }
    }
    
    private static ObjectList createSideSegments( RectD rd, VectorD vec){
        // side mid points
        final PointD top = new PointD( rd.x() + 0.5*rd.width(), rd.y() );
        final PointD left = new PointD( rd.x(), rd.y() + 0.5*rd.height() );
        final PointD bottom = new PointD( rd.x() + 0.5*rd.width(), rd.y()+rd.height() );
        final PointD right = new PointD( rd.x() + rd.width(), rd.y() + 0.5*rd.height() );

        ObjectList result = new ObjectList();
        result.add( new Segment(top,vec) );
        result.add( new Segment(left,vec) );
        result.add( new Segment(right,vec) );
        result.add( new Segment(bottom,vec) );
        // Sorted by intercept, the first and last lines are the outermost sides across the
        // direction. Only those two are returned.
        result.sort();
        
        ObjectList shortList = new ObjectList();
        shortList.add( result.first() );
        shortList.add( result.last() );
        
        return shortList;
    }
    
    private static EdgeList collectNonLoops( Node v ){
        final EdgeList edges = new EdgeList( v.degree() );
        EdgeCursor ec = v.edgeCursor();
        while( ec.ok() ){
            final Edge e = ec.edge();
            if( !e.isLoop() ){
                edges.add( e );
            }
            ec.next();
        }
        return edges;
    }
    
    /**
     * Filters nodes with more than one edge and groups these edges into
     * a set.
     * @param g the graph
     */
    protected void groupParallelEdges( final Graph g )
    {
        final NodeMap edgeLists = g.createNodeMap();
        final DataProvider scopeProvider = g.getDataProvider( SCOPE_KEY );
        
        // for each node...
        NodeCursor nc = g.nodes();
        while( nc.ok() ){
            final Node v = nc.node();
            
            // With preserveOrder all the node's edges count, each loop once (the node lists it twice).
            // On the collectNonLoops path loops are left out, so they never join a group.
            final EdgeList parallels = preserveOrder ? new EdgeList( new LinkedHashSet( new EdgeList( v.edges() ) ) ) : collectNonLoops( v );
            
            // collect them into corresponding sets according to their opposites
            final NodeList nodes = new NodeList();
            EdgeCursor ec = parallels.cursor();
            while( ec.ok() ){
                final Edge e = ec.edge();
                if( (scopeProvider == null) || scopeProvider.getBool( e ) ){
                    Node opp = e.opposite( v );
                    final EdgeList group = (EdgeList) edgeLists.get( opp );
                    if( group == null ){
                        edgeLists.set( opp, new EdgeList( e ) );
                        nodes.add( opp );
                    } else {
                        group.add( e );
                    }    
                }
                ec.next();
            }

            // and finally group them...
            NodeCursor nc2 = nodes.nodes();
            while( nc2.ok() ){
                final Node opp = nc2.node();
                final EdgeList group = (EdgeList) edgeLists.get( opp );
                // A single edge to an opposite node has no parallels and stays visible.
                if( (group != null) && (group.size() > 1) ){
                    Edge masterEdge = chooseMasterEdge( group, g );
                    chainMap.set( masterEdge, group );
                    hideEdges( group, g );
                }
                // Clearing the entry lets the next node start with empty groups. nodes records
                // exactly which entries were set.
                edgeLists.set( opp, null );
                nc2.next();
            }
            
            nc.next();
        }
        
        g.disposeNodeMap( edgeLists );
    }

    private void hideEdges( final EdgeList chain, final Graph g )
    {
        EdgeCursor ec = chain.cursor();
        while( ec.ok() ){
            final Edge e = ec.edge();
            hiddenEdges.add( e );
            g.hide( e );
            ec.next();
        }
    }
    
    private Edge chooseMasterEdge( final EdgeList chain, final Graph g )
    {
        final DataProvider dp = g.getDataProvider( MASTER_EDGE_KEY );
        // Without a master provider and with preserveOrder, the first edge of the group is the
        // master.
        if( dp == null && preserveOrder ){
            return (Edge) chain.removeFirst();
        }
        final Edge first = (Edge) chain.first();
        
        int firstClockwise = 0;
        ListCell cell = chain.firstCell();
        ListCell firstCounterecw = null;
        while( cell != null ){
            final Edge e = (Edge) cell.element();
            
            // The first edge the MASTER_EDGE_KEY provider marks wins regardless of direction.
            if( dp != null && dp.getBool( e ) ){
                return (Edge) chain.removeCell( cell );
            } else if( e.source() == first.source() ){
                firstClockwise++;
            } else if( firstCounterecw == null ){
                firstCounterecw = cell;
            }
            cell = cell.next();
        }
            
        // The master comes from the majority direction, and ties go to the first edge's direction.
        // With one edge from the first source and two opposite, the first opposite edge is chosen.
        // removeFirst also takes the master out of the group.
        if( chain.size() - firstClockwise <= firstClockwise ){
            return (Edge) chain.removeFirst();
        } else {
            return (Edge) chain.removeCell( firstCounterecw );
        }
    }

    private void restoreHiddenEdges( final Graph g )
    {
        // Emptying the list keeps a later run from unhiding the same edges again.
        while( !this.hiddenEdges.isEmpty() ){
            g.unhide( this.hiddenEdges.removeFirst() );
        }
    }
    /**
     * Returns the useStraight.
     */
    public boolean isUseStraight()
    {
        return useStraight;
    }
    /**
     * Sets the useStraight.
     */
    public void setUseStraight( boolean useStraight )
    {
        this.useStraight = useStraight;
    }
    /**
     * Returns the spacing.
     */
    public double getSpacing()
    {
        return spacing;
    }
    /**
     * Sets the spacing.
     */
    public void setSpacing( double spacing )
    {
        this.spacing = spacing;
    }
    /**
     * Returns the offsetRatio.
     */
    public double getOffsetRatio()
    {
        return offsetRatio;
    }
    /**
     * Sets the offsetRatio.
     */
    public void setOffsetRatio( double offsetRatio )
    {
        this.offsetRatio = offsetRatio;
    }
    
    
    private boolean centered = true;
    /**
     * Returns the centered.
     */
    public boolean isCentered()
    {
        return centered;
    }
    /**
     * Sets the centered.
     */
    public void setCentered( boolean centered )
    {
        this.centered = centered;
    }
}
