/*
 * Checks that PartitionGridLayouter with a tree core sizes the rows and columns of a grid model.
 * Every node in a plain cell must lie inside its row and column, neighbouring rows and columns
 * must touch, and a group in a spanning cell must fit that span. Orientation stages must turn the
 * grid with the nodes. The model and each node's cell reach the layouter through the two providers
 * that grid registers.
 */
package dalrarel.core.layout.engine.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import dalrarel.core.layout.grid.GridCell;
import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridModel;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.layout.grid.GridLayout;
import dalrarel.graph.util.CellListProvider;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.OrientationLayouter;
import layout.balance.TreeCoreLayouter;
import layout.partition.PartitionLayouter;

public class PartitionGridLayouterTest {
  private final GraphBase graph = new GraphBase();
  private final NodeMap cells = graph.createNodeMap();
  private GridModel grid;

  /**
   * Registers the model under GRID_MODEL_KEY and the per-node cell map under CELL_KEY. node reads
   * grid, so this must run first.
   */
  private void grid(int rows, int columns) {
    grid = new GridLayout(rows, columns);
    graph.addDataProvider(GridModel.GRID_MODEL_KEY, CellListProvider.wrap(grid));
    graph.addDataProvider(GridModel.CELL_KEY, cells);
  }

  /**
   * Every test node is 30 by 20, which fixes the column sizes expected below.
   */
  private Node node(int row, int column) {
    Node v = graph.createNode();
    graph.setSize(v, 30, 20);
    cells.set(v, grid.cell(row, column));
    return v;
  }

  private void layout() {
    PartitionGridLayouter layouter = new PartitionGridLayouter();
    layouter.setCoreLayouter(new TreeCoreLayouter());
    layouter.doLayout(graph);
  }

  /** Every node in a plain cell lies inside its row and column. */
  private void assertInCells() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      GridCell cell = (GridCell)cells.get(nc.node());
      // Nodes without a cell, or in a group cell that may span several rows and columns, are
      // skipped.
      if (cell != null && !cell.isGroup()) {
        GridColumn c = cell.column();
        GridRow r = cell.row();
        assertTrue(graph.getX(nc.node()) >= c.start() - 1e-6);
        assertTrue(graph.getX(nc.node()) + graph.getWidth(nc.node()) <= c.start() + c.size() + 1e-6);
        assertTrue(graph.getY(nc.node()) >= r.start() - 1e-6);
        assertTrue(graph.getY(nc.node()) + graph.getHeight(nc.node()) <= r.start() + r.size() + 1e-6);
      }
    }
  }

  @Test
  public void theLayeredCoreFillsTheGridAndAGroupInASpanningCellIsFittedToIt() {
    grid(2, 2);
    Node a = node(0, 0);
    Node b = node(0, 1);
    Node c = node(1, 0);
    Node d = node(1, 1);
    Node e = node(1, 1);
    Node g = graph.createNode();
    // g takes a cell spanning every column of row 1, and c, d and e, the nodes of row 1, become
    // its children below.
    cells.set(g, grid.spanningCell(Arrays.asList(grid.row(1)), grid.columns()));
    graph.createEdge(a, b);
    graph.createEdge(a, c);
    graph.createEdge(b, d);
    graph.createEdge(c, e);
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every node is its own id, so the parent map can point straight at the group node g.
      ids.set(nc.node(), nc.node());
    }
    parents.set(c, g);
    parents.set(d, g);
    parents.set(e, g);
    groups.setBool(g, true);
    graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
    graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
    layout();

    assertInCells();
    assertEquals(grid.column(0).start() + grid.column(0).size(), grid.column(1).start(), 1e-6);
    assertEquals(grid.row(0).start() + grid.row(0).size(), grid.row(1).start(), 1e-6);
    assertEquals(grid.row(1).start(), graph.getY(g), 1e-6);
    assertEquals(grid.row(1).size(), graph.getHeight(g), 1e-6);
    assertEquals(grid.column(0).start(), graph.getX(g), 1e-6);
    // g's right edge reaches the end of column 1, so the group covers the full width of both
    // columns.
    assertEquals(grid.column(1).start() + grid.column(1).size(), graph.getX(g) + graph.getWidth(g), 1e-6);
    // the caller's providers are back
    assertEquals(parents, graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY));
    assertEquals(groups, graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY));
    assertEquals(cells, graph.getDataProvider(GridModel.CELL_KEY));
  }

  @Test
  public void emptyColumnsKeepTheirPreferredWidthBetweenAndAfterTheOccupiedOnes() {
    grid(1, 5);
    grid.column(1).setPreferred(25);
    grid.column(3).setPreferred(15);
    grid.column(4).setPreferred(10);
    Node a = node(0, 0);
    Node b = node(0, 2);
    graph.createEdge(a, b);
    layout();

    assertInCells();
    // The occupied columns 0 and 2 take the node width of 30, and the empty ones keep 25, 15 and
    // 10. Each start is therefore the sum of the sizes before it: 0, 30, 55, 85 and 100.
    double[] starts = {0, 30, 55, 85, 100};
    double[] sizes = {30, 25, 30, 15, 10};
    for (int i = 0; i < 5; i++) {
      assertEquals(starts[i], grid.column(i).start(), 1e-6);
      assertEquals(sizes[i], grid.column(i).size(), 1e-6);
    }
  }

  @Test
  public void aTurnedGridLaysTheColumnsOutAsRows() {
    grid(1, 2);
    Node a = node(0, 0);
    Node b = node(0, 1);
    graph.createEdge(a, b);
    // The orientation layouter is passed as data under a string key with mirror mask 0, not
    // wrapped around the grid stage.
    OrientationLayouter orientation = new OrientationLayouter(OrientationLayouter.LEFT_TO_RIGHT);
    orientation.setMirrorMask(0);
    graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", CellListProvider.wrap(orientation));
    layout();

    // columns become rows of the turned copy, both read back at their own start
    assertEquals(graph.getY(a), grid.column(0).start(), 1e-6);
    assertEquals(grid.column(0).start() + grid.column(0).size(), grid.column(1).start(), 1e-6);
    assertTrue(graph.getY(b) >= grid.column(1).start());
  }

  @Test
  public void anOrientationStageTurnsTheGridWithTheNodes() {
    grid(3, 3);
    // These are cells 0, 1, 3, 4, 5, 7 and 8 of the 3 by 3 grid in row-major order, leaving 2 and
    // 6 empty. The index divided by 3 gives the row and the remainder gives the column.
    int[] cellOf = {0, 1, 3, 4, 5, 7, 8};
    Node[] v = new Node[7];
    for (int i = 0; i < 7; i++) {
      v[i] = node(cellOf[i] / 3, cellOf[i] % 3);
      if (i > 0) {
        // Node i gets node (i - 1) / 2 as parent, which builds a binary tree over the seven nodes.
        graph.createEdge(v[(i - 1) / 2], v[i]);
      }
    }
    PartitionGridLayouter gridStage = new PartitionGridLayouter();
    gridStage.setCoreLayouter(new TreeCoreLayouter());
    // Both the plain PartitionLayouter and the grid stage run inside an orientation layouter for
    // all four orientations, each unmirrored and mirrored.
    Layouter[] stages = {new PartitionLayouter(new TreeCoreLayouter()), gridStage};
    for (int s = 0; s < 2; s++) {
      for (byte o = 0; o < 4; o++) {
        for (int mirrored = 0; mirrored < 2; mirrored++) {
          OrientationLayouter orientation = new OrientationLayouter(stages[s]);
          orientation.setOrientation(o);
          // mirrored << o sets bit o when mirrored is 1 and gives 0 otherwise. For o = 2 that is
          // mask 4.
          orientation.setMirrorMask(mirrored << o);
          graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", CellListProvider.wrap(orientation));
          orientation.doLayout(graph);

          assertInCells();
          for (int i = 0; i < 2; i++) {
            assertEquals(grid.column(i).start() + grid.column(i).size(), grid.column(i + 1).start(), 1e-6);
            assertEquals(grid.row(i).start() + grid.row(i).size(), grid.row(i + 1).start(), 1e-6);
          }
        }
      }
    }
  }

  @Test
  public void twoCellsClaimingOneSlotAreRefused() {
    grid(1, 2);
    node(0, 0);
    Node spanning = node(0, 1);
    // The second node gets a cell spanning the whole grid, which also covers the slot of cell (0,
    // 0).
    cells.set(spanning, grid.spanningCell(grid.rows(), grid.columns()));
    try {
      layout();
      fail();
    } catch (IllegalArgumentException e) {
      // The refusal must be an IllegalArgumentException with exactly this message.
      assertEquals("Grid assignment is not valid!", e.getMessage());
    }
  }
}
