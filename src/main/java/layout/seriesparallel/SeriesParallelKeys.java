/*
 * Constants the package's layout classes read from one place.
 */
package layout.seriesparallel;

/**
 * Keys and flags the series-parallel classes share.
 */
final class SeriesParallelKeys {
  private SeriesParallelKeys() {
  }

  /** Read only to break out of loops; nothing sets it. */
  static boolean debug;

  /**
   * The very same key object as the layouter's, so providers registered under either name are
   * found.
   */
  static final Object OUT_EDGE_COMPARATOR_DPKEY = SeriesParallelLayouter2.OUT_EDGE_COMPARATOR_DPKEY;

  /**
   * The key of the provider that gives each node of a decomposition tree its DecompositionEntry:
   * the key the layouter and the router read.
   */
  static final Object DECOMPOSITION_KEY = "y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY";
}
