/*
 * Forwards to BusRouter so that BusRouter2 reaches its edge routing and its chain collection
 * through one package-private holder. Nothing here keeps state or adds logic.
 */
package ralrazo;

import java.util.Collection;
import java.util.List;

import dalrarel.graph.base.EdgeList;

/**
 * The bus graph and the path assignment of {@link BusRouter}, as {@link BusRouter2} calls them.
 */
final class BusPaths {
  private BusPaths() {
  }

  /**
   * Gives the edges of the bus paths along the tree of the given edge paths and fixed segments.
   * @return the edges whose ends are not on the tree
   */
  static EdgeList collectPaths(final BusRouter2.Bus bus, final EdgeList edges, final Collection segments) {
    // All three arguments pass through unchanged, so the result and any exception are those of
    // BusRouter.routeBusEdges.
    return BusRouter.routeBusEdges(bus, edges, segments);
  }

  /** The bus graph of {@link BusRouter}. */
  static class BusGraph extends BusRouter.BusGraph {
    /** The straight chains of the graph running horizontally, or vertically. */
    List buildEdgeGroups(final boolean horizontal) {
      // The flag goes straight to collectChains, so the list and its order are whatever the
      // inherited graph builds.
      return collectChains(horizontal);
    }
  }
}
