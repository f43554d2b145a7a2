package layout.seriesparallel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLayout;
import dalrarel.layout.mapping.PortConstraint;
import dalrarel.graph.util.DataProviderFactory;

/**
 * Assigns port points to the edges at a node.
 * Port points are calculated relative to the center of their node.
 * <p>
 * Edge groups and port side constraints are read from the data providers
 * registered at the graph under the respective <code>GroupingKeys</code>.
 * If none of them is registered and <code>CONSTRAINTS_OFF</code> is set,
 * in-edges are placed on the top side and out-edges on the bottom side.
 * <p>
 * Within each side, the port points are either placed in the center of the
 * node using PLACEMENT_CENTERED or distributed along the side using
 * PLACEMENT_DISTRIBUTED. The distance between the outermost port points and
 * the ends of a side is controlled by the spacing ratio.
 */
public class EdgePortLayouter implements PortLayouter {
  public static final byte PLACEMENT_CENTERED = 0;
  public static final byte PLACEMENT_DISTRIBUTED = 1;
  public static final byte CONSTRAINTS_OFF = 0;
  public static final byte CONSTRAINTS_ON = 1;

  /**
   * The PLACEMENT mode to be used to place port points.
   *
   * @see #setPlacement(byte)
   * @see #getPlacement()
   */
  private byte placement;

  /**
   * The spacing ratio used to compute port placement.
   *
   * @see #setSpacingRatio(double)
   * @see #getSpacingRatio()
   */
  private double spacingRatio;

  /**
   * The CONSTRAINT mode to be used to restrict port handling.
   *
   * @see #setConstraintMode(byte)
   * @see #getConstraintMode()
   */
  private byte constraintMode = CONSTRAINTS_OFF;

  /**
   * The port boxes used to order the top edges by the x coordinates
   * of their partners if CONSTRAINTS_ON is active.
   *
   * @see #layoutEdgePorts(LayoutGraph, Node)
   * @see #getConstraintMode()
   */
  private List sourceBoxes;

  /**
   * The port boxes used to order the bottom edges by the x coordinates
   * of their partners if CONSTRAINTS_ON is active.
   *
   * @see #layoutEdgePorts(LayoutGraph, Node)
   * @see #getConstraintMode()
   */
  private List targetBoxes;

  /**
   * Creates a new instance of this class using PLACEMENT_CENTERED and
   * a spacingRatio of 0.5 as the default configuration.
   */
  public EdgePortLayouter() {
    this(PLACEMENT_CENTERED, 0.5d);
  }

  /**
   * Creates a new instance of this class using the given port placement
   * mode, and a spacingRatio of 0.5.
   *
   * @param placement the PLACEMENT mode to use.
   */
  public EdgePortLayouter(byte placement) {
    this(placement, 0.5d);
  }

  /**
   * Creates a new instance of this class using the given port placement
   * mode and the given spacing ratio.
   *
   * @param placement   the PLACEMENT mode to use.
   * @param spacingRatio the spacing ratio to use.
   */
  public EdgePortLayouter(byte placement, double spacingRatio) {
    this.placement = placement;
    this.spacingRatio = spacingRatio;
  }

  /**
   * Assigns the port points of all edges at the given node.
   */
  public void layoutEdgePorts(LayoutGraph lg, Node node) {
    int index;

    // this section handles the special cases:
    // 1. ports should be ordered by x coordinates of their partner nodes
    // 2. some of the incident edges should be restricted to certain sides
    DataProvider sourceGroupIds = lg.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
    DataProvider sourceSides = lg.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataProvider targetGroupIds = lg.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
    DataProvider targetSides = lg.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
    // Any registered group or side provider, or CONSTRAINTS_ON, selects the list-based path below;
    // otherwise every in-edge goes on side 1 and every out-edge on side 2.
    if (sourceGroupIds != null || sourceSides != null ||
        targetGroupIds != null || targetSides != null || getConstraintMode() == CONSTRAINTS_ON) {
      // Marks edges added to an already existing group; they skip side classification and later
      // take their port point from the group's first edge.
      EdgeMap m = DataProviderFactory.createEdgeMap();

      NodeIdIndex sourceGroupIndex = DataProviderFactory.createNodeIdIndex();
      NodeIdIndex targetGroupIndex = DataProviderFactory.createNodeIdIndex();

      EdgeList sourceGroups = new EdgeList();
      EdgeList targetGroups = new EdgeList();

      EdgeList topEdges = new EdgeList();
      EdgeList bottomEdges = new EdgeList();
      EdgeList leftEdges = new EdgeList();
      EdgeList rightEdges = new EdgeList();

      // in-edges are assigned to the groups and sides
      for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
        // An edge whose group id is null is treated as ungrouped.
        if (targetGroupIds != null && targetGroupIds.get(e) != null) {
          // group in-edges according to their group id
          if (targetGroupIndex.get(targetGroupIds.get(e)) != null) {
            ((EdgeList)targetGroupIndex.get(targetGroupIds.get(e))).add(e);
            m.setBool(e, true);
          } else {
            // The first edge with a new id stays out of its group's list. It is recorded in
            // targetGroups, classified onto a side like an ungrouped edge, and its port point is
            // later copied to the list's members.
            targetGroupIndex.set(targetGroupIds.get(e), new EdgeList());
            targetGroups.add(e);
          }
        }
        // keep edges that joined an existing group out of the side lists
        if (!m.getBool(e)) {
          // topEdges fills both the top and the bottom slot, so an in-edge constrained to side 2
          // also lands in the top list.
          classifyEdge(e, node, targetSides,
            topEdges, topEdges, leftEdges, rightEdges);
        }
      }


      // out-edges are assigned to the groups and sides
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (sourceGroupIds != null && sourceGroupIds.get(e) != null) {
          // group out-edges according to their group id
          if (sourceGroupIndex.get(sourceGroupIds.get(e)) != null) {
            ((EdgeList)sourceGroupIndex.get(sourceGroupIds.get(e))).add(e);
            m.setBool(e, true);
          } else {
            sourceGroupIndex.set(sourceGroupIds.get(e), new EdgeList());
            sourceGroups.add(e);
          }
        }
        // keep edges that joined an existing group out of the side lists
        if (!m.getBool(e)) {
          // bottomEdges fills both the top and the bottom slot, so an out-edge constrained to side
          // 1 also lands in the bottom list.
          classifyEdge(e, node, sourceSides,
            bottomEdges, bottomEdges, leftEdges, rightEdges);
        }
      }


      leftEdges.normalize();


      if (getConstraintMode() == CONSTRAINTS_ON) {
        // top edges should be ordered according to their partner nodes' x coordinates:
        if (topEdges.size() > 1) {
          // Requires setSourceBoxes to have been called, with a box keyed by every top edge; pb is
          // dereferenced without a null check.
          List boxes = getSourceBoxes();

          // map each edge to its port box:
          Map boxMap = new HashMap();
          for (Iterator it = boxes.iterator(); it.hasNext(); ) {
            PortBoxes.PortBox pb = (PortBoxes.PortBox)it.next();
            boxMap.put(pb.getKey(), pb);
          }


          EdgeList portBasedTopEdges = new EdgeList();

          EdgeCursor ec = topEdges.cursor();
          while (ec.ok()) {
            Edge e = ec.current();
            PortBoxes.PortBox pb = (PortBoxes.PortBox)boxMap.get(e);
            double ppos = pb.getX();

            // remove the Edge if its corresponding partner node's center is
            // on the left of the current node's center:
            if (ppos < lg.getCenterX(node)) {
              topEdges.remove(e);
              rightEdges.prepend(e);
            }

            // remove the Edge if its corresponding partner node's center is
            // on the right of the current node's center:
            else if (pb.getX() > lg.getCenterX(node)) {
              topEdges.remove(e);
              portBasedTopEdges.add(e);
            }

            ec.next();
          }

          if (! portBasedTopEdges.isEmpty()) {
            leftEdges.addAll(portBasedTopEdges);
          }

        }


        // bottom edges should be ordered according to their partner nodes x coordinates:
        if (bottomEdges.size() > 1) {
          // Requires setTargetBoxes to have been called, with a box keyed by every bottom edge.
          List boxes = getTargetBoxes();

          // map each edge to its port box:
          Map boxMap = new HashMap();
          for (Iterator it = boxes.iterator(); it.hasNext(); ) {
            PortBoxes.PortBox pb = (PortBoxes.PortBox)it.next();
            boxMap.put(pb.getKey(), pb);
          }


          EdgeList portBasedBottomEdges = new EdgeList();

          EdgeCursor ec = bottomEdges.cursor();
          while (ec.ok()) {
            Edge e = ec.current();
            PortBoxes.PortBox pb = (PortBoxes.PortBox)boxMap.get(e);
            double ppos = pb.getX();

            // remove the Edge if its corresponding partner node's center is
            // on the left of the current node's center:
            if (ppos < lg.getCenterX(node)) {
              bottomEdges.remove(e);
              rightEdges.add(e);
            }

            // remove the Edge if its corresponding partner node's center is
            // on the right of the current node's center:
            else if (pb.getX() > lg.getCenterX(node)) {
              bottomEdges.remove(e);
              portBasedBottomEdges.prepend(e);
            }

            ec.next();
          }

          if (! portBasedBottomEdges.isEmpty()) {
            leftEdges.addAll(portBasedBottomEdges);
          }

        }
      }


      // Sides are placed before the group copies below, so each group's first edge already holds
      // its point when it is copied.
      placeSideEdges(lg, node, topEdges, (byte) 1);
      placeSideEdges(lg, node, bottomEdges, (byte) 2);
      placeSideEdges(lg, node, leftEdges, (byte) 4);
      placeSideEdges(lg, node, rightEdges, (byte) 8);


      copyPointRelations(lg, sourceGroups, sourceGroupIndex,
          sourceGroupIds, node);

      copyPointRelations(lg, targetGroups, targetGroupIndex,
          targetGroupIds, node);
    }
    else {
      // edge groups and port side constraints are not in use:
      // in-edges are placed on the top side, out-edges on the bottom side

      NodeLayout layout = lg.getNodeLayout(node);

      // layout the in-edges:
      index = 0;
      for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) {
        // The index runs over all in-edges, so they share one spacing on side 1; in centered mode
        // it has no effect.
        computePortPoint(layout, lg.getEdgeLayout(e), (byte) 1,
              index++, node.inDegree(), false);
      }


      // layout the out-edges:
      index = 0;
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        computePortPoint(layout, lg.getEdgeLayout(e), (byte) 2,
              index++, node.outDegree(), true);
      }
    }
  }


  /** Determines the side an edge should be placed on,
   *  depending on its port constraint.
   * Unconstrained out-edges are added to the bottom list,
   * unconstrained in-edges to the top list.
   */
  private void classifyEdge(Edge e, Node node,
      DataProvider sideProvider,
      EdgeList topEdges, EdgeList bottomEdges,
      EdgeList leftEdges, EdgeList rightEdges) {
    PortConstraint pconstraint = (sideProvider != null) ?
      (PortConstraint)sideProvider.get(e) : null;

    // The sourceNode check alone decides between the two lists, which is why the caller may pass
    // the same list for both.
    if (pconstraint == null || pconstraint.isUnconstrained()) {
      // out-edges are assigned to the bottom list:
      if (e.sourceNode() == node) {
       bottomEdges.add(e);
       return;
      }

      // in-edges are assigned to the top list:
      topEdges.add(e);
    } else if (!pconstraint.isUnrestricted()) {
      // An unrestricted constraint, or a side other than 1, 2, 4 or 8, puts the edge in no list,
      // so this class gives it no port point.
      switch (pconstraint.getSide()) {
        case 1:
          topEdges.add(e);
          break;
        case 2:
          bottomEdges.add(e);
          break;
        case 4:
          leftEdges.add(e);
          break;
        case 8:
          rightEdges.add(e);
          break;
        default:
          break;
      }
    }
  }


  /**
   * Places the edges of one list in list order. Index runs from 0 to size - 1 over the whole list,
   * so all of them share one spacing.
   */
  private void placeSideEdges(LayoutGraph lg, Node node,
      EdgeList edges, byte side) {
    int index;

    // this method will do nothing if the edge list is empty:
    if (!edges.isEmpty()) {
      index = 0;
      NodeLayout nl = lg.getNodeLayout(node);
      EdgeCursor ec = edges.cursor();
      while (ec.ok()) {
        Edge e = ec.current();
        EdgeLayout el = lg.getEdgeLayout(e);

        // out-edges start at this node:
        boolean out = (e.sourceNode() == node);

        // For the top and bottom lists the edge's own port constraint, if any, picks the side
        // passed on. An edge sharing a list with another side therefore still ends on its
        // constrained side, but keeps the shared list's index and size.
        if (side == 1 || side == 2) {
          PortConstraint pconstraint = (out) ?
            PortConstraint.ofSource(lg, e) :
            PortConstraint.ofTarget(lg, e);
          final byte theSide = (pconstraint != null) ?
            pconstraint.getSide() :
            side;

          computePortPoint(nl, el, theSide, index++, edges.size(), out);
        }
        else {
          computePortPoint(nl, el, side, index++, edges.size(), out);
        }

        ec.next();
      }
    }
  }


  /** Copies the relative port point of each group's first edge
   *  to the other edges of its group, at the end that lies at this node.
   */
  private void copyPointRelations(LayoutGraph lg, EdgeList groupEdges,
      NodeIdIndex edgeGroups, DataProvider groupSet, Node node) {
    if (!groupEdges.isEmpty()) {
      EdgeCursor ec = groupEdges.cursor();
      while (ec.ok()) {
        Edge e = ec.current();
        // gl holds only the edges that joined after e, so e itself is never rewritten here.
        EdgeList gl = (EdgeList)edgeGroups.get(groupSet.get(e));

        EdgeCursor subc;
        for (subc = gl.cursor();
            subc.ok();
            subc.next()) {
          Edge e2 = subc.current();

          // The end touching this node is copied, so one call serves both in-edge and out-edge
          // groups.
          if (e2.sourceNode() == node) {
            lg.setSourcePointRel(e2, lg.getSourcePointRel(e));
          }
          else {
            lg.setTargetPointRel(e2, lg.getTargetPointRel(e));
          }
        }

        ec.next();
      }
    }
  }


  /** Calculates the position of a port point, depending on its side
   *  and placement mode.
   * During calculation the node's geometry represented by a <code>NodeLayout</code>
   * instance is taken into account.
   *
   * @param nl the NodeLayout associated with the Node currently being modeled.
   * @param el the EdgeLayout associated with the Edge to layout.
   * @param side the bounds side being processed.
   * @param index the port index along the side.
   * @param sideDegree the number of port points on that side.
   * @param out whether the current edge is an out-edge or an in-edge.
   *
   * @see #setPlacement(byte)
   * @see #PLACEMENT_CENTERED
   * @see #PLACEMENT_DISTRIBUTED
   */
  private void computePortPoint(NodeLayout nl, EdgeLayout el, byte side,
      int index, int sideDegree, boolean out) {
    double x, y, offset, step;

    double width = nl.getWidth();
    double height = nl.getHeight();

    switch (placement) {
      // Centered mode puts every port at PointD.ORIGIN, the node center in these relative
      // coordinates, whatever the side or index.
      case PLACEMENT_CENTERED:
        if (out) {
          el.setSourcePoint(PointD.ORIGIN);
        } else {
          el.setTargetPoint(PointD.ORIGIN);
        }
        break;

      case PLACEMENT_DISTRIBUTED: {
        switch (side) {

          // Example: width 90, 4 ports, ratio 0.5 give offset 11.25 and step 22.5. The x values
          // are 11.25, 33.75, 56.25 and 78.75 minus 45, which is -33.75 to 33.75.
          case 1: {
            offset = spacingOffset(width, sideDegree);
            step = portStep(width, sideDegree, offset);

            x = offset + (index * step) - (width / 2);
            y = -(height / 2);
            break;
          }

          case 2: {
            offset = spacingOffset(width, sideDegree);
            step = portStep(width, sideDegree, offset);

            x = offset + (index * step) - (width / 2);
            y = (height / 2);
            break;
          }

          // Sides 4 and 8 spread along the height. Side 4 sits at x = width / 2 and side 8 at x =
          // -width / 2.
          case 4: {
            offset = spacingOffset(height, sideDegree);
            step = portStep(height, sideDegree, offset);

            x = width / 2;
            y = offset + (index * step) - (height / 2);
            break;
          }

          case 8: {
            offset = spacingOffset(height, sideDegree);
            step = portStep(height, sideDegree, offset);

            x = -(width / 2);
            y = offset + (index * step) - (height / 2);
            break;
          }

          // any other side: out-edges at the bottom, in-edges on top
          default: {
            offset = spacingOffset(width, sideDegree);
            step = portStep(width, sideDegree, offset);

            x = offset + (index * step) - (width / 2);
            y = out ? (height / 2) : -(height / 2);
            break;
          }
        }

        // assign the calculated point
        // take care of in- and out-edge ports:
        if (out) {
          el.setSourcePoint(new PointD(x, y));
        } else {
          el.setTargetPoint(new PointD(x, y));
        }
        break;
      }

      // Any other placement value leaves the edge layout unchanged.
      default:
        break;
    }
  }


  /** Calculates the distance between the end of a side and the first
   * port point on that side.
   *
   * @param sideLength the length of the side that spacing should be calculated for.
   * @param sideDegree the number of port points along that side.
   *
   * @return the spacing between the border of a node and the first port point of its side.
   *
   * @see #setSpacingRatio(double)
   * @see #getSpacingRatio()
   */
  protected double spacingOffset(double sideLength, int sideDegree) {
    // With one port, or none, the offset is half the side, and portStep returns 0 for these
    // counts, so the port is centered.
    if (sideDegree <= 1) {
      // center single point on the side:
      return (sideLength / 2);
    }

    // calculate distributed spacing between port points and side borders:
    double x = getSpacingRatio();

    // The result equals ratio times the step from portStep, since step = sideLength / (sideDegree
    // - 1 + 2 * ratio). A ratio of 0 puts the outer ports on the corners.
    return (x * (sideLength / (sideDegree - 1 + (2 * x))));
  }

  /** Calculates the distance between two neighboring port points on a side.
   *
   * @param sideLength the length of the side that spacing should be calculated for.
   * @param sideDegree the number of port points along that side.
   * @param offset the distance from the node's corner of that side to the first port on that side.
   *
   * @return the step between the port points of that side.
   *
   * @see #setSpacingRatio(double)
   * @see #getSpacingRatio()
   */
  protected double portStep(double sideLength, int sideDegree, double offset) {
    // Spreads what remains after both end offsets evenly over sideDegree - 1 gaps.
    return (sideDegree <= 1) ? 0.0d : (sideLength - (2 * offset)) / (sideDegree - 1);
  }


  /**
   * Gets the PLACEMENT mode used to place port points.
   * Default is <code>PLACEMENT_CENTERED</code>.
   *
   * @return the PLACEMENT mode for creating port points.
   *
   * @see #setPlacement(byte)
   * @see #PLACEMENT_CENTERED
   * @see #PLACEMENT_DISTRIBUTED
   */
  public byte getPlacement() {
    return placement;
  }

  /**
   * Sets the PLACEMENT mode used to place port points.
   * Default is <code>PLACEMENT_CENTERED</code>.
   *
   * @param placement the PLACEMENT mode to use.
   *
   * @see #getPlacement()
   * @see #PLACEMENT_CENTERED
   * @see #PLACEMENT_DISTRIBUTED
   */
  public void setPlacement(byte placement) {
    this.placement = placement;
  }


  /**
   * Gets the factor used to calculate the space between the nodes' borders and their port points.
   * The default value is 0.5.
   *
   * @return a factor for space between port point and corresponding node's border.
   *
   * @see #setSpacingRatio(double)
   */
  public double getSpacingRatio() {
    return spacingRatio;
  }

  /**
   * Sets the factor used to calculate the space between the nodes' borders and their port points.
   * The default value is 0.5.
   *
   * @param spacingRatio a factor for space between port point and corresponding node's border.
   *
   * @see #getSpacingRatio()
   */
  public void setSpacingRatio(double spacingRatio) {
    this.spacingRatio = spacingRatio;
  }


  /**
   * Gets the CONSTRAINT mode used to restrict port handling.
   * Default is <code>CONSTRAINTS_OFF</code>.
   *
   * @return the CONSTRAINT mode for port handling.
   *
   * @see #setConstraintMode(byte)
   * @see #CONSTRAINTS_OFF
   * @see #CONSTRAINTS_ON
   * @see dalrarel.layout.mapping.PortConstraint
   */
  public byte getConstraintMode() {
    return constraintMode;
  }

  /**
   * Sets the CONSTRAINT mode used to restrict port handling.
   * Default is <code>CONSTRAINTS_OFF</code>.
   *
   * @param mode the CONSTRAINT mode for port handling.
   *
   * @see #getConstraintMode()
   * @see #CONSTRAINTS_OFF
   * @see #CONSTRAINTS_ON
   * @see dalrarel.layout.mapping.PortConstraint
   */
  public void setConstraintMode(byte mode) {
    this.constraintMode = mode;
  }


  List getSourceBoxes() {
    return sourceBoxes;
  }

  /**
   * The list must hold PortBoxes.PortBox objects keyed by edge; layoutEdgePorts reads it only
   * under CONSTRAINTS_ON.
   */
  void setSourceBoxes(List sourceBoxes) {
    this.sourceBoxes = sourceBoxes;
  }


  List getTargetBoxes() {
    return targetBoxes;
  }

  void setTargetBoxes(List targetBoxes) {
    this.targetBoxes = targetBoxes;
  }
}
