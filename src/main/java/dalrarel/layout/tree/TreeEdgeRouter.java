/*
 * Builds the outline of a node's subtree from the shape already stored for that node, adding ports
 * chosen from the port constraint of the node's incoming edge. routeEdge wraps the shape in a box,
 * lets a port builder add ports for that edge's port side, closes one side picked by the centering
 * value and returns the finished shape; the other two strategy methods do no work.
 */
package dalrarel.layout.tree;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.PortConstraint;

public class TreeEdgeRouter implements PlacementStrategy {
	@Override
	public LayoutStep createEdgeContext(final GenericTreeLayouter placer, final LayoutGraph graph, final Node node) {
		// No per-node edge context is made, so callers always get null here.
		return null;
	}

	@Override
	public void cleanupNode(final Node node, final NodeIdIndex index) {
	}

	@Override
	public GenericTreeLayouter.SubtreeShape routeEdge(final DataProvider subtreeShapeMap, final DataProvider leaderMap, final LayoutGraph g, final Node n, final byte centering) {
		// The box works on the shape stored for n, and box.toShape() returns the result.
		final GenericTreeLayouter.SubtreeShape shape = (GenericTreeLayouter.SubtreeShape) subtreeShapeMap.get(n);
		final SubtreeBox box = new SubtreeBox(PlacerBase.PortSide.NONE, shape);
		final PortPlacement.PortBuilder pb = new PortPlacement.PortBuilder(box, box);
		box.update();
		final Edge e = n.inEdge();
		PortConstraint pc;
		// A node without an incoming edge, such as the root, and an edge without a constraint both
		// get the default constraint, so pc is never null below.
		if (e == null) {
			pc = PortConstraint.create((byte) 0);
		} else {
			pc = PortConstraint.forEdge(g, e);
			if (pc == null) {
				pc = PortConstraint.create((byte) 0);
			}
		}
		// the port side of the incoming edge decides which sides get ports
		// before the box is closed on the side chosen by the centering mode
		switch (centering) {
			case 0:
				switch (pc.getSide()) {
					case 2:
						pb.addSouth(0, true);
						pb.addEast(0, true);
						break;
					case 4:
						pb.addEast(0, true);
						break;
					case 8:
						pb.addWest(0, true);
						break;
					default:
						break;
				}
				pb.closeEast(1);
				box.update();
				box.finish();
				return box.toShape();
			case 1:
				switch (pc.getSide()) {
					case 1:
						pb.addNorth(0, true);
						break;
					case 2:
						pb.addSouth(0, true);
						break;
					case 8:
						pb.addWest(0, true);
						pb.addNorth(0, true);
						break;
					default:
						break;
				}
				pb.closeNorth(1);
				box.update();
				box.finish();
				return box.toShape();
			case 2:
				switch (pc.getSide()) {
					case 1:
						pb.addNorth(0, true);
						pb.addWest(1, true);
						break;
					case 4:
						pb.addEast(0, true);
						break;
					case 8:
						pb.addWest(0, true);
						break;
					default:
						break;
				}
				pb.closeSouth(1);
				box.update();
				box.finish();
				return box.toShape();
			case 3:
				switch (pc.getSide()) {
					case 1:
						pb.addNorth(0, true);
						break;
					case 2:
						pb.addSouth(0, true);
						break;
					case 4:
						pb.addEast(0, true);
						pb.addNorth(0, true);
						break;
					default:
						break;
				}
				pb.closeWest(1);
				box.update();
				box.finish();
				return box.toShape();
			// A centering value outside 0 to 3 adds no ports and closes no side.
			default:
				box.update();
				box.finish();
				return box.toShape();
		}
	}
}
