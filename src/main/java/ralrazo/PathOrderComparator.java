/*
 * Compares two edges incident to the center node by the shape of their routed paths near that
 * node, for use in sorting edges around it. For each edge it takes the path point at the center
 * end (the first point when the center is the source, otherwise the last), the next point along
 * the path, and, if there is one, the point after that. It classifies that first segment by
 * orientation and by the side to which the path turns afterwards. Paths turning to the low side
 * sort first, then the rest, with ties broken by each first bend's distance from the center's
 * middle.
 */
package ralrazo;

import java.util.Comparator;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.PathList;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.LayoutGraph;

class PathOrderComparator implements Comparator {

  LayoutGraph graph;
  Node center;
  private static final double EPSILON = 1e-7;

  public PathOrderComparator( LayoutGraph graph, Node center ) {
    this.graph = graph; this.center = center;
  }

  public int compare( Object object, Object object1 ) {
    Edge e1 = (Edge)object;
    Edge e2 = (Edge)object1;

    boolean isSourceP1 = center == e1.source();
    boolean isSourceP2 = center == e2.source();
    int indexP1, indexP2;
    PointD fromP1, toP1, fromP2, toP2;
    boolean vertical, vertical2, past, past2;

    PathList pl = graph.getPathList( e1 );
    int size = pl.size();
    // A path of exactly two points has no bend, so the lookup two points further along is skipped
    // and past stays false.
    boolean noSegmentP1 = size == 2;
    indexP1 = isSourceP1 ? 0 : size-1;
    fromP1 = (PointD)pl.get( indexP1 );
    toP1 = (PointD)pl.get( indexP1 + (isSourceP1 ? 1 : -1) );
    // isHorizontal is true when |dx| < |dy|, so a first segment from (0,0) to (0,5) gives vertical
    // = true.
    vertical = isHorizontal( fromP1, toP1 );

    //check on which side of the first segment the path continues
    past = noSegmentP1 ? false : isPastSegment( fromP1, toP1,
      (PointD)pl.get( indexP1 +
      ( isSourceP1 ? 2 : -2 )));

    pl = graph.getPathList( e2 );
    size = pl.size();
    boolean noSegmentP2 = size == 2;
    indexP2 = isSourceP2 ? 0 : size-1;
    fromP2 = (PointD)pl.get( indexP2 );
    toP2 = (PointD)pl.get( indexP2 + (isSourceP2 ? 1 : -1) );
    vertical2 = isHorizontal( fromP2, toP2 );
    past2 = noSegmentP2 ? false : isPastSegment( fromP2, toP2,
      (PointD)pl.get( indexP2 +
      ( isSourceP2 ? 2 : -2 )));

    //if both contain only one segment, sort them by their position
    //in the graph
    if( noSegmentP1 && noSegmentP2 ) {
      
      // Paths whose only segments differ in orientation compare equal; otherwise steep ones order
      // by the x of their center-end point, flat ones by its y.
      if( vertical != vertical2 ) return 0;

      double val1 = vertical ? fromP1.x : fromP1.y;
      double val2 = vertical2 ? fromP2.x : fromP2.y;
      if( val1 < val2 ) return -1;
      else if( val1 > val2 ) return 1;
      else return 0;
    } else  if( noSegmentP1 ) {
      // A bendless path sorts after a path that turns to the low side and before one that does
      // not.
      return past2 ? 1 : -1;
    } else if( noSegmentP2 ) {
      return past ? -1 : 1;
    } else if( past && !past2 ) return -1;
    else if( !past && past2 ) return 1;
    else {
      //if both continue on the same side, sort them by the distance of the
      //end point of the first segment to the center in increasing/decreasing order
      double a = distanceToCenter( toP1, vertical );
      double b = distanceToCenter( toP2, vertical2 );
      // When both turn low, the nearer bend comes first: distances 3 and 7 give -1. When both turn
      // high, the farther bend comes first.
      if( past ) {
        if( a < b ) return -1;
        else if ( a > b ) return 1;
        else return 0;
      } else {
        if( b < a ) return -1;
        else if ( b > a ) return 1;
        else return 0;
      }
    }
  }

  private final double distanceToCenter( PointD p, boolean vertical ) {
    if( vertical )
      return Math.abs( p.y - graph.getCenterY( center ) );
    else
      return Math.abs( p.x - graph.getCenterX( center ) );
  }

  /**
   * For a steep segment, past means the following point's x is not greater than the bend's x. For
   * a flat segment, it means the following point's y is not greater.
   */
  private final boolean isPastSegment( PointD fp, PointD tp, PointD ttp ) {
    if( Math.abs( fp.x - tp.x ) < Math.abs( fp.y - tp.y ))
      return ttp.x <= tp.x;
    else
      return ttp.y <= tp.y;
  }

  private final boolean isHorizontal( PointD fp, PointD tp ) {
    return Math.abs( fp.x - tp.x ) < Math.abs( fp.y - tp.y );
  }
}
