/*
 * Runs a core layouter over a partition grid whose columns and rows are first copied into a second
 * grid, turned and mirrored for the orientation found under ORIENTATION_KEY, then writes the
 * computed starts and sizes back to the caller's grid. doLayout drives the sequence: it flags
 * group nodes, installs a cell provider, builds the turned grid, maps each occupied column to a
 * fixed NodeDescriptor published under SAVED_KEY, runs the core layouter, places the folded
 * columns, sizes spanning group nodes from their cells and shifts their edges. Instance fields
 * carry state between these steps, so buildGridModel must run before applyPlacement and
 * mapCellsToNodes before computeGroupBounds. At the end doLayout re-installs or removes the cell,
 * grid-model, parent and group-flag providers it replaced.
 */
package dalrarel.core.layout.engine.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import dalrarel.graph.base.CellCursor;
import dalrarel.graph.base.CellList;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.OrientationLayouter;
import layout.balance.TreeCoreLayouter;
import dalrarel.core.layout.grid.GridCell;
import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridModel;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.graph.util.CellListProvider;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;

/**
 * Layout stage that runs the core layouter on a copy of the partition grid that is
 * turned to the partition orientation, and copies the resulting positions back.
 */
public class PartitionGridLayouter extends AbstractLayoutStage {
  /**
   * Key under which the column descriptors are published while the core layouter runs; it is the
   * key TreeCoreLayouter declares.
   */
  private static final Object SAVED_KEY;
  /**
   * Data provider key read by getOrientationLayouter; its value, looked up with the graph as key,
   * must be an OrientationLayouter.
   */
  private static final String ORIENTATION_KEY = "PARTITION_ORIENTATION_DPKEY";
  /**
   * Maps each occupied column of the turned grid to its NodeDescriptor; filled by mapCellsToNodes
   * and read by computeGroupBounds and, as the map passed in, by buildRanges. Columns absent from
   * it are folded into a neighbouring descriptor.
   */
  private HashMap nodeToCell;
  /**
   * Provider found under SAVED_KEY before mapCellsToNodes replaced it; computeGroupBounds
   * re-installs it, or leaves the key empty when it was null.
   */
  private DataProvider savedProvider;
  /**
   * Maps each descriptor to the run of unoccupied columns folded in before it, which may be an
   * empty list.
   */
  private HashMap cellToCells;
  /**
   * Unoccupied columns after the last occupied one, or null when the scan ends on an occupied
   * column; computeGroupBounds places them backwards from the end of lastColumn.
   */
  private CellList lastCells;
  /**
   * Last occupied column seen by mapCellsToNodes; the trailing folded columns are cut from its
   * extent.
   */
  private GridColumn lastColumn;
  /**
   * Providers under the grid-model and cell keys when doLayout started; applyPlacement reaches the
   * original grid through this one, and both are put back at the end.
   */
  private DataProvider previousGridProvider;
  /**
   * Also read by the cell provider that doLayout installs, so a node keeps the cell it had unless
   * the group rule clears it.
   */
  private DataProvider previousCellProvider;
  /**
   * Orientation code from the OrientationLayouter, 0 when none is registered; buildGridModel and
   * applyPlacement handle 0, 1, 2 and 3 and copy nothing for any other value.
   */
  private byte orientation;
  /**
   * Whether the OrientationLayouter reports its orientation as reversed; it selects between plain
   * and reversed index order of the copied lines.
   */
  private boolean mirrored;
  /**
   * Maps each original row to its counterpart in the turned grid: a GridRow for orientations 0 and
   * 2, a GridColumn for 1 and 3.
   */
  private HashMap rowMap;
  /**
   * Maps each original column to its counterpart in the turned grid: a GridColumn for orientations
   * 0 and 2, a GridRow for 1 and 3.
   */
  private HashMap columnMap;

  /**
   * Starts unturned and unmirrored; buildGridModel overwrites both on each grid layout run.
   */
  public PartitionGridLayouter() {
    this.orientation = 0;
    this.mirrored = false;
  }

  /**
   * Without a core layouter the stage reports it can lay out any graph; otherwise the core
   * layouter decides.
   */
  public boolean canLayout(LayoutGraph graph) {
    Layouter coreLayouter = this.getCoreLayouter();
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  // true if the node is a group whose children are all groups placed in spanning cells
  private static boolean allChildrenGridded(Node node, GroupHierarchy hierarchy, DataProvider cellProvider) {
    int flag = OpaqueFlags.FLAG;
    if (!hierarchy.isGroup(node)) {
      return false;
    }
    // A group with no children passes the loop untouched and yields true.
    NodeCursor children = hierarchy.children(node).cursor();
    boolean result;
    while (children.ok()) {
      Node child = children.node();
      GridCell cell = (GridCell) cellProvider.get(child);
      result = hierarchy.isGroup(child);
      if (flag != 0) {
        return result;
      }
      // A child fails when it is not a group itself or its cell is missing or not spanning; one
      // failing child decides the result.
      if (!(result && cell != null && cell.isGroup())) {
        return false;
      }
      children.next();
      if (flag != 0) {
        break;
      }
    }
    result = true;
    return result;
  }

  /**
   * Lays out the graph through the turned grid and restores the caller's providers afterwards. The
   * steps keep this order: group flags and the cell provider are installed before buildGridModel,
   * which reads them; collectLayoutNodes installs the parent map before the core run;
   * applyPlacement runs only after positions exist in the turned copy and the folded columns are
   * placed.
   */
  public void doLayout(LayoutGraph graph) {
    int flag = OpaqueFlags.FLAG;
    GridModel grid = GridModel.fromGraph(graph);
    // No grid model on the graph: the core layouter handles the graph alone and none of the grid
    // steps below apply.
    if (grid == null) {
      this.getCoreLayouter().doLayout(graph);
      if (flag == 0) {
        return;
      }
    }

    // Saved before any replacement so the caller's providers can be restored at the end and
    // applyPlacement can reach the original grid.
    this.previousGridProvider = graph.getDataProvider(GridModel.GRID_MODEL_KEY);
    this.previousCellProvider = graph.getDataProvider(GridModel.CELL_KEY);
    // hasGroupCell records whether any unflagged node sits in a spanning cell; noCellAssigned
    // stays true only when no unflagged node has a cell at all.
    boolean hasGroupCell = false;
    boolean noCellAssigned = true;
    DataProvider cellProvider = graph.getDataProvider(GridModel.CELL_KEY);
    // The caller's group-flag provider is kept because the node map below replaces it for the rest
    // of the run.
    DataProvider groupFlagProvider = graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
    GroupHierarchy hierarchy = new GroupHierarchy(graph);
    final NodeMap groupFlags = DataProviderFactory.createNodeMap();
    NodeCursor nodes = graph.nodes();

    boolean result;
    while (true) {
      if (nodes.ok()) {
        Node node = nodes.node();
        GridCell cell = (GridCell) cellProvider.get(node);
        boolean isGroup = hierarchy.isGroup(node);
        result = isGroup;
        if (flag != 0) {
          break;
        }

        markGroup: {
          // A group is flagged when it sits in a spanning cell itself, or when at least one child
          // is not a group in a spanning cell. A group that has no spanning cell and whose
          // children all pass stays unflagged, like any plain node.
          if (result && cell != null && cell.isGroup() || isGroup && !allChildrenGridded(node, hierarchy, cellProvider)) {
            groupFlags.setBool(node, true);
            if (flag == 0) {
              break markGroup;
            }
          }

          // Only unflagged nodes reach this point, so flagged groups never affect the two summary
          // booleans.
          if (cell != null) {
            if (cell.isGroup()) {
              hasGroupCell = true;
            }
            noCellAssigned = false;
          }
        }

        nodes.next();
        if (flag == 0) {
          continue;
        }
      }

      // The hierarchy is released before the flags are published; later steps read the flags only
      // through the GROUP_FLAG_KEY provider.
      hierarchy.dispose();
      graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groupFlags);
      result = graph.isEmpty();
      break;
    }

    // An empty graph skips the adjustment and the cell provider, so the caller's cell provider
    // stays in place for buildGridModel.
    if (!result) {
      // Column and row adjustment run only when no unflagged node sits in a spanning cell, and
      // only when the grid enables them.
      if (!hasGroupCell && grid.isColumnsAdjustEnabled()) {
        grid.columnsAdjust(graph);
      }

      if (!hasGroupCell && grid.isRowsAdjustEnabled()) {
        grid.rowsAdjust(graph);
      }

      // nodes without an own cell fall back to the first cell if no node had one
      final GridCell defaultCell = noCellAssigned ? grid.cell(0, 0) : null;

      // Installed for buildGridModel to read. An existing cell wins, except that a flagged group
      // loses a non-spanning cell and gets null; a flagged group without a cell also gets null.
      // Example: a flagged group in a plain cell maps to null, while an unflagged node in the same
      // cell keeps it.
      ObjectDataProvider cellAssignment = new ObjectDataProvider() {
        public Object get(Object key) {
          if (PartitionGridLayouter.this.previousCellProvider != null
              && PartitionGridLayouter.this.previousCellProvider.get(key) != null) {
            GridCell assigned = (GridCell) PartitionGridLayouter.this.previousCellProvider.get(key);
            return groupFlags.getBool(key) && !assigned.isGroup() ? null : assigned;
          }
          return groupFlags.getBool(key) ? null : defaultCell;
        }
      };
      graph.addDataProvider(GridModel.CELL_KEY, cellAssignment);
    }

    // From here on the graph's cell and grid-model providers describe the turned copy, and the
    // maps filled here are what applyPlacement later reads.
    GridModel orientedGrid = this.buildGridModel(graph, grid);
    // Read before collectLayoutNodes replaces the parent provider, so it can be restored
    // afterwards.
    DataProvider parentProvider = graph.getDataProvider(LayoutDataKeys.PARENT_KEY);
    // Group nodes in spanning cells; being flagged, they stay out of the cell grid and the
    // descriptor map and are sized from their cells below.
    NodeList layoutNodes = this.collectLayoutNodes(graph);
    // setNodes receives the spanning group nodes before the core run and finish is called once it
    // is over.
    ChildOrder childOrder = new ChildOrder(graph);
    childOrder.setNodes(layoutNodes);
    // An empty graph gets the default stacking of preferred sizes instead of a core run, so
    // applyPlacement still has positions to copy.
    if (graph.nodeCount() > 0) {
      // Descriptors must be published under SAVED_KEY before the core layouter runs;
      // computeGroupBounds then reads their bounds and restores the previous SAVED_KEY provider.
      this.mapCellsToNodes(orientedGrid, graph);
      this.getCoreLayouter().doLayout(graph);
      this.computeGroupBounds(graph);
      if (flag != 0) {
        this.assignDefaultPositions(orientedGrid);
      }
    } else {
      this.assignDefaultPositions(orientedGrid);
    }

    childOrder.finish();
    // The cell provider is now the turned grid's, so the bounds below come from the turned columns
    // and rows.
    DataProvider cells = graph.getDataProvider(GridModel.CELL_KEY);
    NodeCursor groupCursor = layoutNodes.cursor();

    // spanning group nodes get the bounds of all grid cells they cover
    while (true) {
      if (groupCursor.ok()) {
        Node groupNode = groupCursor.node();
        GridCell cell = (GridCell) cells.get(groupNode);
        // The bounds start inverted so the first slot sets all four; the node then spans from the
        // smallest start to the largest end over all slots. Example: slots in columns starting at
        // 0 (size 40) and 40 (size 30) give x 0 and width 70.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -1.7976931348623157E308;
        double maxY = -1.7976931348623157E308;
        if (flag != 0) {
          break;
        }

        Iterator slots = cell.slots().iterator();
        while (true) {
          if (slots.hasNext()) {
            GridCell.Slot slot = (GridCell.Slot) slots.next();
            GridColumn column = slot.column();
            minX = Math.min(minX, column.start());
            maxX = Math.max(maxX, column.start() + column.size());
            GridRow row = slot.row();
            minY = Math.min(minY, row.start());
            maxY = Math.max(maxY, row.start() + row.size());
            if (flag != 0) {
              break;
            }

            if (flag == 0) {
              continue;
            }
          }

          graph.setSize(groupNode, maxX - minX, maxY - minY);
          graph.setLocation(groupNode, minX, minY);
          groupCursor.next();
          break;
        }

        if (flag == 0) {
          continue;
        }
      }

      // The cursor is reset so the edge pass below visits the same group nodes again.
      groupCursor = layoutNodes.cursor();
      break;
    }

    // Each edge of a group node is passed to EdgeShifter after every group node has its bounds; an
    // edge joining two group nodes is passed once for each end.
    nodeLoop:
    while (groupCursor.ok()) {
      EdgeCursor edges = groupCursor.node().edges();
      while (true) {
        if (edges.ok()) {
          EdgeShifter.shiftEdge(graph, edges.edge());
          edges.next();
          if (flag == 0) {
            if (flag == 0) {
              continue;
            }
            groupCursor.next();
          }
        } else {
          groupCursor.next();
        }

        if (flag != 0) {
          break;
        }
        continue nodeLoop;
      }
      break;
    }

    // Must follow the core run and the folded-column placement, because it copies the turned
    // grid's final starts and sizes.
    this.applyPlacement(graph);
    // The parent provider is restored if the caller had one; otherwise any map collectLayoutNodes
    // installed is removed.
    restoreParent: {
      if (parentProvider != null) {
        graph.addDataProvider(LayoutDataKeys.PARENT_KEY, parentProvider);
        if (flag == 0) {
          break restoreParent;
        }
      }

      if (graph.getDataProvider(LayoutDataKeys.PARENT_KEY) != null) {
        graph.removeDataProvider(LayoutDataKeys.PARENT_KEY);
      }
    }

    // Same rule for the group flags: the caller's provider returns, or the node map from the
    // flagging pass is removed.
    if (groupFlagProvider != null) {
      graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groupFlagProvider);
      if (flag != 0) {
        graph.removeDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
      }
    } else {
      graph.removeDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
    }

    // The turned grid's cell and grid-model providers give way to the caller's ones saved at the
    // start.
    graph.addDataProvider(GridModel.CELL_KEY, this.previousCellProvider);
    graph.addDataProvider(GridModel.GRID_MODEL_KEY, this.previousGridProvider);
  }

  // copies the computed positions of the oriented grid back to the original grid
  private void applyPlacement(LayoutGraph graph) {
    int flag = OpaqueFlags.FLAG;
    // The original grid comes from the saved provider, not from the graph, which still holds the
    // turned copy here. Each original column and row takes its size unchanged from its counterpart
    // in columnMap or rowMap; only the start rule differs by orientation.
    GridModel grid = (GridModel) this.previousGridProvider.get(graph);
    // Orientation 0: columns and rows map to lines of the same kind. A mirrored column takes the
    // copy's end as its start, e.g. copy start 40 and size 20 give start 60; rows copy their start
    // unchanged.
    if (this.orientation == 0) {
      CellCursor cursor = grid.columns().cursor();
      while (true) {
        boolean more = false;
        int step;
        if (cursor.ok()) {
          GridColumn column = (GridColumn) cursor.current();
          GridColumn source = (GridColumn) this.columnMap.get(column);
          more = this.mirrored;
          if (flag != 0) {
            step = 1;
          } else {
            if (more) {
              column.setStart(source.start() + source.size());
              if (flag != 0) {
                column.setStart(source.start());
              }
            } else {
              column.setStart(source.start());
            }

            column.setSize(source.size());
            cursor.next();
            if (flag == 0) {
              continue;
            }
            cursor = grid.rows().cursor();
            step = 0;
          }
        } else {
          cursor = grid.rows().cursor();
          step = 0;
        }

        while (true) {
          if (step != 0) {
            if (!more) {
              return;
            }

            GridRow row = (GridRow) cursor.current();
            GridRow source = (GridRow) this.rowMap.get(row);
            row.setStart(source.start());
            row.setSize(source.size());
            cursor.next();
            if (flag != 0) {
              break;
            }
            step = 0;
          } else {
            more = cursor.ok();
            step = 1;
          }
        }
        break;
      }
    }

    // Orientation 1: each original column reads a turned row and each original row a turned
    // column. Rows take the copy's end as start unless mirrored, when they take the copy's start.
    if (this.orientation == 1) {
      CellCursor cursor = grid.columns().cursor();
      while (true) {
        if (cursor.ok()) {
          GridColumn column = (GridColumn) cursor.current();
          GridRow source = (GridRow) this.columnMap.get(column);
          column.setStart(source.start());
          column.setSize(source.size());
          cursor.next();
          if (flag != 0) {
            break;
          }

          if (flag == 0) {
            continue;
          }
        }

        cursor = grid.rows().cursor();
        break;
      }

      do {
        if (!cursor.ok()) {
          return;
        }

        GridRow row = (GridRow) cursor.current();
        GridColumn source = (GridColumn) this.rowMap.get(row);
        if (this.mirrored) {
          row.setStart(source.start());
          if (flag != 0) {
            row.setStart(source.start() + source.size());
          }
        } else {
          row.setStart(source.start() + source.size());
        }

        row.setSize(source.size());
        cursor.next();
      } while (flag == 0);
    }

    // Orientation 3: columns take the turned row's end as start; rows take the turned column's
    // start, or its end when mirrored.
    if (this.orientation == 3) {
      CellCursor cursor = grid.columns().cursor();
      while (true) {
        if (cursor.ok()) {
          GridColumn column = (GridColumn) cursor.current();
          GridRow source = (GridRow) this.columnMap.get(column);
          column.setStart(source.start() + source.size());
          column.setSize(source.size());
          cursor.next();
          if (flag != 0) {
            break;
          }

          if (flag == 0) {
            continue;
          }
        }

        cursor = grid.rows().cursor();
        break;
      }

      do {
        if (!cursor.ok()) {
          return;
        }

        GridRow row = (GridRow) cursor.current();
        GridColumn source = (GridColumn) this.rowMap.get(row);
        if (this.mirrored) {
          row.setStart(source.start() + source.size());
          if (flag != 0) {
            row.setStart(source.start());
          }
        } else {
          row.setStart(source.start());
        }

        row.setSize(source.size());
        cursor.next();
      } while (flag == 0);
    }

    // Orientation 2: columns take the copy's end unless mirrored; rows always take the copy's end,
    // e.g. copy start 10 and size 25 give start 35.
    if (this.orientation == 2) {
      CellCursor cursor = grid.columns().cursor();
      boolean more = false;
      int step;
      while (true) {
        if (cursor.ok()) {
          GridColumn column = (GridColumn) cursor.current();
          GridColumn source = (GridColumn) this.columnMap.get(column);
          more = this.mirrored;
          if (flag != 0) {
            step = 1;
            break;
          }

          if (more) {
            column.setStart(source.start());
            if (flag != 0) {
              column.setStart(source.start() + source.size());
            }
          } else {
            column.setStart(source.start() + source.size());
          }

          column.setSize(source.size());
          cursor.next();
          if (flag == 0) {
            continue;
          }
        }

        cursor = grid.rows().cursor();
        step = 0;
        break;
      }

      while (true) {
        if (step != 0) {
          if (!more) {
            return;
          }

          GridRow row = (GridRow) cursor.current();
          GridRow source = (GridRow) this.rowMap.get(row);
          row.setStart(source.start() + source.size());
          row.setSize(source.size());
          cursor.next();
          if (flag != 0) {
            return;
          }
          step = 0;
        } else {
          more = cursor.ok();
          step = 1;
        }
      }
    }
  }

  // places the columns that were folded into a neighbouring descriptor
  private void computeGroupBounds(LayoutGraph graph) {
    int flag = OpaqueFlags.FLAG;
    // GridModel.fromGraph now yields the turned grid, whose columns the descriptors were built
    // from.
    GridModel grid = GridModel.fromGraph(graph);
    if (grid == null) {
      return;
    }

    // The descriptor map is withdrawn and the provider that held SAVED_KEY before mapCellsToNodes
    // is re-installed, so the key stays empty when there was none.
    graph.removeDataProvider(SAVED_KEY);
    if (this.savedProvider != null) {
      graph.addDataProvider(SAVED_KEY, this.savedProvider);
    }

    CellList columns = grid.columns();
    if (columns != null) {
      Iterator iterator = columns.iterator();
      CellList merged;
      while (true) {
        if (iterator.hasNext()) {
          GridColumn column = (GridColumn) iterator.next();
          // Only occupied columns have a descriptor; folded columns are skipped here and placed
          // together with the descriptor they belong to.
          NodeDescriptor descriptor = (NodeDescriptor) this.nodeToCell.get(column);
          if (descriptor == null) {
            continue;
          }

          // Folded columns are laid out one after another from the descriptor's low bound at their
          // preferred sizes, and the occupied column takes the rest of the extent. Example: low
          // bound 100, extent 80, folded columns of 10 and 15 land at 100 and 110, and the column
          // gets start 125 and size 55.
          double position = descriptor.lowBound();
          double consumed = 0.0D;
          CellList absorbed = (CellList) this.cellToCells.get(descriptor);
          merged = absorbed;
          if (flag != 0) {
            break;
          }

          layoutAbsorbed: {
            if (merged != null) {
              CellCursor cursor = absorbed.cursor();
              do {
                if (!cursor.ok()) {
                  break;
                }

                GridColumn absorbedColumn = (GridColumn) cursor.current();
                absorbedColumn.setStart(position);
                absorbedColumn.setSize(absorbedColumn.preferred());
                consumed += absorbedColumn.size();
                position += absorbedColumn.size();
                cursor.next();
                if (flag != 0) {
                  break layoutAbsorbed;
                }
              } while (flag == 0);
            }

            column.setStart(position);
            column.setSize(descriptor.extent() - consumed);
          }

          if (flag == 0) {
            continue;
          }
        }

        // After the scan, the trailing folded columns, if any, are cut from the end of the last
        // occupied column.
        merged = this.lastCells;
        break;
      }

      if (merged != null) {
        // Trailing columns are placed from the end backwards in list order, then the last column
        // shrinks to what remains. Example: last column start 200 and size 60; trailing sizes 10
        // then 20 go to 250 and 230, and the last column keeps size 30.
        double end = this.lastColumn.start() + this.lastColumn.size();
        this.lastCells.normalize();
        CellCursor cursor = this.lastCells.cursor();
        while (cursor.ok()) {
          GridColumn trailing = (GridColumn) cursor.current();
          end -= trailing.preferred();
          trailing.setStart(end);
          trailing.setSize(trailing.preferred());
          cursor.next();
          if (flag != 0) {
            return;
          }

          if (flag != 0) {
            break;
          }
        }

        this.lastColumn.setSize(end - this.lastColumn.start());
        return;
      }
      return;
    }
  }

  /**
   * Stacks columns from 0 along one axis and rows from 0 along the other, each at its preferred
   * size with no gaps. Example: column preferences 30 and 50 give starts 0 and 30, and the rows
   * start again at 0.
   */
  private void assignDefaultPositions(GridModel grid) {
    int flag = OpaqueFlags.FLAG;
    double position = 0.0D;
    int index = 0;
    double next;
    while (true) {
      if (index < grid.columns().size()) {
        GridColumn column = grid.column(index);
        column.setStart(position);
        column.setSize(column.preferred());
        next = position + column.size();
        if (flag != 0) {
          break;
        }

        position = next;
        index++;
        if (flag == 0) {
          continue;
        }
      }

      next = 0.0D;
      break;
    }

    double rowPosition = next;
    int rowIndex = 0;
    while (rowIndex < grid.rows().size()) {
      GridRow row = grid.row(rowIndex);
      row.setStart(rowPosition);
      row.setSize(row.preferred());
      rowPosition += row.size();
      rowIndex++;
      if (flag != 0) {
        break;
      }
    }
  }

  // collects the group nodes placed in spanning cells and maps each other node to
  // its closest ancestor that is not placed in a spanning cell
  private NodeList collectLayoutNodes(LayoutGraph graph) {
    int flag = OpaqueFlags.FLAG;
    NodeList groupNodes = new NodeList();
    // Without groups or without a cell provider the list is empty and the parent provider is left
    // untouched.
    if (GroupHierarchy.hasGroups(graph)) {
      DataProvider idProvider = graph.getDataProvider(LayoutDataKeys.LEADER_KEY);
      DataProvider cellProvider = graph.getDataProvider(GridModel.CELL_KEY);
      if (cellProvider != null) {
        GroupHierarchy hierarchy = new GroupHierarchy(graph);
        NodeMap parentMap = DataProviderFactory.createNodeMap();
        NodeCursor nodes = graph.nodes();
        while (true) {
          boolean ok = nodes.ok();
          scan:
          while (true) {
            GroupHierarchy current;
            if (ok) {
              Node node = nodes.node();
              GridCell cell = (GridCell) cellProvider.get(node);
              current = hierarchy;
              if (flag == 0) {
                assignParent: {
                  // A group in a spanning cell goes into the result and gets no parent entry.
                  if (current.isGroup(node) && cell != null && cell.isGroup()) {
                    groupNodes.add(node);
                    if (flag == 0) {
                      break assignParent;
                    }
                  }

                  // The climb stops at the first ancestor whose cell is missing or not spanning,
                  // or past the root. Example: a node in group A with a spanning cell, inside
                  // group B with a plain cell, maps to B.
                  Node parent = hierarchy.parent(node);
                  GridCell parentCell = parent == null ? null : (GridCell) cellProvider.get(parent);
                  while (parentCell != null) {
                    ok = parentCell.isGroup();
                    if (flag != 0) {
                      continue scan;
                    }

                    if (!ok) {
                      break;
                    }

                    parent = hierarchy.parent(parent);
                    parentCell = parent == null ? null : (GridCell) cellProvider.get(parent);
                    if (flag != 0) {
                      break;
                    }
                  }

                  // When LEADER_KEY supplies an id for the ancestor, the id is stored instead of
                  // the node; a node whose climb passes the root maps to null.
                  parentMap.set(node,
                      idProvider != null && parent != null && idProvider.get(parent) != null
                          ? idProvider.get(parent) : parent);
                }

                nodes.next();
                if (flag == 0) {
                  break;
                }

                current = hierarchy;
              }
            } else {
              current = hierarchy;
            }

            // The hierarchy is released and the map installed under PARENT_KEY, replacing the
            // caller's provider until doLayout restores it.
            current.dispose();
            graph.addDataProvider(LayoutDataKeys.PARENT_KEY, parentMap);
            return groupNodes;
          }
        }
      }
    }

    return groupNodes;
  }

  /**
   * Reads the flag set in doLayout's first pass; with no group-flag provider every node counts as
   * unflagged.
   */
  private static boolean isGroupNode(Node node, LayoutGraph graph) {
    DataProvider groupFlags = graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY);
    if (groupFlags == null) {
      return false;
    } else {
      return groupFlags.getBool(node);
    }
  }

  // cells indexed by column and row; throws if two cells claim the same slot
  private static GridCell[][] buildCellGrid(LayoutGraph graph) {
    int flag = OpaqueFlags.FLAG;
    GridModel grid = GridModel.fromGraph(graph);
    if (grid == null) {
      return null;
    }

    // Indexed [column][row] by the lines' index() values; flagged nodes and nodes without a cell
    // are not entered.
    GridCell[][] cells = new GridCell[grid.columns().size()][grid.rows().size()];
    DataProvider cellProvider = graph.getDataProvider(GridModel.CELL_KEY);
    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      Node node = nodes.node();
      Object value = cellProvider.get(node);
      checkCell:
      while (true) {
        GridCell cell = (GridCell) value;
        if (cell == null || isGroupNode(node, graph)) {
          break;
        }

        // Each slot of a cell is claimed in turn; a slot already held by the same cell is
        // accepted, so repeated slots do not throw.
        for (GridCell.Slot slot : (Collection<GridCell.Slot>) cell.slots()) {
          GridCell occupant = cells[slot.column().index()][slot.row().index()];
          if (occupant == null) {
            cells[slot.column().index()][slot.row().index()] = cell;
            if (flag == 0) {
              continue;
            }
          }

          if (!occupant.equals(cell)) {
            value = new IllegalArgumentException("Grid assignment is not valid!");
            if (flag == 0) {
              throw (IllegalArgumentException) value;
            }
            continue checkCell;
          }
        }
        break;
      }

      nodes.next();
      if (flag != 0) {
        return cells;
      }
    }

    return cells;
  }

  // creates a descriptor for every occupied column; unoccupied columns are folded
  // into the following occupied column, or after the last one
  private void mapCellsToNodes(GridModel grid, LayoutGraph graph) {
    int flag = OpaqueFlags.FLAG;
    // Built first, so a conflicting assignment throws before any field below is reset.
    GridCell[][] cells = buildCellGrid(graph);
    this.nodeToCell = new HashMap();
    this.cellToCells = new HashMap();
    DescriptorPool pool = new DescriptorPool();
    this.lastCells = null;
    // Holds the cell column of every node that has a cell and is unflagged or in a non-spanning
    // cell; only these columns get descriptors.
    HashSet occupiedColumns = new HashSet();
    occupiedColumns.add(null);
    DataProvider cellProvider = graph.getDataProvider(GridModel.CELL_KEY);
    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      Node node = nodes.node();
      GridCell cell = (GridCell) cellProvider.get(node);
      // A flagged group in a spanning cell does not occupy its column; a flagged group in a plain
      // cell still does.
      if (cell != null && (!isGroupNode(node, graph) || !cell.isGroup())) {
        occupiedColumns.add(cell.column());
      }

      nodes.next();
      if (flag != 0) {
        break;
      }
    }

    HashMap descriptorToColumn = new HashMap();
    CellList columns = grid.columns();
    if (columns != null && !columns.isEmpty()) {
      // The columns are sorted before the scan, and descriptor indices follow that order because
      // the pool numbers them in creation order.
      NumberComparator.sort(columns, null);
      Iterator iterator = columns.iterator();
      Object current = null;
      int step;
      while (true) {
        if (iterator.hasNext()) {
          CellList absorbed = new CellList();
          double absorbedSize = 0.0D;
          current = (GridColumn) iterator.next();
          if (flag != 0) {
            step = 1;
            break;
          }

          // Unoccupied columns are gathered until the next occupied one, and their preferred sizes
          // widen that column's descriptor on the leading side. Example: unoccupied columns of 10
          // and 15 before an occupied one with preferred 50 and left inset 5 give min length 75
          // and leading inset 30.
          Object column = current;
          boolean found;
          while (true) {
            if (!occupiedColumns.contains(column)) {
              absorbedSize += ((GridColumn) column).preferred();
              absorbed.add(column);
              found = iterator.hasNext();
              if (flag != 0) {
                break;
              }

              if (found) {
                column = (GridColumn) iterator.next();
                if (flag == 0) {
                  continue;
                }
              }
            }

            found = occupiedColumns.contains(column);
            break;
          }

          if (found) {
            NodeDescriptor descriptor = pool.create((GridColumn) column);
            descriptor.setLeadingInset(descriptor.leadingInset() + absorbedSize);
            descriptor.setMinLength(descriptor.minLength() + absorbedSize);
            this.cellToCells.put(descriptor, absorbed);
            this.nodeToCell.put(column, descriptor);
            descriptorToColumn.put(descriptor, column);
            this.lastColumn = (GridColumn) column;
            if (flag == 0) {
              continue;
            }
          }

          // The scan ran out on unoccupied columns: they become lastCells and widen the last
          // descriptor on the trailing side instead.
          this.lastCells = absorbed;
          NodeDescriptor descriptor = (NodeDescriptor) this.nodeToCell.get(this.lastColumn);
          descriptor.setTrailingInset(descriptor.trailingInset() + absorbedSize);
          descriptor.setMinLength(descriptor.minLength() + absorbedSize);
          if (flag == 0) {
            continue;
          }
        }

        // Second pass over the descriptors: each gets one range per row of its column, computed
        // from the cell grid.
        iterator = pool.view().iterator();
        step = 0;
        break;
      }

      while (true) {
        if (step != 0) {
          NodeDescriptor descriptor = (NodeDescriptor) current;
          descriptor.setRanges(buildRanges((GridColumn) descriptorToColumn.get(descriptor), this.nodeToCell, cells));
          if (flag != 0) {
            return;
          }

          if (flag == 0) {
            step = 0;
            continue;
          }
        } else if (iterator.hasNext()) {
          current = iterator.next();
          step = 1;
          continue;
        }
        break;
      }

      // Each unflagged node with a cell maps to the descriptor of its cell's column, which the
      // first pass marked as occupied.
      NodeMap descriptorMap = DataProviderFactory.createNodeMap();
      NodeCursor cursor = graph.nodes();
      while (true) {
        if (cursor.ok()) {
          Node node = cursor.node();
          GridCell cell = (GridCell) cellProvider.get(node);
          if (flag != 0) {
            break;
          }

          if (cell != null && !isGroupNode(node, graph)) {
            descriptorMap.set(node, (NodeDescriptor) this.nodeToCell.get(cell.column()));
          }

          cursor.next();
          if (flag == 0) {
            continue;
          }
        }

        // The provider currently under SAVED_KEY is kept so computeGroupBounds can put it back
        // after the core run.
        this.savedProvider = graph.getDataProvider(SAVED_KEY);
        break;
      }

      graph.addDataProvider(SAVED_KEY, descriptorMap);
      return;
    }
  }

  // for every row of the column, the range of descriptors covered by the cell there
  private static NodeDescriptor.Range[] buildRanges(GridColumn column, HashMap descriptors, GridCell[][] cells) {
    int flag = OpaqueFlags.FLAG;
    // Rows whose slot in this column is empty keep a null range.
    GridCell[] columnCells = cells[column.index()];
    NodeDescriptor.Range[] ranges = new NodeDescriptor.Range[columnCells.length];
    int index = 0;
    while (index < columnCells.length) {
      GridCell cell = columnCells[index];
      if (cell != null) {
        GridColumn first = null;
        GridColumn last = null;
        Iterator slots = cell.slots().iterator();
        Object found;
        while (true) {
          if (slots.hasNext()) {
            GridColumn slotColumn = ((GridCell.Slot) slots.next()).column();
            // Slots in folded columns have no descriptor and are ignored; the range runs from the
            // lowest-index to the highest-index descriptor column the cell touches. Example: a
            // cell over columns 2, 3 and 4 with column 3 folded gives the positions of the
            // descriptors for 2 and 4.
            if (!descriptors.containsKey(slotColumn)) {
              continue;
            }

            found = first;
            if (flag != 0) {
              break;
            }

            if (found == null || first.index() > slotColumn.index()) {
              first = slotColumn;
            }

            if (last != null && last.index() >= slotColumn.index()) {
              continue;
            }

            last = slotColumn;
            if (flag == 0) {
              continue;
            }
          }

          found = descriptors.get(first);
          break;
        }

        NodeDescriptor firstDescriptor = (NodeDescriptor) found;
        NodeDescriptor lastDescriptor = (NodeDescriptor) descriptors.get(last);
        ranges[index] = new NodeDescriptor.Range(firstDescriptor.position(), lastDescriptor.position());
      }

      index++;
      if (flag != 0) {
        break;
      }
    }

    return ranges;
  }

  /**
   * Returns the OrientationLayouter stored under ORIENTATION_KEY, asked with the graph as key, or
   * null when the key has no provider.
   */
  private static OrientationLayouter getOrientationLayouter(LayoutGraph graph) {
    DataProvider provider = graph.getDataProvider(ORIENTATION_KEY);
    return provider == null ? null : (OrientationLayouter) provider.get(graph);
  }

  // builds a copy of the grid turned and mirrored according to the partition orientation
  // and reassigns the node cells to the copy
  private GridModel buildGridModel(LayoutGraph graph, GridModel source) {
    int flag = OpaqueFlags.FLAG;
    OrientationLayouter orientationLayouter = getOrientationLayouter(graph);
    // No OrientationLayouter means orientation 0 and no mirroring. Each branch fills columnMap and
    // rowMap before reassigning cells, since every cell lookup goes through both maps.
    this.orientation = orientationLayouter == null ? (byte) 0 : orientationLayouter.orientation();
    this.mirrored = orientationLayouter != null && orientationLayouter.isReversed(orientationLayouter.orientation());
    this.rowMap = new HashMap();
    this.columnMap = new HashMap();
    DataProvider cellProvider = graph.getDataProvider(GridModel.CELL_KEY);
    GridModel oriented = null;
    NodeMap cellMap = DataProviderFactory.createNodeMap();
    // Orientation 0 keeps rows as rows and columns as columns; mirroring reverses the column order
    // and swaps left and right insets. Example: with 4 columns, index 1 goes to 4 - 1 - 1 = 2.
    if (this.orientation == 0) {
      int lastColumnIndex = source.columns().size() - 1;
      oriented = new GridModel(source.rows().size(), source.columns().size());
      CellCursor cursor = source.columns().cursor();
      while (true) {
        boolean more = false;
        int step;
        if (cursor.ok()) {
          GridColumn column = (GridColumn) cursor.current();
          more = this.mirrored;
          if (flag != 0) {
            step = 1;
          } else {
            GridColumn copy;
            if (more) {
              copy = oriented.column(lastColumnIndex - column.index());
              copy.setRightInset(column.leftInset());
              copy.setLeftInset(column.rightInset());
              if (flag != 0) {
                copy = oriented.column(column.index());
                copy.setRightInset(column.rightInset());
                copy.setLeftInset(column.leftInset());
              }
            } else {
              copy = oriented.column(column.index());
              copy.setRightInset(column.rightInset());
              copy.setLeftInset(column.leftInset());
            }

            copy.setId(column.id());
            copy.setPreferred(column.preferred());
            copy.setWeight(column.weight());
            this.columnMap.put(column, copy);
            cursor.next();
            if (flag == 0) {
              continue;
            }
            cursor = source.rows().cursor();
            step = 0;
          }
        } else {
          cursor = source.rows().cursor();
          step = 0;
        }

        while (true) {
          if (step != 0) {
            if (more) {
              GridRow row = (GridRow) cursor.current();
              GridRow copy = oriented.row(row.index());
              copy.setId(row.id());
              copy.setPreferred(row.preferred());
              copy.setTopInset(row.topInset());
              copy.setBottomInset(row.bottomInset());
              copy.setWeight(row.weight());
              this.rowMap.put(row, copy);
              cursor.next();
              if (flag != 0) {
                return oriented;
              }

              if (flag == 0) {
                step = 0;
                continue;
              }
            }

            NodeCursor nodes = graph.nodes();
            assignCells:
            while (nodes.ok()) {
              Node node = nodes.node();
              GridCell cell = (GridCell) cellProvider.get(node);
              if (flag != 0) {
                return oriented;
              }

              if (cell != null) {
                // A spanning cell is rebuilt from the turned counterparts of its slots; the hash
                // sets drop repeated rows and columns while the lists keep first-seen order.
                if (cell.isGroup()) {
                  HashSet seenColumns = new HashSet();
                  CellList spannedColumns = new CellList();
                  HashSet seenRows = new HashSet();
                  CellList spannedRows = new CellList();
                  for (GridCell.Slot slot : (Collection<GridCell.Slot>) cell.slots()) {
                    GridRow row = (GridRow) this.rowMap.get(slot.row());
                    if (seenRows.add(row)) {
                      spannedRows.add(row);
                    }

                    GridColumn column = (GridColumn) this.columnMap.get(slot.column());
                    if (!seenColumns.add(column)) {
                      continue;
                    }

                    spannedColumns.add(column);
                    if (flag != 0) {
                      continue assignCells;
                    }

                    if (flag != 0) {
                      break;
                    }
                  }

                  cellMap.set(node, oriented.spanningCell(spannedRows, spannedColumns));
                  if (flag != 0) {
                    cellMap.set(node, oriented.cellOf((GridRow) this.rowMap.get(cell.row()), (GridColumn) this.columnMap.get(cell.column())));
                  }
                } else {
                  // A plain cell maps to the turned cell at its counterpart row and column.
                  cellMap.set(node, oriented.cellOf((GridRow) this.rowMap.get(cell.row()), (GridColumn) this.columnMap.get(cell.column())));
                }
              }

              nodes.next();
            }
            break;
          }

          more = cursor.ok();
          step = 1;
        }
        break;
      }
    } else if (this.orientation == 1) {
      // Orientation 1 swaps the axes: the grid is created with the two counts exchanged, and each
      // original column becomes the row at the same index, with left and right insets as top and
      // bottom.
      oriented = new GridModel(source.columns().size(), source.rows().size());
      CellCursor columnCursor = source.columns().cursor();
      while (columnCursor.ok()) {
        GridColumn column = (GridColumn) columnCursor.current();
        GridRow row = oriented.row(column.index());
        row.setId(column.id());
        row.setPreferred(column.preferred());
        row.setTopInset(column.leftInset());
        row.setBottomInset(column.rightInset());
        row.setWeight(column.weight());
        this.columnMap.put(column, row);
        columnCursor.next();
        if (flag != 0) {
          return oriented;
        }

        if (flag != 0) {
          break;
        }
      }

      // Original rows become columns: unmirrored they go in reversed order with the top inset on
      // the right; mirrored they keep their index with the top inset on the left.
      int lastRowIndex = source.rows().size() - 1;
      CellCursor rowCursor = source.rows().cursor();
      while (rowCursor.ok()) {
        GridRow row = (GridRow) rowCursor.current();
        if (flag != 0) {
          return oriented;
        }

        GridColumn column;
        if (this.mirrored) {
          column = oriented.column(row.index());
          column.setRightInset(row.bottomInset());
          column.setLeftInset(row.topInset());
        } else {
          column = oriented.column(lastRowIndex - row.index());
          column.setRightInset(row.topInset());
          column.setLeftInset(row.bottomInset());
        }

        column.setId(row.id());
        column.setPreferred(row.preferred());
        column.setWeight(row.weight());
        this.rowMap.put(row, column);
        rowCursor.next();
        if (flag != 0) {
          break;
        }
      }

      NodeCursor nodes = graph.nodes();
      assignCells:
      while (nodes.ok()) {
        Node node = nodes.node();
        GridCell cell = (GridCell) cellProvider.get(node);
        if (flag != 0) {
          return oriented;
        }

        if (cell != null) {
          if (cell.isGroup()) {
            HashSet seenColumns = new HashSet();
            CellList spannedColumns = new CellList();
            HashSet seenRows = new HashSet();
            CellList spannedRows = new CellList();
            for (GridCell.Slot slot : (Collection<GridCell.Slot>) cell.slots()) {
              // With swapped axes a slot's column yields the turned row and its row the turned
              // column.
              GridRow row = (GridRow) this.columnMap.get(slot.column());
              if (seenRows.add(row)) {
                spannedRows.add(row);
              }

              GridColumn column = (GridColumn) this.rowMap.get(slot.row());
              if (!seenColumns.add(column)) {
                continue;
              }

              spannedColumns.add(column);
              if (flag != 0) {
                continue assignCells;
              }

              if (flag != 0) {
                break;
              }
            }

            cellMap.set(node, oriented.spanningCell(spannedRows, spannedColumns));
            if (flag != 0) {
              cellMap.set(node, oriented.cellOf((GridRow) this.columnMap.get(cell.column()), (GridColumn) this.rowMap.get(cell.row())));
            }
          } else {
            cellMap.set(node, oriented.cellOf((GridRow) this.columnMap.get(cell.column()), (GridColumn) this.rowMap.get(cell.row())));
          }
        }

        nodes.next();
      }
    } else if (this.orientation == 3) {
      // Orientation 3 also swaps the axes, but columns become rows in reversed order with the
      // right inset on top; rows become columns at the same index unless mirrored, which reverses
      // them.
      oriented = new GridModel(source.columns().size(), source.rows().size());
      int lastColumnIndex = source.columns().size() - 1;
      CellCursor columnCursor = source.columns().cursor();
      while (columnCursor.ok()) {
        GridColumn column = (GridColumn) columnCursor.current();
        GridRow row = oriented.row(lastColumnIndex - column.index());
        row.setId(column.id());
        row.setPreferred(column.preferred());
        row.setTopInset(column.rightInset());
        row.setBottomInset(column.leftInset());
        row.setWeight(column.weight());
        this.columnMap.put(column, row);
        columnCursor.next();
        if (flag != 0) {
          return oriented;
        }

        if (flag != 0) {
          break;
        }
      }

      int lastRowIndex = source.rows().size() - 1;
      CellCursor rowCursor = source.rows().cursor();
      while (rowCursor.ok()) {
        GridRow row = (GridRow) rowCursor.current();
        if (flag != 0) {
          return oriented;
        }

        GridColumn column;
        if (this.mirrored) {
          column = oriented.column(lastRowIndex - row.index());
          column.setRightInset(row.topInset());
          column.setLeftInset(row.bottomInset());
          if (flag != 0) {
            column = oriented.column(row.index());
            column.setRightInset(row.bottomInset());
            column.setLeftInset(row.topInset());
          }
        } else {
          column = oriented.column(row.index());
          column.setRightInset(row.bottomInset());
          column.setLeftInset(row.topInset());
        }

        column.setId(row.id());
        column.setPreferred(row.preferred());
        column.setWeight(row.weight());
        this.rowMap.put(row, column);
        rowCursor.next();
        if (flag != 0) {
          break;
        }
      }

      NodeCursor nodes = graph.nodes();
      assignCells:
      while (nodes.ok()) {
        Node node = nodes.node();
        GridCell cell = (GridCell) cellProvider.get(node);
        if (flag != 0) {
          return oriented;
        }

        if (cell != null) {
          if (cell.isGroup()) {
            HashSet seenColumns = new HashSet();
            CellList spannedColumns = new CellList();
            HashSet seenRows = new HashSet();
            CellList spannedRows = new CellList();
            for (GridCell.Slot slot : (Collection<GridCell.Slot>) cell.slots()) {
              GridRow row = (GridRow) this.columnMap.get(slot.column());
              if (seenRows.add(row)) {
                spannedRows.add(row);
              }

              GridColumn column = (GridColumn) this.rowMap.get(slot.row());
              if (!seenColumns.add(column)) {
                continue;
              }

              spannedColumns.add(column);
              if (flag != 0) {
                continue assignCells;
              }

              if (flag != 0) {
                break;
              }
            }

            cellMap.set(node, oriented.spanningCell(spannedRows, spannedColumns));
            if (flag != 0) {
              cellMap.set(node, oriented.cellOf((GridRow) this.columnMap.get(cell.column()), (GridColumn) this.rowMap.get(cell.row())));
            }
          } else {
            cellMap.set(node, oriented.cellOf((GridRow) this.columnMap.get(cell.column()), (GridColumn) this.rowMap.get(cell.row())));
          }
        }

        nodes.next();
      }
    } else if (this.orientation == 2) {
      // Orientation 2 keeps the axes; rows are always reversed with top and bottom insets swapped,
      // and columns are reversed with left and right swapped unless mirrored.
      oriented = new GridModel(source.rows().size(), source.columns().size());
      int lastColumnIndex = source.columns().size() - 1;
      CellCursor columnCursor = source.columns().cursor();
      int state;
      while (true) {
        if (columnCursor.ok()) {
          GridColumn column = (GridColumn) columnCursor.current();
          state = this.mirrored ? 1 : 0;
          if (flag != 0) {
            break;
          }

          GridColumn copy;
          if (state != 0) {
            copy = oriented.column(column.index());
            copy.setRightInset(column.rightInset());
            copy.setLeftInset(column.leftInset());
          } else {
            copy = oriented.column(lastColumnIndex - column.index());
            copy.setRightInset(column.leftInset());
            copy.setLeftInset(column.rightInset());
          }

          copy.setId(column.id());
          copy.setPreferred(column.preferred());
          copy.setWeight(column.weight());
          this.columnMap.put(column, copy);
          columnCursor.next();
          if (flag == 0) {
            continue;
          }
        }

        state = source.rows().size() - 1;
        break;
      }

      int lastRowIndex = state;
      CellCursor rowCursor = source.rows().cursor();
      while (rowCursor.ok()) {
        GridRow row = (GridRow) rowCursor.current();
        GridRow copy = oriented.row(lastRowIndex - row.index());
        copy.setId(row.id());
        copy.setPreferred(row.preferred());
        copy.setTopInset(row.bottomInset());
        copy.setBottomInset(row.topInset());
        copy.setWeight(row.weight());
        this.rowMap.put(row, copy);
        rowCursor.next();
        if (flag != 0) {
          return oriented;
        }

        if (flag != 0) {
          break;
        }
      }

      NodeCursor nodes = graph.nodes();
      assignCells:
      do {
        if (!nodes.ok()) {
          break;
        }

        Node node = nodes.node();
        GridCell cell = (GridCell) cellProvider.get(node);
        if (flag != 0) {
          return oriented;
        }

        if (cell != null) {
          if (cell.isGroup()) {
            HashSet seenColumns = new HashSet();
            CellList spannedColumns = new CellList();
            HashSet seenRows = new HashSet();
            CellList spannedRows = new CellList();
            for (GridCell.Slot slot : (Collection<GridCell.Slot>) cell.slots()) {
              GridRow row = (GridRow) this.rowMap.get(slot.row());
              if (seenRows.add(row)) {
                spannedRows.add(row);
              }

              GridColumn column = (GridColumn) this.columnMap.get(slot.column());
              if (!seenColumns.add(column)) {
                continue;
              }

              spannedColumns.add(column);
              if (flag != 0) {
                continue assignCells;
              }

              if (flag != 0) {
                break;
              }
            }

            cellMap.set(node, oriented.spanningCell(spannedRows, spannedColumns));
            if (flag != 0) {
              cellMap.set(node, oriented.cellOf((GridRow) this.rowMap.get(cell.row()), (GridColumn) this.columnMap.get(cell.column())));
            }
          } else {
            cellMap.set(node, oriented.cellOf((GridRow) this.rowMap.get(cell.row()), (GridColumn) this.columnMap.get(cell.column())));
          }
        }

        nodes.next();
      } while (flag == 0);
    }

    // Both providers are replaced, so later steps reading the cell or grid-model key see the
    // turned copy until doLayout restores the originals.
    graph.addDataProvider(GridModel.CELL_KEY, cellMap);
    graph.addDataProvider(GridModel.GRID_MODEL_KEY, CellListProvider.wrap(oriented));
    return oriented;
  }

  static {
    SAVED_KEY = TreeCoreLayouter.SAVED_KEY;
  }

  /**
   * Creates column descriptors numbered in creation order and exposes them as a read-only view for
   * the range pass in mapCellsToNodes.
   */
  private static final class DescriptorPool {
    private final ArrayList descriptors;
    private final Collection descriptorView;

    DescriptorPool() {
      this.descriptors = new ArrayList();
      this.descriptorView = Collections.unmodifiableCollection(this.descriptors);
    }

    NodeDescriptor create(GridColumn column) {
      int size = this.descriptors.size();
      // The id is the count before insertion, so ids and indices run 0, 1, 2 in creation order.
      NodeDescriptor descriptor = new NodeDescriptor(new Integer(size));
      descriptor.setIndex(size);
      // Each descriptor starts fixed, with the column's preferred size as minimum length and its
      // left and right insets as leading and trailing insets; mapCellsToNodes then widens these
      // for folded columns.
      descriptor.setFixed(true);
      descriptor.setMinLength(column.preferred());
      descriptor.setLeadingInset(column.leftInset());
      descriptor.setTrailingInset(column.rightInset());
      descriptor.setWeight(column.weight());
      this.descriptors.add(descriptor);
      return descriptor;
    }

    Collection view() {
      return this.descriptorView;
    }
  }
}
