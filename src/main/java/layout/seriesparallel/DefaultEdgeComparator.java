/*
 * Sorts edges by ascending graph index; both arguments must be Edge objects or the cast fails.
 */
package layout.seriesparallel;

import java.util.Comparator;

import dalrarel.graph.base.Edge;

/**
 * Orders edges as their graph does.
 */
class DefaultEdgeComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    return Integer.compare(((Edge) o1).index(), ((Edge) o2).index());
  }
}
