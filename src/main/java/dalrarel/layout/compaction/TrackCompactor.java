/*
 * Fits the nodes of a layout graph that carries a cell grid into its columns and rows. Tracks are
 * moved and resized rather than nodes where possible. Each axis is tried by building an integer
 * constraint graph over the tracks and their node spans and handing it to PotentialSolver.
 * Positions and minimum sizes are written back only when every node site keeps its original
 * coordinate. When that fails, the code either compacts the nodes outside the organic subset and
 * clamps the subset nodes into their cells, or rebuilds the track sizes from per-cell node bounds
 * and centres each cell's nodes. CompactionContext shares the graph, the GroupHierarchy and the
 * TrackLayout between these steps, and the hierarchy has to be disposed once compaction ends.
 */
package dalrarel.layout.compaction;

import java.util.HashMap;

import dalrarel.graph.algo.GraphChecks;
import dalrarel.graph.algo.PotentialSolver;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.ItemList;
import dalrarel.graph.base.ListCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.core.layout.grid.CellGrid;
import dalrarel.core.layout.grid.CellId;
import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.mapping.Layouter;
import layout.partition.OrganicLayouter;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.DataProviders;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * Arranges diagram elements in a compact form, preserving the
 * {@link CellGrid} of the graph.
 */
public class TrackCompactor {
    /**
     * Tolerance for the fit checks, so that a floating-point drift in positions or sizes below one
     * millionth is not counted as a misfit.
     */
    private static final double EPSILON = 1.0E-6;

    private TrackCompactor() {
    }

    /**
     * Compacts the given diagram.
     *
     * @param graph The diagram to compact. Nothing happens if it has no cell grid.
     * @param align Indicates whether the nodes of the node subset shall be
     *              compacted and aligned separately.
     * @param layout A layouter that is applied before the compaction and after
     *                       aligning the node subset.
     * @param sizes Node sizes used instead of the actual ones if the nodes
     *              outside of the subset could not be compacted.
     */
    public static void compact(final LayoutGraph graph,
            final boolean align, final Layouter layout, final DataProvider sizes) {
        // Without a grid there are no tracks to fit against, so the graph stays as it is. The
        // hierarchy is not built yet on this path, so nothing needs disposing.
        if (CellGrid.getGrid(graph) == null) {
            return;
        }

        // The layouter runs before any fit test, so every check below sees its result. Passing
        // null skips this step.
        if (layout != null) {
            final ContextLayouter cl = new ContextLayouter(null,layout);
            cl.doLayout(graph);
        }

        // This is the same provider as sizes. It only reaches the retry at 89 and the alignment at
        // 95.
        final DataProvider nodeExtents = sizes;
        // Every return path below this line disposes this hierarchy, and any new early return has
        // to do the same.
        final GroupHierarchy grouping = new GroupHierarchy(graph);
        // Each node's cell is fixed once inside this constructor, from the cell data or from the
        // node's centre. Later node moves do not change that assignment.
        final TrackLayout tracks = new TrackLayout(graph,grouping);

        // With margins counted, the grid already holds every node, so neither tracks nor nodes are
        // touched.
        if(tracks.fits()) {
            grouping.dispose();
            return;
        }

        final CompactionContext context = new CompactionContext(graph,grouping,tracks);

        // first try to compact all nodes with fixed track sizes
        if(compactAxes(context,null,true,false,null)) {
            // Reached only when both axes now fit with margins counted. The subset path and the
            // per-cell fallback are skipped.
            grouping.dispose();
            return;
        }

        // Nodes for which this provider answers true form the subset that is aligned separately.
        final DataProvider subset = graph.getDataProvider(OrganicLayouter.SUBSET_KEY);
        if(align && subset != null) {
            // Nodes outside the subset are compacted with margins left out, and with guarantee set
            // so no track core is shorter than the track's current extent. The flag records
            // whether either axis failed.
            boolean failed = !compactAxes(context,DataProviders.negate(subset),false,true,null);
            if(failed) {
                // The retry also leaves out group nodes and measures nodes by nodeExtents where it
                // holds a Dimension2D. Its result is not checked.
                compactAxes(context,new ObjectDataProvider() {
                    public boolean getBool(final Object o) {
                        return !grouping.isGroupNode((Node) o) && !subset.getBool(o);
                    }
                },false,true,nodeExtents);
            }
            // Subset nodes are then clamped into their cells. The extents go along only after a
            // failed first pass, so the boxes match the sizes used by the retry.
            alignNodes(context,subset,failed?nodeExtents:null);
            // The layouter runs again after alignment so that it sees the clamped positions. The
            // hierarchy is disposed on both branches.
            if(layout == null) {
                grouping.dispose();
                return;
            } else {
                final ContextLayouter cl = new ContextLayouter(null,layout);
                cl.doLayout(graph);
                grouping.dispose();
                return;
            }
        }

        // Fallback path: every node, group nodes included, is collected per cell.
        final ItemList cells = groupByCell(context);

        // assign new column layout and row layout coordinates
        assignTrackCoordinates(context, cells);

        // move the nodes of each cell to the center of the cell
        for(ListCursor cit = cells.cursor(); cit.ok(); cit.next()) {
            CellGroup cg = (CellGroup) cit.current();

            PointD ecg = cellCenter(cg);
            // The shift moves a cell's node group from its padded centre to the cell's centre.
            // Example: a group spanning x 10 to 50 with insets 5 and 3 has padded centre 29, so a
            // cell centre of 120 shifts it by 91.
            EdgeShifter.shift(graph,cg.getNodes().nodes(),ecg.getX() - cg.getCenterX2(),ecg.getY() - cg.getCenterY2());
        }

        grouping.dispose();
    }

    /**
     * Each track size becomes the larger of its current minimum size and its biggest cell group
     * (node bounds plus insets). The tracks are then laid end to end from zero in index order.
     * Example: column sizes 40, 30 and 50 give positions 0, 40 and 70.
     */
    private static void assignTrackCoordinates(final CompactionContext context,
            final ItemList cells) {
        final TrackLayout tracks = context.getTracks();
        final Track[] columns = tracks.getColumns();
        final Track[] rows = tracks.getRows();

        double[] colSizes = new double[columns.length];
        double[] rowSizes = new double[rows.length];

        for(int i = 0; i < rows.length; i++) {
            rowSizes[i] = rows[i].getSize();
        }
        for(int i = 0; i < columns.length; i++) {
            colSizes[i] = columns[i].getSize();
        }

        for(ListCursor cit = cells.cursor(); cit.ok(); cit.next()) {
            CellGroup cg = (CellGroup) cit.current();
            int col = cg.getColumnIndex();
            // Groups in the same column compete, and the maximum keeps the largest. Because the
            // array starts from getSize, a track never drops below its previous minimum.
            colSizes[col] = Math.max(colSizes[col],cg.getWidth2());
            int row = cg.getRowIndex();
            rowSizes[row] = Math.max(rowSizes[row],cg.getHeight2());
        }

        // Positions are prefix sums of the new sizes, so neighbouring tracks touch without gaps.
        for(int i = 0; i < colSizes.length; i++) {
            columns[i].setSize(colSizes[i]);
            if(i == 0) {
                columns[i].setPosition(0);
            } else {
                columns[i].setPosition(columns[i-1].getPosition() + colSizes[i-1]);
            }
        }

        for(int i = 0; i < rowSizes.length; i++) {
            rows[i].setSize(rowSizes[i]);
            if(i == 0) {
                rows[0].setPosition(0);
            } else {
                rows[i].setPosition(rows[i-1].getPosition() + rowSizes[i-1]);
            }
        }
    }

    /**
     * Reads the GridColumn and GridRow directly, after assignTrackCoordinates has set their
     * minimum sizes and positions. The centre therefore reflects the widths and heights the grid
     * reports afterwards.
     */
    private static PointD cellCenter(final CellGroup cg) {
        final CellKey cell = cg.getCell();
        final GridColumn col = cell.getColumn();
        final GridRow row = cell.getRow();

        return new PointD(col.getPosition() + col.getWidth()/ 2.0,
                          row.getPosition() + row.getHeight() / 2.0);
    }

    /**
     * Columns are handled first, then rows. An axis that already fits is left alone. Rows are
     * still tried when the columns fail, so a false result can follow rewritten row tracks. A null
     * filter means every node, and null extents mean the graph's own rectangles.
     */
    private static boolean compactAxes(final CompactionContext context,
            final DataProvider nodeFilter, final boolean includeMargins,
            final boolean guarantee, DataProvider extents) {

        LayoutGraph graph = context.getGraph();
        TrackLayout tracks = context.getTracks();

        boolean fitX = tracks.columnsFit(includeMargins);
        if(!fitX) {

            fitX = compactTracks(tracks.getColumns(),new ColumnConstraints(context,extents),
                                 graph,nodeFilter,includeMargins,guarantee);
        }
        boolean fitY = tracks.rowsFit(includeMargins);
        if(!fitY) {
            fitY = compactTracks(tracks.getRows(),new RowConstraints(context,extents),
                                 graph,nodeFilter,includeMargins,guarantee);
        }
        return fitX && fitY;
    }

    /**
     * Returns false without touching any track when node spans of different tracks overlap, when
     * the constraint graph has a cycle, or when an edge at the source is not tight. Otherwise it
     * writes the solved position and size into every track.
     */
    private static boolean compactTracks(Track[] tracks, Constraints cons,
            LayoutGraph graph, DataProvider nodeFilter, boolean includeMargins,
            boolean guarantee) {

        // determine the range covered by the nodes of each track
        double[] min = new double[tracks.length];
        double[] max = new double[tracks.length];
        for(int i = 0; i < tracks.length; i++) {
            // These sentinels mark a track that no filtered node falls into: its min stays
            // Double.MAX_VALUE, and later steps skip such tracks.
            min[i] = Double.MAX_VALUE;
            max[i] = -Double.MAX_VALUE;
        }

        // Example: two nodes of track 1 spanning 10 to 60 and 20 to 80 leave min 10 and max 80 for
        // that track.
        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if(nodeFilter == null || nodeFilter.getBool(n)) {
                int trackIndex = cons.getTrack(n);
                min[trackIndex] = Math.min(min[trackIndex],cons.getStart(n));
                max[trackIndex] = Math.max(max[trackIndex],cons.getEnd(n));
            }
        }

        // The spans of non-empty tracks must not overlap in index order. A track's min has to be
        // at least the max of the last non-empty track before it. Example: track 1 ending at 80
        // followed by track 2 starting at 70 returns false. The loop starts at index 1, so track
        // 0's span takes no part in this test.
        double ptr = -Double.MAX_VALUE;
        for(int i = 1; i < tracks.length; i++) {
            if(min[i] < Double.MAX_VALUE) {
                if(ptr > min[i]) {
                    return false;
                }
                ptr = max[i];
            }
        }

        // Nodes stand for coordinates along the axis. Edges carry integer lengths and weights for
        // the solver.
        Graph g = new Graph();
        EdgeMap lengths = DataProviderFactory.createEdgeMap();
        EdgeMap weights = DataProviderFactory.createEdgeMap();

        final int sharedCost = 1;
        // With margins left out, this total grows by every core, leading and trailing length
        // placed on a side edge. With margins counted, it stays at 1.
        int totalPosCosts = sharedCost;

        // The source is the reference node; its potential later becomes the origin that all track
        // coordinates are measured from.
        Node source = g.createNode();
        Edge[] cores = new Edge[tracks.length];
        // p is the start node of the current track. Because p becomes q at the end of each pass,
        // track i's end node is track i+1's start node, which keeps the tracks contiguous.
        Node p = g.createNode();
        for(int i = 0; i < tracks.length; i++) {
            Track core = tracks[i];
            Node q = g.createNode();
            cores[i] = g.createEdge(p,q);
            // Lengths are integers, so sizes are rounded up. With guarantee, the core is at least
            // the current extent: size 30 with extent 45.2 gives 46. Without it the length is 30.
            int coreLength = (int) Math.ceil(guarantee ? Math.max(core.getSize(),core.getExtent()) : core.getSize());
            // With margins counted, the core edge itself carries the length. Otherwise the length
            // sits on a side edge p to r, and q is linked to r by an edge weighted sharedCost.
            if(includeMargins) {
                lengths.setInt(cores[i],coreLength);
            } else {
                Node r = g.createNode();
                Edge bottomEdge = g.createEdge(p,r);
                lengths.setInt(bottomEdge,coreLength);

                totalPosCosts += lengths.getInt(bottomEdge);
                weights.setInt(g.createEdge(q,r),sharedCost);
            }

            // Only tracks that hold at least one filtered node get sites tying them to the node
            // coordinates.
            if(min[i] < Double.MAX_VALUE) {
                Node minSite = g.createNode();
                // The edge points away from the source for non-negative coordinates and toward it
                // for negative ones, so the length stays non-negative. Example: min 10 gives
                // source to minSite with length 10, and min -5.5 gives minSite to source with
                // length 5.
                lengths.setInt(min[i] >= 0?g.createEdge(source,minSite):g.createEdge(minSite,source),
                        (int) Math.floor(Math.abs(min[i])));

                // This edge ties the track start to the node span's start by the leading margin,
                // rounded up.
                Edge minBottom = g.createEdge(p,minSite);
                if(includeMargins) {
                    lengths.setInt(minBottom,(int)Math.ceil(core.getLeadingMargin()));
                } else {
                    Node minBRight = g.createNode();
                    Edge edge = g.createEdge(p,minBRight);
                    lengths.setInt(edge,(int)Math.ceil(core.getLeadingMargin()));
                    totalPosCosts += lengths.getInt(edge);
                    weights.setInt(g.createEdge(minSite,minBRight),sharedCost);
                }


                Node maxSite = g.createNode();
                // max is rounded up while min is rounded down, so the integer span encloses the
                // real one. Example: 10.7 to 80.2 becomes 10 to 81.
                lengths.setInt(max[i] >= 0?g.createEdge(source,maxSite):g.createEdge(maxSite,source),
                        (int) Math.ceil(Math.abs(max[i])));

                // This edge links the span's end to the track end by the trailing margin. When
                // margins are left out, the edge gets no length here and the margin goes onto a
                // side edge.
                Edge maxBottom = g.createEdge(maxSite,q);
                if(includeMargins) {
                    lengths.setInt(maxBottom,(int)Math.ceil(core.getTrailingMargin()));
                } else {
                    Node maxBRight = g.createNode();
                    Edge edge = g.createEdge(maxSite,maxBRight);
                    lengths.setInt(edge,(int)Math.ceil(core.getTrailingMargin()));
                    totalPosCosts += lengths.getInt(edge);
                    weights.setInt(g.createEdge(q,maxBRight),sharedCost);
                }
            }
            p = q;
        }

        // A cyclic constraint graph ends this axis before the solver runs, with every track left
        // as it was.
        if(GraphChecks.isCyclic(g)) {
            return false;
        }

        // edges at the source are weighted with the total cost
        for(EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
            weights.setInt(ec.edge(),totalPosCosts);
        }

        // The solver fills integer potentials, read below as coordinates along the axis.
        NodeMap potentials = DataProviderFactory.createNodeMap();
        PotentialSolver.solve(g,potentials,weights,lengths);

        // check if all edges at the source are tight
        int base;
        // Only if every source edge is tight do the node sites keep their original
        // coordinates. Otherwise the axis fails before any track is changed.
        for(EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
            if(!isEdgeTight(ec.edge(),potentials,lengths)) {
                return false;
            }
        }
        // Subtracting the source potential makes coordinates relative to the source, which matches
        // the original node coordinates. Example: source at 3 and a track start node at 13 give
        // position 10.
        base = potentials.getInt(source);

        for(int i = 0; i < tracks.length; i++) {
            Track core = tracks[i];
            Edge edge = cores[i];

            // The position comes from the start node and the size from the difference between
            // consecutive chain nodes. setSize writes the grid's minimum width or height, not its
            // actual extent.
            int coreStart = potentials.getInt(edge.source()) - base;
            core.setPosition(coreStart);
            int coreEnd = potentials.getInt(edge.target()) - base;
            core.setSize(coreEnd-coreStart);
        }
        return true;
    }

    /**
     * The comparison is exact, since lengths and potentials are both integers.
     */
    private static boolean isEdgeTight(final Edge edge,
            final DataProvider potentials, final DataProvider lengths) {
        return lengths.getInt(edge) ==
               (potentials.getInt(edge.target()) - potentials.getInt(edge.source()));
    }

    /**
     * When extents hold a Dimension2D for the node, a rectangle of that size is centred on the
     * node's current centre. Example: centre (100, 50) with size 40 by 20 gives x 80, y 40.
     * Otherwise the graph's own rectangle is used.
     */
    private static RectD nodeBox(final Node n, final LayoutGraph graph, final DataProvider extents) {
        final Dimension2D ext = extents == null? null : (Dimension2D) extents.get(n);
        if(ext == null) {
            return graph.getRectangle(n);
        } else {
            final PointD p = graph.getCenter(n);
            return new RectD(p.getX() - ext.getWidth() / 2.0,p.getY() - ext.getHeight() / 2.0,ext.getWidth(),ext.getHeight());
        }
    }

    /**
     * Each non-group node that passes the filter is moved, if needed, into the inner box of its
     * cell. A node without cell data is moved into the overall grid bounds instead. Nodes already
     * contained are not moved, and each axis is decided on its own.
     */
    private static void alignNodes(final CompactionContext context,
            final DataProvider nodeFilter, final DataProvider extents) {

        LayoutGraph graph = context.getGraph();
        GroupHierarchy grouping = context.getGrouping();
        TrackLayout layout = context.getTracks();

        RectD bounds = layout.getBounds();

        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if(grouping.isGroupNode(n)) {
                continue;
            }

            if(nodeFilter == null || nodeFilter.getBool(n)) {
                final RectD box = nodeBox(n,graph,extents);

                RectD cellBox = layout.getNodeBox(n);

                RectD cellRect;
                if(cellBox == null) {
                    cellRect = bounds;
                } else {
                    cellRect = cellBox;
                }

                // cellRect is null only when a node has no cell data and the grid bounds are null
                // as well.
                if(cellRect != null && !cellRect.contains(box)) {
                    final double px;
                    // A box wider than the cell is centred. A box overhanging the left edge goes
                    // flush left, and one overhanging the right edge goes flush right. Example:
                    // cell x 100 width 50 and box x 90 width 20 give centre 110, so the box spans
                    // 100 to 120.
                    if(cellRect.getWidth() < box.getWidth()) {
                        px = cellRect.getX() + cellRect.getWidth() / 2.0;
                    } else if(cellRect.getX() > box.getX()) {
                        px = cellRect.getX() + box.getWidth() / 2.0;
                    } else if(cellRect.getX() + cellRect.getWidth() <
                              box.getX() + box.getWidth()) {
                        px = cellRect.getX() + cellRect.getWidth() - box.getWidth() / 2.0;
                    } else {
                        px = box.getX() + box.getWidth() / 2.0;
                    }
                    final double py;
                    if(cellRect.getHeight() < box.getHeight()) {
                        py = cellRect.getY() + cellRect.getHeight() / 2.0;
                    } else if(cellRect.getY() > box.getY()) {
                        py = cellRect.getY() + box.getHeight() / 2.0;
                    } else if(cellRect.getY() + cellRect.getHeight() <
                              box.getY() + box.getHeight()) {
                        py = cellRect.getY() + cellRect.getHeight() - box.getHeight() / 2.0;
                    } else {
                        py = box.getY() + box.getHeight() / 2.0;
                    }

                    // Only the node centre is set here; no EdgeShifter call is made, unlike the
                    // per-cell fallback.
                    graph.setCenter(n,px,py);
                }
            }
        }
    }

    /**
     * One CellGroup is made per distinct CellKey, listed in the order nodes are first seen. The
     * HashMap relies on CellKey equality, so separate key objects for the same column and row
     * share one group.
     */
    private static ItemList groupByCell(final CompactionContext context) {
        TrackLayout layout = context.getTracks();
        LayoutGraph graph = context.getGraph();

        ItemList result = new ItemList();
        HashMap addresses = new HashMap();

        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            CellKey ca = layout.getCell(n);
            CellGroup cg = (CellGroup) addresses.get(ca);
            if(cg == null) {
                cg = new CellGroup(ca,graph);
                addresses.put(ca,cg);
                result.add(cg);
            }
            cg.addNode(n);
        }
        return result;
    }

    /**
     * Holds the nodes of one cell and their running bounding box. The box starts inverted, and
     * groupByCell adds a node right after creating each group, so the sentinels are replaced
     * before any getter reads them.
     */
    private static class CellGroup {
        private final CellKey cell;
        private final NodeList nodes;
        private final LayoutGraph graph;

        private double minX;
        private double maxX;
        private double minY;
        private double maxY;

        CellGroup(final CellKey cell, final LayoutGraph g) {
            minX = Double.MAX_VALUE;
            maxX = -Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
            maxY = -Double.MAX_VALUE;

            this.cell = cell;
            this.nodes = new NodeList();
            this.graph = g;
        }

        public CellKey getCell() {
            return cell;
        }

        public NodeList getNodes() {
            return nodes;
        }

        public void addNode(Node n) {
            nodes.add(n);
            // The box uses the graph's actual rectangles, not any extents provider.
            RectD box = graph.getRectangle(n);
            minX = Math.min(minX,box.getX());
            maxX = Math.max(maxX,box.getX() + box.getWidth());
            minY = Math.min(minY,box.getY());
            maxY = Math.max(maxY,box.getY() + box.getHeight());
        }

        public int getColumnIndex() {
            return cell.getColumn().getIndex();
        }

        public int getRowIndex() {
            return cell.getRow().getIndex();
        }

        /**
         * Width of the nodes' bounding box plus both column insets. Example: x from 10 to 50 with
         * insets 5 and 3 gives 48.
         */
        public double getWidth2() {
            final GridColumn col = cell.getColumn();
            return (maxX - minX)
                    + col.getLeftInset() + col.getRightInset();
        }

        public double getHeight2() {
            final GridRow row = cell.getRow();
            return (maxY - minY)
                    + row.getTopInset() + row.getBottomInset();
        }

        /**
         * Centre of the inset-padded box. With the values above: 10 - 5 + 48 / 2 = 29.
         */
        public double getCenterX2() {
            final GridColumn col = cell.getColumn();
            return minX - col.getLeftInset() + getWidth2()/2.0;
        }

        public double getCenterY2() {
            final GridRow row = cell.getRow();
            return minY - row.getTopInset() + getHeight2()/2.0;
        }
    }

    /**
     * A key made of a column and a row. Two keys are equal when both parts are equal, and the hash
     * of 31 times the column hash plus the row hash agrees with that. Null parts are allowed.
     */
    private static class CellKey {

        private final GridColumn column;

        private final GridRow row;

        CellKey(final CellId ca) {
            this.column = ca.getColumn();
            this.row = ca.getRow();
        }

        CellKey(final GridColumn column, final GridRow row) {
            this.column = column;
            this.row = row;
        }

        public GridColumn getColumn() {
            return column;
        }

        public GridRow getRow() {
            return row;
        }

        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }

            final CellKey cellAddress = (CellKey) o;

            if(column != null?!column.equals(cellAddress.column):cellAddress.column != null) {
                return false;
            }
            if(row != null?!row.equals(cellAddress.row):cellAddress.row != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result;
            result = 31 * (column != null?column.hashCode():0) + (row != null?row.hashCode():0);
            return result;
        }
    }

    /**
     * Maps the Track view onto a grid column. The writable size is the minimum width, and the
     * read-only extent is the actual width, so compaction writes minima while the fit checks
     * compare width with that minimum.
     */
    private static class ColumnTrack implements Track {
        private final GridColumn column;

        ColumnTrack(final GridColumn column) {
            this.column = column;
        }

        public double getPosition() {
            return column.getPosition();
        }

        public double getLeadingMargin() {
            return column.getLeftInset();
        }

        public double getTrailingMargin() {
            return column.getRightInset();
        }

        public void setPosition(final double pos) {
            column.setPosition(pos);
        }

        public double getSize() {
            return column.getMinimumWidth();
        }

        public void setSize(final double size) {
            column.setMinimumWidth(size);
        }

        public double getExtent() {
            return column.getWidth();
        }
    }

    /**
     * The row counterpart of ColumnTrack, with top and bottom insets as margins and the minimum
     * height as the writable size.
     */
    private static class RowTrack implements Track {
        private final GridRow row;

        RowTrack(final GridRow row) {
            this.row = row;
        }

        public double getPosition() {
            return row.getPosition();
        }

        public double getLeadingMargin() {
            return row.getTopInset();
        }

        public double getTrailingMargin() {
            return row.getBottomInset();
        }

        public void setPosition(final double pos) {
            row.setPosition(pos);
        }

        public double getSize() {
            return row.getMinimumHeight();
        }

        public void setSize(final double size) {
            row.setMinimumHeight(size);
        }

        public double getExtent() {
            return row.getHeight();
        }
    }

    /**
     * Information about a track.
     */
    private interface Track {
        /**
         * The margin leading before the content of the track.
         */
        double getLeadingMargin();

        /**
         * The margin following the content of the track.
         */
        double getTrailingMargin();

        /**
         * The position of the track expressed as corodinate along the perpendicular axis.
         */
        double getPosition();

        /**
         * Sets the position of the track.
         */
        void setPosition(double pos);

        /**
         * The size of the track which can be modified during compaction.
         */
        double getSize();

        /**
         * Changes the size of the track.
         */
        void setSize(double size);

        /**
         * Returns the extent of the track.
         */
        double getExtent();
    }

    /**
     * Facility for managing track-based grouping.
     */
    private static class TrackLayout {
        /**
         * The grid is read once in the constructor. nodeCells caches each node's cell, while
         * cellInfo is queried live by getNodeBox and computeCell.
         */
        private final CellGrid info;
        private final GroupHierarchy grouping;
        private final LayoutGraph graph;
        private final Track[] columns;
        private final Track[] rows;
        private final NodeMap nodeCells;
        private final DataProvider cellInfo;

        /**
         * Tracks are stored at their grid index, so an array position equals GridColumn.getIndex
         * or GridRow.getIndex. assignTrackCoordinates and Constraints.getTrack rely on this.
         */
        TrackLayout(final LayoutGraph g, final GroupHierarchy grouping) {
            this.graph = g;
            this.info = CellGrid.getGrid(graph);
            this.grouping = grouping;
            this.cellInfo = graph.getDataProvider(CellGrid.CELL_DP_KEY);

            ItemList g1 = info.getColumns();
            columns = new Track[g1.size()];
            for(ListCursor git = g1.cursor(); git.ok(); git.next()) {
                GridColumn column = (GridColumn) git.current();
                columns[column.getIndex()] = new ColumnTrack(column);
            }
            ItemList g2 = info.getRows();
            rows = new Track[g2.size()];
            for(ListCursor git = g2.cursor(); git.ok(); git.next()) {
                GridRow row = (GridRow) git.current();
                rows[row.getIndex()] = new RowTrack(row);
            }
            this.nodeCells = DataProviderFactory.createNodeMap();
            for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                Node node = nc.node();
                nodeCells.set(node,computeCell(node));
            }
        }

        public Track[] getColumns() {
            return columns;
        }

        public Track[] getRows() {
            return rows;
        }

        /**
         * The union of all track spans, built from actual extents rather than minimum sizes.
         */
        public RectD getBounds() {
            if(info == null) {
                return null;
            } else {
                double minX = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                for(int i = 0; i < columns.length; i++) {
                    Track column = columns[i];
                    minX = Math.min(minX,column.getPosition());
                    maxX = Math.max(maxX,column.getPosition() + column.getExtent());
                }
                double minY = Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                for(int i = 0; i < rows.length; i++) {
                    Track row = rows[i];
                    minY = Math.min(minY,row.getPosition());
                    maxY = Math.max(maxY,row.getPosition() + row.getExtent());
                }
                return new RectD(minX,minY,maxX-minX,maxY-minY);
            }
        }

        /**
         * The interval is half-open, so a point exactly on a column's right edge belongs to the
         * next column.
         */
        private static boolean containsX(final GridColumn col, final PointD p) {
            return p.x >= col.getPosition() && p.x < col.getPosition() + col.getWidth();
        }

        private static boolean containsY(final GridRow row, final PointD p) {
            return p.y >= row.getPosition() && p.y < row.getPosition() + row.getHeight();
        }

        /**
         * Takes the first column and the first row that contain the point. When none does, it
         * falls back to ct.getColumn(0) and ct.getRow(0).
         */
        private static CellKey findCell(final PointD p, final CellGrid ct) {
            GridColumn column = ct.getColumn(0);
            for(ListCursor git = ct.getColumns().cursor(); git.ok(); git.next()) {
                GridColumn col = (GridColumn) git.current();
                if(containsX(col,p)) {
                    column = col;
                    break;
                }
            }
            GridRow row = ct.getRow(0);
            for(ListCursor git = ct.getRows().cursor(); git.ok(); git.next()) {
                GridRow r = (GridRow) git.current();
                if(containsY(r,p)) {
                    row = r;
                    break;
                }
            }
            return new CellKey(column,row);
        }

        public CellKey getCell(final Node node) {
            return (CellKey) nodeCells.get(node);
        }

        /**
         * A group node takes the cell of its first child when that child has cell data. Otherwise
         * the node's own cell data is used, and failing that, the cell found at its centre.
         */
        private CellKey computeCell(final Node node) {
            if(grouping.isGroupNode(node)) {
                NodeList group = grouping.getChildren(node);
                if(!group.isEmpty() && cellInfo.get(group.firstNode()) != null) {
                    CellId cell = (CellId) cellInfo.get(group.firstNode());
                    return new CellKey(cell);
                }
            }
            CellId cell = (CellId) cellInfo.get(node);
            if(cell != null) {
                return new CellKey(cell);
            } else {
                return findCell(graph.getCenter(node),info);
            }
        }

        /**
         * The inner area of the node's cell from live cell data, insets removed, or null without
         * cell data. When the insets fill the whole width, w clamps to 0 and x splits the width in
         * the ratio of the insets. Example: width 10 with insets 6 and 4 gives x at position plus
         * 6.
         */
        public RectD getNodeBox(Node n) {
            if(cellInfo == null || cellInfo.get(n) == null) {
                return null;
            }
            CellId cell = (CellId) cellInfo.get(n);
            GridColumn col = cell.getColumn();
            GridRow row = cell.getRow();
            double w = Math.max(0,col.getWidth() - col.getLeftInset() - col.getRightInset());
            double h = Math.max(0,row.getHeight() - row.getTopInset() - row.getBottomInset());
            double x;
            if(w == 0) {
                double xRel = col.getLeftInset() / (col.getLeftInset() + col.getRightInset());
                x = col.getPosition() + col.getWidth() * xRel;
            } else {
                x = col.getPosition() + col.getLeftInset();
            }
            double y;
            if(h == 0) {
                double yRel = row.getTopInset() / (row.getTopInset() + row.getBottomInset());
                y = row.getPosition() + row.getHeight() * yRel;
            } else {
                y = row.getPosition() + row.getTopInset();
            }
            return new RectD(x,y,w,h);
        }

        /**
         * With margins counted, every row's actual height must reach its minimum size. Every row
         * must start where the previous one ends, within EPSILON. Every node with cell data must
         * lie vertically inside its row. Nodes without cell data are not checked.
         */
        public boolean rowsFit(final boolean includeMargins) {
            // check extents versus rows
            if(info == null) {
                return true;
            } else {
                int i;
                if(includeMargins) {
                    for(i = 0; i < rows.length; i++) {
                        Track row = rows[i];
                        if(row.getExtent() + EPSILON < row.getSize()) {
                            return false;
                        }
                    }
                }

                for(i = 1; i < rows.length; i++) {
                    double pos = rows[i].getPosition();
                    double nextPos = rows[i-1].getPosition();
                    double size = rows[i-1].getExtent();
                    if(pos + EPSILON < nextPos || Math.abs(pos-nextPos-size) > EPSILON) {
                        // intersecting tracks
                        return false;
                    }
                }

                DataProvider cellData = graph.getDataProvider(CellGrid.CELL_DP_KEY);
                for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node node = nc.node();

                    CellId cellAddress = (CellId) cellData.get(node);
                    if (cellAddress != null) {
                        GridRow row = cellAddress.getRow();
                        double nodeY = graph.getY(node);
                        double rowStart = row.getPosition();
                        double topShift = includeMargins ? row.getTopInset() : 0.0;
                        double bottomShift = includeMargins ? row.getBottomInset() : 0.0;

                        // Example: a row at 100 with height 60 and insets 5 and 5 requires, with
                        // margins counted, y at least 105 and y plus height at most 155.
                        if (rowStart + topShift > nodeY + EPSILON ||
                                rowStart + row.getHeight() - bottomShift + EPSILON < nodeY + graph.getHeight(node)) {
                            return false;
                        }
                    }
                }

            }
            return true;
        }

        /**
         * Mirrors rowsFit along the x axis, using column widths and left and right insets.
         */
        public boolean columnsFit(final boolean includeMargins) {
            // check extents versus columns
            if(info == null) {
                return true;
            } else {
                int i;
                if(includeMargins) {
                    for(i = 0; i < columns.length; i++) {
                        Track column = columns[i];
                        if(column.getExtent() + EPSILON < column.getSize()) {
                            return false;
                        }
                    }
                }

                for(i = 1; i < columns.length; i++) {
                    double pos = columns[i].getPosition();
                    double nextPos = columns[i-1].getPosition();
                    double size = columns[i-1].getExtent();
                    if(pos + EPSILON < nextPos || Math.abs(pos-nextPos-size) > EPSILON) {
                        return false;
                    }
                }

                DataProvider cellData = graph.getDataProvider(CellGrid.CELL_DP_KEY);
                for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node node = nc.node();

                    CellId cellAddress = (CellId) cellData.get(node);
                    if (cellAddress != null) {
                        GridColumn column = cellAddress.getColumn();
                        double nodeX = graph.getX(node);
                        double colStart = column.getPosition();
                        double leftShift = includeMargins ? column.getLeftInset() : 0.0;
                        double rightShift = includeMargins ? column.getRightInset() : 0.0;
                        if (colStart + leftShift > nodeX + EPSILON ||
                                colStart + column.getWidth() - rightShift + EPSILON < nodeX + graph.getWidth(node)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }

        /**
         * Fit with margins counted on both axes; compact uses this to decide whether to do
         * nothing.
         */
        public boolean fits() {
            return columnsFit(true) && rowsFit(true);
        }
    }

    /**
     * Abstracts positioning errors that can be solved.
     */
    private interface Constraints {
        /**
         * Returns the track that is the owner of the given element.
         * @return Column or row index, depending on the context.
         */
        int getTrack(Node node);
        /**
         * Lower end of the node's span along the axis its tracks divide, measured from extents
         * instead of the node's size when they provide one.
         */
        double getStart(Node node);
        /**
         * Upper end of the same span. Together with getStart it gives the interval that
         * compactTracks collects per track.
         */
        double getEnd(Node node);
    }

    /**
     * Resolves positioning errors for a column context.
     */
    private static class ColumnConstraints implements Constraints {
        /**
         * The context supplies the cached cell lookup. The extents provider may be null or lack an
         * entry for a node.
         */
        private final CompactionContext context;
        private final DataProvider extents;

        ColumnConstraints(final CompactionContext context, final DataProvider extents) {
            this.context = context;
            this.extents = extents;
        }

        /**
         * Uses the cell cached when TrackLayout was built, not the node's current position.
         */
        public int getTrack(Node node) {
            return context.getTracks().getCell(node).getColumn().getIndex();
        }

        /**
         * Example: centre x 100 with an extent width of 40 gives start 80. Without an extent, the
         * rectangle's x is used.
         */
        public double getStart(Node node) {
            Dimension2D ext = extents == null? null : (Dimension2D) extents.get(node);
            if(ext != null) {
                return context.getGraph().getCenterX(node) - ext.getWidth() / 2;
            } else {
                return context.getGraph().getX(node);
            }
        }

        public double getEnd(Node node) {
            Dimension2D ext = extents == null? null : (Dimension2D) extents.get(node);
            if(ext != null) {
                return context.getGraph().getCenterX(node) + ext.getWidth() / 2;
            } else {
                return context.getGraph().getX(node) + context.getGraph().getWidth(node);
            }
        }
    }

    /**
     * Resolves positioning errors for a row context.
     */
    private static class RowConstraints implements Constraints {
        /**
         * The row counterpart of ColumnConstraints, working on y coordinates and heights.
         */
        private final CompactionContext context;
        private final DataProvider extents;

        RowConstraints(final CompactionContext context, final DataProvider extents) {
            this.context = context;
            this.extents = extents;
        }

        public int getTrack(Node node) {
            return context.getTracks().getCell(node).getRow().getIndex();
        }

        public double getStart(Node node) {
            Dimension2D ext = extents == null? null : (Dimension2D) extents.get(node);
            if(ext != null) {
                return context.getGraph().getCenterY(node) - ext.getHeight() / 2;
            } else {
                return context.getGraph().getY(node);
            }
        }

        public double getEnd(Node node) {
            Dimension2D ext = extents == null? null : (Dimension2D) extents.get(node);
            if(ext != null) {
                return context.getGraph().getCenterY(node) + ext.getHeight() / 2;
            } else {
                return context.getGraph().getY(node) + context.getGraph().getHeight(node);
            }
        }
    }

    /**
     * Holds only references to the shared graph, tracks and hierarchy; it has no state of its own.
     */
    private static class CompactionContext {
        private final LayoutGraph graph;
        private final TrackLayout tracks;
        private final GroupHierarchy grouping;

        CompactionContext(final LayoutGraph graph, final GroupHierarchy grouping, final TrackLayout tracks) {
            this.graph = graph;
            this.tracks = tracks;
            this.grouping = grouping;
        }

        public LayoutGraph getGraph() {
            return graph;
        }

        public TrackLayout getTracks() {
            return tracks;
        }

        public GroupHierarchy getGrouping() {
            return grouping;
        }
    }
}
