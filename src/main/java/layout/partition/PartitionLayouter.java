/*
 * Runs a core layouter on a graph that carries a partition grid, after rebuilding that grid in an
 * orientation read from the graph. doLayout builds a substitute grid and re-expresses each node's
 * cell group on it (createOrientedPartitions, mapPartitionEdges). It then redirects grouped nodes
 * and their cell groups (collectFixedNodes, unifyCellGroups) and runs the core layouter, or stacks
 * the partitions when there are no nodes. After that it stretches fixed group nodes over their
 * cells and copies the solved row and column geometry back onto the original grid
 * (applyCellBounds). The fields orientation, mirrored, rowMap, columnMap and savedDataProvider
 * carry state from createOrientedPartitions to applyCellBounds within one doLayout call. The
 * graph's grid and cell-group providers are swapped during the run and put back at the end.
 */
package layout.partition;

import java.util.HashMap;
import java.util.Iterator;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.LayoutException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectCursor;
import dalrarel.graph.base.ObjectList;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.GridDataProvider;
import dalrarel.graph.util.MappedDataProvider;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.OrientationLayouter;
import dalrarel.graph.layout.grid.CellGroup;
import dalrarel.graph.layout.grid.Column;
import dalrarel.graph.layout.grid.GridLayout;
import dalrarel.graph.layout.grid.Row;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.grouping.LayoutDataKeys;

/**
 * Layout stage that handles partition grids, taking an optional orientation into account.
 */
public class PartitionLayouter extends AbstractLayoutStage {
  /**
   * Key of the graph-level provider whose value is the OrientationLayouter consulted for
   * orientation and mirroring; when it is absent, orientation 0 without mirroring is used.
   */
  private static final String ORIENTATION_DPKEY = "PARTITION_ORIENTATION_DPKEY";

  /**
   * Grid provider present when doLayout started; applyCellBounds reads the original grid through
   * it and doLayout re-registers it at the end.
   */
  private DataProvider savedDataProvider;
  /**
   * Orientation code set by createOrientedPartitions; applyCellBounds branches on the same value
   * to undo the mapping.
   */
  private byte orientation;
  /**
   * Mirroring flag taken from the orientation layouter; it flips index order and which edge offset
   * is used, both when building the substitute grid and when copying back.
   */
  private boolean mirrored;
  /**
   * Maps each original Row to its substitute, which is a Row for orientations 0 and 2 and a Column
   * for 1 and 3; rebuilt on each createOrientedPartitions call.
   */
  private HashMap rowMap;
  /**
   * Maps each original Column to its substitute, which is a Column for orientations 0 and 2 and a
   * Row for 1 and 3.
   */
  private HashMap columnMap;

  /**
   * Non-null only when the core layouter is an OrganicLayouter; hasGroupNodes reads its grouping
   * mode from it.
   */
  private OrganicLayouter config;

  public PartitionLayouter(Layouter coreLayouter) {
    super(coreLayouter);
    if(coreLayouter instanceof OrganicLayouter) {
      config = (OrganicLayouter)coreLayouter;
    }
  }

  /**
   * Casting to Layouter routes this through the public constructor, so config is still set by its
   * instanceof check.
   */
  PartitionLayouter(OrganicLayouter coreLayouter) {
    this((Layouter)coreLayouter);
  }


  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /**
   * Reports true when the core layouter is not an OrganicLayouter. Otherwise it reports whether
   * node grouping is enabled and at least one node is flagged in SUBSET_KEY.
   */
  private boolean hasGroupNodes(LayoutGraph graph) {
    if(config == null) {
      return true;
    }

    if(config.getNodeGroupMode() == 0) {
      return false;
    }

    if(graph.getDataProvider(OrganicLayouter.SUBSET_KEY) == null) {
      return false;
    }

    DataProvider gnDp = graph.getDataProvider(OrganicLayouter.SUBSET_KEY);
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if(gnDp.getBool(nc.node())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Makes each direct child of the hierarchy root that is a group share one cell group with all
   * its members. For example, group G with no cell group and members A in cell X and B in none
   * leaves G, A and B all in X, while members in X and Y throw. Nothing is done without a grid or
   * with a flat hierarchy. The result is registered as a MappedDataProvider over the new map and
   * the previous provider.
   */
  private static void unifyCellGroups(LayoutGraph graph) {
    GridLayout gridLayout = GridLayout.find(graph);
    if(gridLayout == null) {
      return;
    }
    if(GroupHierarchy.isFlat(graph)) {
      return;
    }

    GroupHierarchy hierarchy = new GroupHierarchy(graph);
    DataProvider cgDp = graph.getDataProvider(GridLayout.CELL_GROUP_DPKEY);

    NodeMap cgMap = DataProviderFactory.createNodeMap();

    NodeList rootChildren = hierarchy.childrenOf(hierarchy.root());

    for(NodeCursor nc = rootChildren.nodeCursor(); nc.ok(); nc.next()) {
      Node node = nc.node();
      CellGroup cellGroup = (CellGroup)cgDp.get(node);
      // Each root child keeps its own cell group in the map even when it is not a group, so the
      // new provider covers these nodes directly.
      cgMap.set(node, cellGroup);


      if(!hierarchy.isGroup(node)) {
        continue;
      }
      // now collect the cell group of all members
      NodeList members = hierarchy.membersOf(node);
      for(NodeCursor membersC = members.nodeCursor(); membersC.ok(); membersC.next()) {
        CellGroup memberCG = (CellGroup)cgDp.get(membersC.node());
        if(memberCG == null) {
          continue;
        }
        // A group without its own cell group adopts the first non-null member cell group; every
        // later member must equal it.
        if(cellGroup == null) {
          cellGroup = memberCG;
        } else if(!memberCG.equals(cellGroup)) {
          // The hierarchy is disposed before throwing so it is released on the error path too.
          hierarchy.dispose();
          throw new LayoutException("Found group that spans multiple cell!");
        }
      }
      // Neither the group nor any member has a cell group, so the members keep whatever the
      // previous provider gives them.
      if(cellGroup == null) {
        continue;
      }

      // fix this properly inside the groups
      for(NodeCursor membersC = members.nodeCursor(); membersC.ok(); membersC.next()) {
        cgMap.set(membersC.node(), cellGroup);
      }
    }
    hierarchy.dispose();

    graph.addDataProvider(GridLayout.CELL_GROUP_DPKEY, new MappedDataProvider(cgMap, cgDp));
  }



  /**
   * Reports whether any group node is FIX_CONTENTS_VALUE or FIX_BOUNDS_VALUE, compared by identity;
   * doLayout rejects such graphs.
   */
  private boolean hasFixedContents(LayoutGraph graph) {
    DataProvider fixedP = graph.getDataProvider(OrganicLayouter.GROUP_NODE_MODE_DATA_KEY);
    if(fixedP == null || !GroupHierarchy.hasGroups(graph)) {
      return false;
    }

    GroupHierarchy hierarchy = new GroupHierarchy(graph);
    boolean hasFixedContents = false;
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if(!hierarchy.isGroup(node)) {
        continue;
      }

      Object fixedState = fixedP.get(node);
      if(fixedState == OrganicLayouter.FIX_CONTENTS_VALUE
            || fixedState == OrganicLayouter.FIX_BOUNDS_VALUE) {
        hasFixedContents = true;
        break;
      }
    }
    hierarchy.dispose();
    return hasFixedContents;
  }




  /**
   * Order matters: the grid provider is saved before createOrientedPartitions replaces it, the
   * mapped-node provider is saved before collectFixedNodes replaces it, and collectFixedNodes runs
   * before unifyCellGroups because it installs the cell-group provider that unifyCellGroups reads
   * and wraps.
   */
  public void doLayout(LayoutGraph graph) {
    // Without a core layouter the method returns at once and nothing is changed, not even the
    // grid.
    if(getCoreLayouter() == null) {
      return;
    }

    GridLayout gridLayout = GridLayout.find(graph);
    if(gridLayout == null) {
      // this is no grid layout - delegate to the core layouter
      doLayoutCore(graph);
      return;
    }

    // Checked before any provider is swapped, so this exception leaves the graph's providers as
    // they were.
    if(hasFixedContents(graph)) {
      throw new LayoutException("Found group that has fixed contents or bounds!");
    }

    // Captured before createOrientedPartitions registers the substitute grid under the same key.
    savedDataProvider = graph.getDataProvider(GridLayout.GRID_DPKEY);

    DataProvider savedCellGroupDataProvider = graph.getDataProvider(GridLayout.CELL_GROUP_DPKEY);

    // Row and column groups are handled here only when hasGroupNodes reports false and the graph
    // has nodes; with an OrganicLayouter core that means grouping mode 0, no SUBSET_KEY provider,
    // or no node flagged in it.
    if(!hasGroupNodes(graph) && !graph.isEmpty()) {
      if(gridLayout.hasColumnGroups()) {
        gridLayout.handleColumnGroups(graph);
      }
      if(gridLayout.hasRowGroups()) {
        gridLayout.handleRowGroups(graph);
      }
    }

    GridLayout sGridLayout = createOrientedPartitions(graph, gridLayout);
    // Read after createOrientedPartitions but before collectFixedNodes, which registers its own
    // mapping under this key.
    DataProvider savedMappedNodeKey = graph.getDataProvider(LayoutDataKeys.MAPPED_NODE_KEY);

    NodeList connectorFixedNodes = new NodeList();
    // Created before the core run and applied after it, with the fixed group nodes registered on
    // it.
    ChildOrder childOrder = new ChildOrder(graph);

    // first collect all fixed nodes
    if(GroupHierarchy.hasGroups(graph)) {
      collectFixedNodes(connectorFixedNodes, graph);
      childOrder.addFixed(connectorFixedNodes);
    }

    // this ensures that each group lies in exactly one CellGroup!
    unifyCellGroups(graph);

    // An empty graph gives the core layouter nothing to place, so the substitute partitions are
    // sized from their minimum sizes instead.
    if(graph.nodeCount() > 0) {
      doLayoutCore(graph);
    } else {
      stackPartitions(sGridLayout);
    }

    childOrder.apply();

    // fit each fixed node to the bounds of its cell group
    DataProvider cellGroupDp = graph.getDataProvider(GridLayout.CELL_GROUP_DPKEY);
    for(NodeCursor nc = connectorFixedNodes.nodeCursor(); nc.ok(); nc.next()) {
      Node node = nc.node();

      CellGroup cellGroup = (CellGroup)cellGroupDp.get(node);

      // The extremes start inverted so that the first member sets both bounds.
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;

      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;

      for(Iterator iterator = cellGroup.members().iterator(); iterator.hasNext();) {
        CellGroup.Member member = (CellGroup.Member)iterator.next();

        Column column = member.getColumn();

        minX = Math.min(minX, column.getOffset());
        maxX = Math.max(maxX, column.getOffset() + column.getSize());

        Row row = member.getRow();
        minY = Math.min(minY, row.getOffset());
        maxY = Math.max(maxY, row.getOffset() + row.getSize());

      }
      // The node becomes the bounding box of all member cells; e.g. columns at 0 (size 100) and
      // 100 (size 50) with a row at 20 (size 60) give a size of 150 by 60 at (0, 20).
      graph.setSize(node, maxX - minX, maxY - minY);
      graph.setLocation(node, minX, minY);


    }
    // Runs after every fixed node has its final box, so each of its edges is adjusted against the
    // new bounds.
    for(NodeCursor nc = connectorFixedNodes.nodeCursor(); nc.ok(); nc.next()) {
      Node node = nc.node();
      for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        EdgeShifter.shiftEdge(graph, ec.edge());
      }
    }

    // Copies the solved geometry onto the original grid's rows and columns before the original
    // grid provider is restored below.
    applyCellBounds(graph);
    // The mapped-node provider from before the run is restored only when one existed.
    if(savedMappedNodeKey != null) {
      graph.addDataProvider(LayoutDataKeys.MAPPED_NODE_KEY, savedMappedNodeKey);
    }
    graph.addDataProvider(GridLayout.CELL_GROUP_DPKEY, savedCellGroupDataProvider);
    graph.addDataProvider(GridLayout.GRID_DPKEY, savedDataProvider);
  }

  /**
   * Looks up each original column and row in columnMap or rowMap and copies size and offset from
   * its substitute. In some orientation and mirroring cases it uses the substitute's far edge
   * (offset plus size) instead of its offset; e.g. a substitute at offset 100 with size 40 then
   * yields offset 140. It must run after createOrientedPartitions in the same doLayout, since it
   * depends on the maps and flags that call set.
   */
  private void applyCellBounds(LayoutGraph graph) {
    GridLayout sourceGridLayout;
    sourceGridLayout = (GridLayout)savedDataProvider.get(graph);
    // Orientation 0: columns stay columns and rows stay rows; only mirrored columns take the far
    // edge.
    if(orientation == 0) {
      for(ObjectCursor oc = sourceGridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column destinationColumn = (Column)oc.current();
        Column solutionColumn = (Column)columnMap.get(destinationColumn);

        if(mirrored) {
          destinationColumn.setOffset(solutionColumn.getOffset() + solutionColumn.getSize());
        } else {
          destinationColumn.setOffset(solutionColumn.getOffset());
        }

        destinationColumn.setSize(solutionColumn.getSize());
      }
      for(ObjectCursor oc = sourceGridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row destinationRow = (Row)oc.current();
        Row solutionRow = (Row)rowMap.get(destinationRow);
        destinationRow.setOffset(solutionRow.getOffset());
        destinationRow.setSize(solutionRow.getSize());
      }
    }
    // Orientation 1: original columns were turned into rows and rows into columns, so the map
    // values are read with swapped types; unmirrored rows take the far edge.
    if(orientation == 1) {
      for(ObjectCursor oc = sourceGridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column destinationColumn = (Column)oc.current();
        Row solutionRow = (Row)columnMap.get(destinationColumn);

        destinationColumn.setOffset(solutionRow.getOffset());
        destinationColumn.setSize(solutionRow.getSize());
      }
      for(ObjectCursor oc = sourceGridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row destinationRow = (Row)oc.current();
        Column solutionColumn = (Column)rowMap.get(destinationRow);

        if(mirrored) {
          destinationRow.setOffset(solutionColumn.getOffset());
        } else {
          destinationRow.setOffset(solutionColumn.getOffset() + solutionColumn.getSize());
        }

        destinationRow.setSize(solutionColumn.getSize());
      }
    }
    // Orientation 3: columns always take the far edge of their substitute row; rows take it only
    // when mirrored.
    if(orientation == 3) {
      for(ObjectCursor oc = sourceGridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column destinationColumn = (Column)oc.current();
        Row solutionRow = (Row)columnMap.get(destinationColumn);
        destinationColumn.setOffset(solutionRow.getOffset() + solutionRow.getSize());
        destinationColumn.setSize(solutionRow.getSize());
      }

      for(ObjectCursor oc = sourceGridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row destinationRow = (Row)oc.current();
        Column solutionColumn = (Column)rowMap.get(destinationRow);

        if(mirrored) {
          destinationRow.setOffset(solutionColumn.getOffset() + solutionColumn.getSize());
        } else {
          destinationRow.setOffset(solutionColumn.getOffset());
        }

        destinationRow.setSize(solutionColumn.getSize());
      }
    }


    // Orientation 2: rows always take the far edge; columns take it only when not mirrored.
    if(orientation == 2) {
      for(ObjectCursor oc = sourceGridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column destinationColumn = (Column)oc.current();
        Column solutionColumn = (Column)columnMap.get(destinationColumn);

        if(mirrored) {
          destinationColumn.setOffset(solutionColumn.getOffset());
        } else {
          destinationColumn.setOffset(solutionColumn.getOffset() + solutionColumn.getSize());
        }

        destinationColumn.setSize(solutionColumn.getSize());
      }
      for(ObjectCursor oc = sourceGridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row destinationRow = (Row)oc.current();
        Row solutionRow = (Row)rowMap.get(destinationRow);
        destinationRow.setOffset(solutionRow.getOffset() + solutionRow.getSize());
        destinationRow.setSize(solutionRow.getSize());
      }
    }
  }

  /**
   * Places columns and rows in index order at their minimum sizes, each starting where the
   * previous one ended; e.g. column minimums of 30 and 50 give offsets 0 and 30. Used only when
   * the graph has no nodes.
   */
  private void stackPartitions(GridLayout gridLayout) {
    double width = 0;
    for(int i = 0; i < gridLayout.getColumns().size(); i++) {
      Column column = gridLayout.getColumn(i);
      column.setOffset(width);
      column.setSize(column.getMinSize());
      width += column.getSize();
    }

    double height = 0;
    for(int i = 0; i < gridLayout.getRows().size(); i++) {
      Row row = gridLayout.getRow(i);
      row.setOffset(height);
      row.setSize(row.getMinSize());
      height += row.getSize();
    }
  }



  /**
   * Adds group nodes whose cell group is composite to fixedNodes. Under MAPPED_NODE_KEY it maps
   * every other node to its nearest ancestor whose cell group is not composite, or to that
   * ancestor's representative. It then replaces the cell-group provider with a copy in which
   * groups get a cell group derived from their members.
   */
  private void collectFixedNodes(NodeList fixedNodes, LayoutGraph graph) {
    DataProvider reprDpKey = graph.getDataProvider(LayoutDataKeys.REPRESENTATIVE_KEY);
    GridLayout gridLayout = GridLayout.find(graph);

    if(gridLayout == null) {
      return;
    }
    // map each node to its nearest ancestor whose cell group is not composite
    GroupHierarchy hierarchy = new GroupHierarchy(graph);

    NodeMap mappedNodeKey = DataProviderFactory.createNodeMap();

    DataProvider cgDp = graph.getDataProvider(GridLayout.CELL_GROUP_DPKEY);

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      CellGroup cellGroup = (CellGroup)cgDp.get(node);
      // These groups are kept as they are and are later stretched over their cells in doLayout, so
      // they go to fixedNodes and get no mapping entry.
      if(hierarchy.isGroup(node) && cellGroup != null && cellGroup.isComposite()) {
        // never replace composite groups
        fixedNodes.add(node);
        continue;
      }

      Node mappedTo = hierarchy.parentOf(node);
      CellGroup mappedCG = (CellGroup)cgDp.get(mappedTo);

      // Climbs while the parent's cell group is composite, stopping at the first ancestor whose
      // cell group is not composite or is null.
      while(mappedCG != null) {
        if(!mappedCG.isComposite()) {
          break;
        }
        mappedTo = hierarchy.parentOf(mappedTo);
        mappedCG = (CellGroup)cgDp.get(mappedTo);
      }

      // If REPRESENTATIVE_KEY gives a representative for the ancestor, that representative is
      // stored instead of the ancestor itself.
      mappedNodeKey.set(node, reprDpKey != null && reprDpKey.get(mappedTo) != null ? reprDpKey.get(mappedTo) : mappedTo);
    }
    hierarchy.dispose();

    graph.addDataProvider(LayoutDataKeys.MAPPED_NODE_KEY, mappedNodeKey);

    // finally we need also to map back the cell groups
    NodeMap backMap = DataProviderFactory.createNodeMap();
    // Registered before the second hierarchy is built; the copy below still reads the previous
    // provider held in cgDp.
    graph.addDataProvider(GridLayout.CELL_GROUP_DPKEY, backMap);

    hierarchy = new GroupHierarchy(graph);
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      backMap.set(node, cgDp.get(node));
    }

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if(!hierarchy.isGroup(node)) {
        continue;
      }

      NodeList members = hierarchy.membersOf(node);

      CellGroup spanGroup = null;
      // The first member with a non-composite cell group decides; until then, the first composite
      // member seeds a new cell group from its getRow() and getColumn().
      for(NodeCursor membersC = members.nodeCursor(); membersC.ok(); membersC.next()) {
        CellGroup memberCG = (CellGroup)backMap.get(membersC.node());
        if(memberCG == null) {
          continue;
        }
        if(!memberCG.isComposite()) {
          spanGroup = memberCG;
          break;
        }

        if(spanGroup == null) {
          spanGroup = gridLayout.createCellGroup(memberCG.getRow(), memberCG.getColumn());
        }
      }
      // A group whose members have no cell group keeps the one copied from the previous provider.
      if(spanGroup == null) {
        continue;
      }

      backMap.set(node, spanGroup);
      for(NodeCursor membersC = members.nodeCursor(); membersC.ok(); membersC.next()) {
        backMap.set(nc.node(), spanGroup);
      }
    }
    hierarchy.dispose();
  }

  /**
   * Returns null when the graph has no provider under ORIENTATION_DPKEY; the provider's value is
   * fetched with the graph itself as key.
   */
  private static OrientationLayouter findOrientationProvider(LayoutGraph graph) {
    DataProvider dp = graph.getDataProvider(ORIENTATION_DPKEY);
    return dp == null ? null : (OrientationLayouter)dp.get(graph);
  }

  /**
   * Builds a fresh grid with one substitute row or column per original one, copying id, minimum
   * size, weight and insets, and records each pairing in rowMap and columnMap. It then
   * re-expresses each node's cell group on the new grid and registers the new cell groups and the
   * new grid on the graph. Orientations 1 and 3 swap rows and columns, so insets move between the
   * left/right and top/bottom pairs.
   */
  private GridLayout createOrientedPartitions(LayoutGraph graph, GridLayout gridLayout) {
    OrientationLayouter orientationLayouter = findOrientationProvider(graph);

    // Without an orientation provider, orientation 0 without mirroring is used.
    orientation = orientationLayouter == null ? (byte)0 : orientationLayouter.getOrientation();

    // mirror directions
    mirrored = orientationLayouter != null && orientationLayouter.hasFlag(orientationLayouter.getOrientation());

    rowMap = new HashMap();
    columnMap = new HashMap();

    DataProvider cgDp = graph.getDataProvider(GridLayout.CELL_GROUP_DPKEY);
    GridLayout sGridLayout = null;

    NodeMap cgDpFixed = DataProviderFactory.createNodeMap();

    if(orientation == 0) {
      // Highest column index; mirrored columns land at width - index, e.g. with 3 columns index 0
      // goes to 2 and index 2 goes to 0, and their left and right insets swap.
      int width = gridLayout.getColumns().size() - 1;

      sGridLayout = new GridLayout(gridLayout.getRows().size(), gridLayout.getColumns().size());

      for(ObjectCursor oc = gridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column column = (Column)oc.current();
        Column sColumn;
        if(mirrored) {
          sColumn = sGridLayout.getColumn(width - column.getIndex());
          sColumn.setLeftInset(column.getRightInset());
          sColumn.setRightInset(column.getLeftInset());
        } else {
          sColumn = sGridLayout.getColumn(column.getIndex());
          sColumn.setLeftInset(column.getLeftInset());
          sColumn.setRightInset(column.getRightInset());
        }
        sColumn.setId(column.getId());
        sColumn.setMinSize(column.getMinSize());
        sColumn.setWeight(column.getWeight());

        columnMap.put(column, sColumn);
      }
      for(ObjectCursor oc = gridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row row = (Row)oc.current();
        Row sRow = sGridLayout.getRow(row.getIndex());
        sRow.setId(row.getId());
        sRow.setMinSize(row.getMinSize());
        sRow.setTopInset(row.getTopInset());
        sRow.setBottomInset(row.getBottomInset());
        sRow.setWeight(row.getWeight());
        rowMap.put(row, sRow);
      }
      mapPartitionEdges(graph, sGridLayout, cgDp, cgDpFixed, true);
    } else if(orientation == 1) {


      // The dimensions are swapped relative to orientation 0, since original columns become rows
      // and rows become columns.
      sGridLayout = new GridLayout(gridLayout.getColumns().size(), gridLayout.getRows().size());

      for(ObjectCursor oc = gridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column column = (Column)oc.current();
        // Columns become rows at the same index; the right inset becomes the top inset and the
        // left inset the bottom one.
        Row sRow = sGridLayout.getRow(column.getIndex());

        sRow.setId(column.getId());
        sRow.setMinSize(column.getMinSize());
        sRow.setTopInset(column.getRightInset());
        sRow.setBottomInset(column.getLeftInset());
        sRow.setWeight(column.getWeight());
        columnMap.put(column, sRow);
      }
      int height = gridLayout.getRows().size() - 1;
      for(ObjectCursor oc = gridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row row = (Row)oc.current();
        Column sColumn;
        // Rows keep their index as columns only when mirrored; otherwise the index is reversed,
        // e.g. with 4 rows index 0 becomes column 3.
        if(mirrored) {
          sColumn = sGridLayout.getColumn(row.getIndex());
          sColumn.setLeftInset(row.getBottomInset());
          sColumn.setRightInset(row.getTopInset());
        } else {
          sColumn = sGridLayout.getColumn(height - row.getIndex());
          sColumn.setLeftInset(row.getTopInset());
          sColumn.setRightInset(row.getBottomInset());
        }

        sColumn.setId(row.getId());
        sColumn.setMinSize(row.getMinSize());
        sColumn.setWeight(row.getWeight());
        rowMap.put(row, sColumn);
      }
      // false because original columns now supply the rows, so mapPartitionEdges must read
      // columnMap for the row side.
      mapPartitionEdges(graph, sGridLayout, cgDp, cgDpFixed, false);
    } else if(orientation == 3) {
      sGridLayout = new GridLayout(gridLayout.getColumns().size(), gridLayout.getRows().size());

      int width = gridLayout.getColumns().size() - 1;
      for(ObjectCursor oc = gridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column column = (Column)oc.current();
        // Columns become rows in reversed order, and the left inset becomes the top inset.
        Row sRow = sGridLayout.getRow(width - column.getIndex());

        sRow.setId(column.getId());
        sRow.setMinSize(column.getMinSize());
        sRow.setTopInset(column.getLeftInset());
        sRow.setBottomInset(column.getRightInset());
        sRow.setWeight(column.getWeight());
        columnMap.put(column, sRow);
      }
      int height = gridLayout.getRows().size() - 1;
      for(ObjectCursor oc = gridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row row = (Row)oc.current();
        Column sColumn;
        // Here the index is reversed when mirrored and kept otherwise, the opposite of orientation
        // 1.
        if(mirrored) {
          sColumn = sGridLayout.getColumn(height - row.getIndex());
          sColumn.setLeftInset(row.getTopInset());
          sColumn.setRightInset(row.getBottomInset());
        } else {
          sColumn = sGridLayout.getColumn(row.getIndex());
          sColumn.setLeftInset(row.getBottomInset());
          sColumn.setRightInset(row.getTopInset());
        }

        sColumn.setId(row.getId());
        sColumn.setMinSize(row.getMinSize());
        sColumn.setWeight(row.getWeight());
        rowMap.put(row, sColumn);
      }
      mapPartitionEdges(graph, sGridLayout, cgDp, cgDpFixed, false);
    } else if(orientation == 2) {
      // Rows stay rows and columns stay columns, but rows are always reversed and columns are
      // reversed unless mirrored.
      sGridLayout = new GridLayout(gridLayout.getRows().size(), gridLayout.getColumns().size());
      int width = gridLayout.getColumns().size() - 1;
      for(ObjectCursor oc = gridLayout.getColumns().cursor(); oc.ok(); oc.next()) {
        Column column = (Column)oc.current();
        Column sColumn;
        if(mirrored) {
          sColumn = sGridLayout.getColumn(column.getIndex());
          sColumn.setLeftInset(column.getLeftInset());
          sColumn.setRightInset(column.getRightInset());
        } else {
          sColumn = sGridLayout.getColumn(width - column.getIndex());
          sColumn.setLeftInset(column.getRightInset());
          sColumn.setRightInset(column.getLeftInset());
        }
        sColumn.setId(column.getId());
        sColumn.setMinSize(column.getMinSize());
        sColumn.setWeight(column.getWeight());
        columnMap.put(column, sColumn);
      }

      int height = gridLayout.getRows().size() - 1;
      for(ObjectCursor oc = gridLayout.getRows().cursor(); oc.ok(); oc.next()) {
        Row row = (Row)oc.current();
        Row sRow = sGridLayout.getRow(height - row.getIndex());

        sRow.setId(row.getId());
        sRow.setMinSize(row.getMinSize());
        // Reversing the rows also swaps their top and bottom insets.
        sRow.setTopInset(row.getBottomInset());
        sRow.setBottomInset(row.getTopInset());
        sRow.setWeight(row.getWeight());
        rowMap.put(row, sRow);
      }

      mapPartitionEdges(graph, sGridLayout, cgDp, cgDpFixed, true);
    }
    // Nodes without a cell group have no entry in this map.
    graph.addDataProvider(GridLayout.CELL_GROUP_DPKEY, cgDpFixed);

    // set the gridLayout
    graph.addDataProvider(GridLayout.GRID_DPKEY, GridDataProvider.create(sGridLayout));
    return sGridLayout;
  }

  /**
   * For each node with a cell group, creates an equivalent cell group on the substitute grid by
   * passing every member's row and column through rowMap and columnMap. rowFirst says whether
   * original rows supply the new rows (orientations 0 and 2) or original columns do (1 and 3).
   * Nodes without a cell group are skipped and get no entry in cgDpFixed.
   */
  private void mapPartitionEdges(LayoutGraph graph, GridLayout gridLayout, DataProvider cgDp, NodeMap cgDpFixed, boolean rowFirst) {
    HashMap mainColMap = rowFirst ? rowMap : columnMap;
    HashMap otherColMap = rowFirst ? columnMap : rowMap;

    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node nd = nc.node();
      CellGroup cellGroup = (CellGroup)cgDp.get(nd);

      if(cellGroup == null) {
        continue;
      }

      // A composite group is rebuilt from parallel lists of substitute rows and columns, one pair
      // per member, so the new group spans the same cells after reorientation.
      if(cellGroup.isComposite()) {
        ObjectList rows = new ObjectList();
        ObjectList columns = new ObjectList();

        for(Iterator iterator = cellGroup.members().iterator(); iterator.hasNext();) {
          CellGroup.Member member = (CellGroup.Member)iterator.next();

          rows.add((Row)mainColMap.get(rowFirst ? member.getRow() : member.getColumn()));
          columns.add((Column)otherColMap.get(rowFirst ? member.getColumn() : member.getRow()));

        }
        cgDpFixed.set(nd, gridLayout.createCellGroup(rows, columns));
      } else {
        cgDpFixed.set(nd, gridLayout.createCellGroup((Row)mainColMap.get(rowFirst ? cellGroup.getRow() : cellGroup.getColumn()),
                                                     (Column)otherColMap.get(rowFirst ? cellGroup.getColumn() : cellGroup.getRow())));
      }

    }
  }

}
