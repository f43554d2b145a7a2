/*
 * Checks that TrackCompactor.compact sizes and places the columns and rows of a 2 x 2 GridModel so
 * that every node ends up inside its assigned cell. The constructor registers the grid and the
 * node-to-cell map on the shared graph before any test runs. node() creates every node as a 30 x
 * 20 box bound to one cell, and assertInCells is the common check after each compaction. The tests
 * vary whether a core layouter is passed, the track insets and minimum sizes, and whether only a
 * subset of nodes is marked.
 */
package dalrarel.layout.compaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.layout.grid.CellGrid;
import dalrarel.core.layout.grid.CellId;
import dalrarel.core.layout.grid.GridColumn;
import dalrarel.core.layout.grid.GridModel;
import dalrarel.core.layout.grid.GridRow;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.CellListProvider;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.tree.HVTreeLayouter;
import layout.partition.OrganicLayouter;

public class TrackCompactorTest {
  private final GraphBase graph = new GraphBase();
  /**
   * Two rows and two columns; every test places its nodes into cell(row, column) of this grid.
   */
  private final GridModel grid = new GridModel(2, 2);
  /**
   * Maps each node to its CellId; node() fills it and assertInCells reads it back.
   */
  private final NodeMap cells = graph.createNodeMap();

  public TrackCompactorTest() {
    // Both maps are published as data providers, so they can be reached from the graph alone when
    // compact is called with it.
    graph.addDataProvider(GridModel.GRID_MODEL_KEY, CellListProvider.wrap(grid));
    graph.addDataProvider(CellGrid.CELL_DP_KEY, cells);
  }

  /**
   * Every node is 30 wide and 20 high; assertInCells hard-codes these sizes, so the two must
   * change together.
   */
  private Node node(int row, int column, double x, double y) {
    Node v = graph.createNode();
    graph.setSize(v, 30, 20);
    graph.setLocation(v, x, y);
    cells.set(v, grid.cell(row, column));
    return v;
  }

  /** Every node lies inside its cell, and the tracks stand back to back. */
  private void assertInCells() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      CellId cell = (CellId)cells.get(nc.node());
      GridColumn c = cell.getColumn();
      GridRow r = cell.getRow();
      // The 1e-6 slack absorbs rounding in the solved track positions; the two x checks keep the
      // node between the left and right insets of its column.
      assertTrue(graph.getX(nc.node()) >= c.getPosition() + c.getLeftInset() - 1e-6);
      assertTrue(graph.getX(nc.node()) + 30 <= c.getPosition() + c.getWidth() - c.getRightInset() + 1e-6);
      assertTrue(graph.getY(nc.node()) >= r.getPosition() + r.getTopInset() - 1e-6);
      assertTrue(graph.getY(nc.node()) + 20 <= r.getPosition() + r.getHeight() - r.getBottomInset() + 1e-6);
    }
    // Back to back means column 1 starts exactly where column 0 ends, and row 1 exactly where row
    // 0 ends, with no gap between the tracks.
    assertEquals(grid.getColumn(0).getPosition() + grid.getColumn(0).getWidth(), grid.getColumn(1).getPosition(), 1e-6);
    assertEquals(grid.getRow(0).getPosition() + grid.getRow(0).getHeight(), grid.getRow(1).getPosition(), 1e-6);
  }

  @Test
  public void aTreeLayoutGetsItsCellGrid() {
    Node a = node(0, 0, 0, 0);
    Node b = node(1, 0, 0, 0);
    // c and d share cell (1, 1), and all nodes start at the origin, so the tree layouter alone
    // decides their places before the tracks are fitted.
    Node c = node(1, 1, 0, 0);
    Node d = node(1, 1, 0, 0);
    Node e = node(0, 1, 0, 0);
    graph.createEdge(a, b);
    graph.createEdge(a, c);
    graph.createEdge(c, d);
    graph.createEdge(a, e);
    TrackCompactor.compact(graph, false, new HVTreeLayouter(), null);
    assertInCells();
  }

  @Test
  public void separateNodesStayAndTheTracksAreSolvedAroundThem() {
    node(0, 0, 10, 0);
    node(0, 1, 100, 5);
    node(1, 0, 0, 60);
    node(1, 1, 120, 70);
    // With these insets column 1 must start at least 8 left of its node at x 100, and row 1 at
    // least 4 above its upper node at y 60.
    grid.getColumn(1).setLeftInset(8);
    grid.getRow(1).setTopInset(4);
    TrackCompactor.compact(graph, false, null, null);

    assertInCells();
    // firstNode is the node in cell (0, 0) drawn at x 10 and lastNode the one in cell (1, 1) drawn
    // at y 70; with no core layouter both keep their coordinates.
    assertEquals(10, graph.getX(graph.firstNode()), 1e-6);
    assertEquals(70, graph.getY(graph.lastNode()), 1e-6);
  }

  @Test
  public void nodesAtNegativeCoordinatesStayAndTheTracksAreSolvedAroundThem() {
    // All coordinates are negative, so the solved track positions must reach below zero as well.
    node(0, 0, -200, -100);
    node(0, 1, -110, -95);
    node(1, 0, -210, -40);
    node(1, 1, -90, -30);
    TrackCompactor.compact(graph, false, null, null);

    assertInCells();
    assertEquals(-200, graph.getX(graph.firstNode()), 1e-6);
    assertEquals(-30, graph.getY(graph.lastNode()), 1e-6);
  }

  @Test
  public void crossedNodesAreCenteredInWidenedTracks() {
    // a is drawn right of b although its column comes first, so the two nodes cannot both stay and
    // have to be moved into their tracks.
    Node a = node(0, 0, 100, 0);
    Node b = node(0, 1, 0, 0);
    grid.getColumn(0).setLeftInset(5);
    grid.getColumn(0).setRightInset(15);
    TrackCompactor.compact(graph, false, null, null);

    assertInCells();
    // 50 is the left inset 5, the node width 30 and the right inset 15; a at x 5 puts column 0 at
    // 0, so column 1 and b start at 50.
    assertEquals(50, grid.getColumn(0).getWidth(), 1e-6);
    assertEquals(5, graph.getX(a), 1e-6);
    assertEquals(50, graph.getX(b), 1e-6);
  }

  @Test
  public void subsetNodesAreAlignedIntoTheirCells() {
    Node a = node(0, 0, 0, 0);
    Node b = node(0, 1, 40, 0);
    grid.getColumn(0).setMinimumWidth(40);
    grid.getColumn(1).setMinimumWidth(40);
    grid.getColumn(1).setPosition(40);
    grid.getRow(0).setMinimumHeight(30);
    grid.getRow(1).setMinimumHeight(30);
    grid.getRow(1).setPosition(30);
    // s is drawn at (70, 45), within the span of column 1 (40 to 80) although its cell is in
    // column 0, so it has to move.
    Node s = node(1, 0, 70, 45);
    NodeMap subset = graph.createNodeMap();
    // Only s is marked in the subset map; a and b are not.
    subset.setBool(s, true);
    graph.addDataProvider(OrganicLayouter.SUBSET_KEY, subset);
    TrackCompactor.compact(graph, true, null, null);

    // the other nodes keep their places, the tracks are solved around them
    assertInCells();
    assertEquals(0, graph.getX(a), 1e-6);
    assertEquals(40, graph.getX(b), 1e-6);
  }
}
