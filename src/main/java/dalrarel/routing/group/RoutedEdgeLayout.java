/*
 * Holds an edge layout with a list of FA bends, a weight, a fixed flag and a route segment. A(W)
 * passes the segment to the superclass and then to each bend.
 */
package dalrarel.routing.group;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import dalrarel.A.A.H;
import dalrarel.A.G.EA;
import dalrarel.A.G.P.A.FA;
import dalrarel.A.G.P.A.IA;
import dalrarel.A.G.P.A.W;
import dalrarel.A.G.P.A.g;
import dalrarel.A.G.P.A.z;
import dalrarel.A.J.G;

public class RoutedEdgeLayout extends z {
  /**
   * Set from the argument by the first constructor. The second sets it to an empty list.
   */
  private List bends;
  private double weight;
  private boolean fixed;
  private W routeSegment;

	public RoutedEdgeLayout(final H edge, final int labelCount, final EA l,
      final g first, final g second, final g third, final List bends) {
    super(edge, labelCount, l, first, second, third);
    // The list is stored as given; bendAt casts its elements to FA.
    this.bends = bends;
	}

  public RoutedEdgeLayout(final H edge, final int labelCount,  final G g) {
    super(edge, labelCount, g);
    // Starts with the immutable empty list, so bendCount is 0 and adding bends fails.
    this.bends = Collections.EMPTY_LIST;
  }

  W getRouteSegment() {
    return routeSegment;
  }

  void setRouteSegment(W routeSegment) {
    this.routeSegment = routeSegment;
  }

  public int bendCount() {
    return bends.size();
  }

  public FA bendAt(int index) {
    return (FA) bends.get(index);
  }

  /**
   * When the list is null, the segment reaches only the superclass.
   */
  public void A(W segment) {
    int flag = IA.ະ;

    super.A(segment);
    if (bends != null) {
      for (Iterator iterator = bends.iterator(); iterator.hasNext();) {
        FA bend = (FA) iterator.next();
        bend.A(segment);
					if (flag != 0) {
            break;
          }
      }
    }
  }

  double getWeight() {
    return weight;
  }

  void setWeight(double weight) {
    this.weight = weight;
  }

  public boolean isFixed() {
    return fixed;
  }

  public void setFixed(boolean fixed) {
    this.fixed = fixed;
  }
}
