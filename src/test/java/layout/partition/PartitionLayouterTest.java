/*
 * Tests the partition layouter, which runs a core layouter and places each node inside its row and
 * column of a 2 by 2 grid. Each test builds nodes through node(), which stores each node under its
 * one-letter id and gives it a cell in the shared cell map. It then links them with edges() and
 * runs doLayout on the shared graph. The constructor registers the grid and the cell map as data
 * providers before any test runs. The assertions check node positions against the row and column
 * offsets and sizes that the layout writes back into the grid. Groups are added through node id,
 * parent id and group flag providers, and refusals are checked by their LayoutException messages.
 */
package layout.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import dalrarel.graph.base.LayoutException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.ObjectList;
import dalrarel.graph.layout.grid.CellGroup;
import dalrarel.graph.layout.grid.Column;
import dalrarel.graph.layout.grid.GridLayout;
import dalrarel.graph.layout.grid.Row;
import dalrarel.graph.util.GridDataProvider;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.OrientationLayouter;
import layout.balance.TreeCoreLayouter;

public class PartitionLayouterTest {
  private final GraphBase graph = new GraphBase();
  /**
   * Two rows and two columns; the layout writes each track's offset and size back into these
   * objects, and the assertions read them from there.
   */
  private final GridLayout grid = new GridLayout(2, 2);
  /**
   * Maps a node to its CellGroup; a node with no entry has no cell.
   */
  private final NodeMap cells = graph.createNodeMap();
  /**
   * One-letter id to node, filled by node() and read by edges().
   */
  private final Map nodes = new HashMap();

  public PartitionLayouterTest() {
    // Both providers must be in place before any doLayout; the first test checks that these same
    // objects are registered again after the layout.
    graph.addDataProvider(GridLayout.GRID_DPKEY, GridDataProvider.create(grid));
    graph.addDataProvider(GridLayout.CELL_GROUP_DPKEY, cells);
  }

  /** A 30 by 20 node in the cell of the row and column; a negative row leaves it without one. */
  private Node node(String id, int row, int column) {
    Node v = graph.createNode();
    graph.setSize(v, 30, 20);
    nodes.put(id, v);
    if (row >= 0) {
      // A negative row skips this, so a group node can be given a composite cell afterwards
      // instead.
      cells.set(v, grid.createCellGroup(grid.getRow(row), grid.getColumn(column)));
    }
    return v;
  }

  private void edges(String pairs) {
    // Each space-separated pair is a one-character source id followed by the target id, so "ac"
    // makes an edge from a to c.
    for (String pair : pairs.split(" ")) {
      graph.createEdge((Node)nodes.get(pair.substring(0, 1)), (Node)nodes.get(pair.substring(1)));
    }
  }

  /** Every node with a plain cell lies inside its cell's row and column. */
  private void assertInCells() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      CellGroup cell = (CellGroup)cells.get(nc.node());
      // Composite cells span several tracks and are checked on their own, so only nodes in a
      // single cell are tested here.
      if (cell != null && !cell.isComposite()) {
        Column c = cell.getColumn();
        Row r = cell.getRow();
        // The 1e-6 slack absorbs floating-point rounding in the computed offsets.
        assertTrue(graph.getX(nc.node()) >= c.getOffset() - 1e-6);
        assertTrue(graph.getX(nc.node()) + graph.getWidth(nc.node()) <= c.getOffset() + c.getSize() + 1e-6);
        assertTrue(graph.getY(nc.node()) >= r.getOffset() - 1e-6);
        assertTrue(graph.getY(nc.node()) + graph.getHeight(nc.node()) <= r.getOffset() + r.getSize() + 1e-6);
      }
    }
  }

  @Test
  public void theLayeredCorePlacesEachNodeInItsCellAndTheTracksSideBySide() {
    node("a", 0, 0);
    node("b", 0, 1);
    node("c", 1, 0);
    node("d", 1, 1);
    node("e", 1, 1);
    edges("ab ac cd be");
    // The left inset of 10 must push b at least 10 right of column 1's start, as checked below.
    grid.getColumn(1).setLeftInset(10);
    // The nodes are only 20 high; the minimum forces row 0 to 200, so row 1 starts at offset 200.
    grid.getRow(0).setMinSize(200);
    new PartitionLayouter(new TreeCoreLayouter()).doLayout(graph);

    assertInCells();
    // Adjacent columns leave no gap: column 1 starts exactly where column 0 ends.
    assertEquals(grid.getColumn(0).getOffset() + grid.getColumn(0).getSize(), grid.getColumn(1).getOffset(), 1e-6);
    assertEquals(200, grid.getRow(0).getSize(), 1e-6);
    assertEquals(200, grid.getRow(1).getOffset(), 1e-6);
    assertTrue(graph.getX((Node)nodes.get("b")) >= grid.getColumn(1).getOffset() + 10 - 1e-6);
    // the caller's providers are back
    assertEquals(grid, GridLayout.find(graph));
    assertEquals(cells, graph.getDataProvider(GridLayout.CELL_GROUP_DPKEY));
  }

  @Test
  public void mirroredColumnsAreSolvedInReverseAndReadBackFromTheirFarEdge() {
    node("a", 0, 0);
    node("b", 0, 1);
    edges("ab");
    OrientationLayouter orientation = new OrientationLayouter();
    // With mask 1 this test expects the columns in reverse, so b must come out left of a.
    orientation.setMirrorMask(1);
    // The orientation is registered under a plain string key and wrapped in a GridDataProvider,
    // like the grid.
    graph.addDataProvider("PARTITION_ORIENTATION_DPKEY", GridDataProvider.create(orientation));
    new PartitionLayouter(new TreeCoreLayouter()).doLayout(graph);

    // solved right to left, column 0 reads the far edge of its solution: a's right side
    Node a = (Node)nodes.get("a");
    Node b = (Node)nodes.get("b");
    // b is 30 wide, so its right side must not pass a's left side.
    assertTrue(graph.getX(b) + 30 <= graph.getX(a) + 1e-6);
    // Column 0's offset equals a's right side, the far edge once the order is reversed.
    assertEquals(graph.getX(a) + 30, grid.getColumn(0).getOffset(), 1e-6);
  }

  @Test
  public void aGroupSpanningACompositeCellIsFittedToItsCells() {
    Node a = node("a", 0, 0);
    Node c = node("c", 1, 0);
    node("b", 0, 1);
    node("d", 1, 1);
    // g starts without a cell and is shrunk to 5 by 5, then gets a composite cell over both rows
    // of column 0, so the layout must grow it to cover those cells.
    Node g = node("g", -1, 0);
    graph.setSize(g, 5, 5);
    edges("ab cd ac");
    ObjectList rows = new ObjectList(new Object[]{grid.getRow(0), grid.getRow(1)});
    cells.set(g, grid.createCellGroup(rows, new ObjectList(new Object[]{grid.getColumn(0)})));
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Each node is its own id, so the parent entries can point at g directly.
      ids.set(nc.node(), nc.node());
    }
    parents.set(a, g);
    parents.set(c, g);
    groups.setBool(g, true);
    graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
    graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
    new PartitionLayouter(new TreeCoreLayouter()).doLayout(graph);

    assertInCells();
    // The group's box starts at the origin and is as wide as column 0 and as tall as both rows
    // together: row 1's offset plus its size.
    assertEquals(0, graph.getX(g), 1e-6);
    assertEquals(0, graph.getY(g), 1e-6);
    assertEquals(grid.getColumn(0).getSize(), graph.getWidth(g), 1e-6);
    assertEquals(grid.getRow(1).getOffset() + grid.getRow(1).getSize(), graph.getHeight(g), 1e-6);
    // The caller's parent map must be registered again once the layout is done.
    assertEquals(parents, graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY));
  }

  @Test
  public void fixedGroupsAndGroupsOverSeveralCellsAreRefused() {
    Node a = node("a", 0, 0);
    Node b = node("b", 0, 1);
    // g has no cell, and its children a and b sit in different columns, so the first run must
    // fail.
    Node g = node("g", -1, 0);
    NodeMap ids = graph.createNodeMap();
    NodeMap parents = graph.createNodeMap();
    NodeMap groups = graph.createNodeMap();
    NodeMap modes = graph.createNodeMap();
    // Here the ids are strings, and the parent entries name g by the same string.
    ids.set(g, "g");
    parents.set(a, "g");
    parents.set(b, "g");
    groups.setBool(g, true);
    graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
    graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
    PartitionLayouter layouter = new PartitionLayouter(new TreeCoreLayouter());
    try {
      layouter.doLayout(graph);
      fail();
    } catch (LayoutException e) {
      // The message is compared verbatim, so changing its text breaks this test.
      assertEquals("Found group that spans multiple cell!", e.getMessage());
    }
    // Both faults now hold, and the fixed-contents message is the one expected, so that check runs
    // before the spanning one.
    modes.set(g, OrganicLayouter.FIX_CONTENTS_VALUE);
    graph.addDataProvider(OrganicLayouter.GROUP_NODE_MODE_DATA_KEY, modes);
    try {
      layouter.doLayout(graph);
      fail();
    } catch (LayoutException e) {
      assertEquals("Found group that has fixed contents or bounds!", e.getMessage());
    }
  }

  @Test
  public void theOrganicCoreIsReached() {
    Node a = node("a", 0, 0);
    Node b = node("b", 0, 1);
    edges("ab");
    new PartitionLayouter(new OrganicLayouter()).doLayout(graph);
    // Distinct centers show that the run with the organic core finished and placed the two nodes
    // apart.
    assertNotEquals(graph.getCenter(a), graph.getCenter(b));
  }
}
