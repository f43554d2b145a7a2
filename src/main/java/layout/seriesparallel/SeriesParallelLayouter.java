package layout.seriesparallel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.ConstantProviders;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.algo.AbortGuard;
import dalrarel.graph.algo.ComponentFinder;
import dalrarel.graph.algo.EdgeDirections;
import dalrarel.graph.algo.GraphChecks;
import dalrarel.graph.algo.TreeHelper;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.layout.mapping.LabelKeys;
import dalrarel.layout.mapping.LabelLayout;
import dalrarel.layout.mapping.LabelLayoutCache;
import dalrarel.layout.mapping.LabelLayoutParameters;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.grouping.NodeBoundsCalculator;
import dalrarel.graph.layout.router.group.EdgeGroupLayouter;

/**
 * Layout stage that makes a general graph series-parallel before the core
 * layouter runs. Back edges are reversed, additional edges connect sources
 * and sinks, and edges that would break the series-parallel structure are
 * hidden during the core layout. Afterwards those edges are laid out by a
 * separate layouter that sees them as the selected edge subset.
 */
class SeriesParallelLayouter extends AbstractLayoutStage 
{

	private Object edgeSubsetKey;
	
	private Layouter coreLayouter;
	
	private AbortGuard abortGuard;
	
	/**
	 * Creates the stage with an edge group layouter for the edges that are
	 * not part of the series-parallel structure.
	 */
	public SeriesParallelLayouter() {		
		final EdgeGroupLayouter egl = new EdgeGroupLayouter();
		egl.getOptions().setMode((byte) 3);
		
		this.coreLayouter = egl;
		this.edgeSubsetKey = Layouter.SELECTED_EDGES;
    }
	
	public boolean canLayout(LayoutGraph graph) 
	{		
		return true;
	}

	/**
	 * Selects for each node the incoming edge with the smallest weight.
	 * Nodes without incoming edges contribute a <code>null</code> entry.
	 * @param graph the graph
	 * @param weights Data Provider for edge weights/costs
	 * @return EdgeList with the selected edges
	 */
	private static EdgeList cheapestEdgePerNode(Graph graph,
		DataProvider weights)
	{
		final EdgeList seriesParallelEdges = new EdgeList();
		
		Edge edge;
		Edge minEdge;
		
		for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			minEdge = null;			
			//select edge
			for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
				edge = ec.edge();				
				// The strict comparison keeps the first of equally weighted edges. With the
				// constant weight used by doLayout, that is always the first in-edge.
				if (minEdge == null || weights.getDouble(minEdge) > weights.getDouble(edge))
				{
					minEdge = edge;
				} 
			}
			seriesParallelEdges.add(minEdge);
		}
		return seriesParallelEdges;
	}
	
	/**
	 * Hides, via the given hider, all edges of the graph that are not
	 * contained in <code>edgeSet</code>.
	 * 
	 * @param lg
	 * @param order
	 * @param edgeSet
	 */
	private static void addEdgesNotIn(LayoutGraph lg, ChildOrder order,
			Set edgeSet) 
	{
		for (EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
			final Edge realForm = ec.edge();
			if (!edgeSet.contains(realForm))
				order.include(realForm);
		}					
	}
	
	/**
	 * Checks whether the currently visible graph is series-parallel.
	 * 
	 * @param graph
	 * @return <code>true</code> if the graph is series-parallel
	 */
	private boolean isLayoutFeasible(LayoutGraph graph) 
	{
		// polls the abort guard; the result is not used here
		abortGuard.isAborted();
		return SeriesParallelLayouter2.isSeriesParallel(graph);
	}

	/**
	 * For the given nodes, tries to replace the selected outgoing
	 * series-parallel edge by one of the node's other removable outgoing
	 * edges, as long as the graph stays series-parallel.
	 * 
	 * @param lg layout graph
	 * @param sepEdges nodes to process
	 * @param seriesParallelEdges set of series-parallel edges
	 * @param sortByLot boolean data provider (edge) marking removable edges
	 */
	private void processEdgeGroups(LayoutGraph lg, NodeList sepEdges,
		Set seriesParallelEdges, DataProvider sortByLot) 
	{
	
		//collect info for each single node
		final NodeList branchingNodes = new NodeList();
		final NodeMap nodeToRemovableOutgoingEdges = DataProviderFactory.createNodeMap();
		final NodeMap nodeToSelectedOutgoingEdge = DataProviderFactory.createNodeMap();
		
		for (NodeCursor nc = sepEdges.cursor(); nc.ok(); nc.next()) {						
			final Node node = nc.node();
			final EdgeList validEdgesToMerge = new EdgeList();
			
			for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
				final Edge edg = ec.edge();
				
				if (sortByLot.getBool(edg))
					validEdgesToMerge.add(edg);
				else if (seriesParallelEdges.contains(edg)) {
					//one selected
					branchingNodes.add(node);
					nodeToSelectedOutgoingEdge.set(node, edg);
				}
			}
			nodeToRemovableOutgoingEdges.set(node, validEdgesToMerge);
		}
		
		// Hiding every edge outside the series-parallel set means each test sees only that set
		// plus the edge being tried.
		final ChildOrder helper = new ChildOrder(lg); //unused edges disabled
		addEdgesNotIn(lg, helper, seriesParallelEdges);
		boolean changedTree = true;
		
		// Passes repeat until one makes no change or the abort guard fires.
		while (changedTree && !abortGuard.isAborted()) {
			changedTree = false;
			
			for (NodeCursor nc = branchingNodes.cursor(); nc.ok(); nc.next()) {
				final Node w = nc.node();
				final Edge selectedWwv = (Edge) nodeToSelectedOutgoingEdge.get(w);
				final EdgeList removableOutgoingEdges = (EdgeList) nodeToRemovableOutgoingEdges.get(w);
				
				for (EdgeCursor ec = removableOutgoingEdges.cursor(); ec.ok(); ec
					.next()) {
					final Edge etoAdd = ec.edge();
					// A candidate is tested by showing it and hiding the node's selected edge. The
					// selected edge is shown again before the result is used.
					helper.exclude(etoAdd);
					helper.include(selectedWwv);
					final boolean graphFeasible = isLayoutFeasible(lg);
					helper.exclude(selectedWwv);
					if (graphFeasible) {						
						seriesParallelEdges.add(etoAdd);
						branchingNodes.removeAt(nc);
						// On success the node leaves the branching nodes, its selected edge is
						// deleted from the graph, and its scan ends.
						lg.removeEdge(selectedWwv);
						changedTree = true;
						break;
					} 
					//re-hide edge to allow for other options
					helper.include(etoAdd);
				}
			}
		}
		helper.dispose();
	}

	/**
	 * Tries to replace each of the given edges by an edge from
	 * <code>helperNode</code> to the edge's target, keeping those
	 * replacements that leave the graph series-parallel.
	 * 
	 * @param lg
	 * @param brokenSeriesParallelGroups
	 * @param helperNode
	 * @param seriesParallelEdges
	 */
	private void connectEdgesToNode(
		LayoutGraph lg, 
		EdgeList brokenSeriesParallelGroups,
		Node helperNode, 
		Set seriesParallelEdges) 
	{
		final ChildOrder helper = new ChildOrder(lg); //unused edges disabled
		addEdgesNotIn(lg, helper, seriesParallelEdges);
		boolean changed = true;
		
		while (changed && !abortGuard.isAborted()) {
			changed = false;
			
			for (EdgeCursor ec = brokenSeriesParallelGroups.cursor(); ec.ok(); ec
				.next()) {
				final Edge etoAdd = ec.edge();
				final Node w = etoAdd.source();
				if (w != helperNode) {
					// The original edge is hidden while the edge from the helper node is tested,
					// and it is visible again before the decision. The helper edge is not marked
					// as original, so it is deleted after the layout.
					lg.hide(etoAdd);
					final Edge fakeEdge = lg.createEdge(helperNode, etoAdd.target());
					final boolean graphFeasible = isLayoutFeasible(lg);
					lg.unhide(etoAdd);
					
					if (graphFeasible) {
						seriesParallelEdges.add(fakeEdge);
						brokenSeriesParallelGroups.removeAt(ec);
						lg.removeEdge(etoAdd);
						changed = true;
					} else {
						lg.removeEdge(fakeEdge);
					}
				}
			}
		}
		helper.dispose();
	}

	/**
	 * Adds every marked edge that is not yet series-parallel to the set of
	 * series-parallel edges if the graph stays series-parallel with it.
	 */
	private void markRemovableEdges(LayoutGraph lg,
		Set seriesParallelEdges, DataProvider sortByLot) 
	{
		final EdgeList nonSelectedEdges = new EdgeList();
		for (EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			if (sortByLot.getBool(edge) && !seriesParallelEdges.contains(edge))
				nonSelectedEdges.add(edge);
		}
		final ChildOrder helper =new ChildOrder(lg); //unused edges disabled
		addEdgesNotIn(lg, helper, seriesParallelEdges);
		for (EdgeCursor ec = nonSelectedEdges.cursor(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			// A feasible candidate stays visible, so later candidates are tested together with it.
			// The result therefore depends on edge order.
			helper.exclude(edge);
			final boolean graphFeasible = isLayoutFeasible(lg);
			if (graphFeasible) {
				seriesParallelEdges.add(edge);
			} else
				helper.include(edge);
		}
		helper.dispose();
	}

	public void doLayout(LayoutGraph lg) 
	{
		// When the core layouter accepts the graph as it is, none of the edge reversal, helper
		// edges or hiding below takes place.
		if (canLayoutCore(lg))
		{
			this.doLayoutCore(lg);
			return;
		}
		
		abortGuard = AbortGuard.create(lg);				
		
		// Every candidate swap in the passes below runs a full series-parallel test of the whole
		// graph, so those passes run only for graphs with fewer than 300 edges.
		final boolean SMALL_GRAPH = lg.edgeCount() < 300;

		final DataProvider node2OrigId = 
			lg.getDataProvider(LayoutDataKeys.ORIGINAL_NODE_ID_KEY);

		//nodes without an original id map to themselves
		if (node2OrigId != null)
			lg.addDataProvider(
				LayoutDataKeys.ORIGINAL_NODE_ID_KEY,
				new ObjectDataProvider() {
					public Object get(Object dataHolder) 
					{
						Object origId = node2OrigId.get(dataHolder);
						if (origId == null)
							origId = dataHolder;
						return origId;
					}
				});
		
		//marks the original edges; all other edges are removed at the end
		final EdgeMap removableEdges = DataProviderFactory.createEdgeMap();
		for (EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			removableEdges.setBool(edge, true);					
		}		

		final HashSet edgesAtGroups = new HashSet();
		final ChildOrder groupHider = buildSubgraph(lg, edgesAtGroups);

		final EdgeList fakeReversedEdges = new EdgeList();
		final EdgeMap feedBackEdges = DataProviderFactory.createEdgeMap();
		// Back edges are reversed so that the graph becomes acyclic. They are recorded so that
		// reverseEdges can turn them back after the layout.
		EdgeDirections.markBackEdges(lg, feedBackEdges);

		for (EdgeCursor ec = lg.edges(); ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			if (feedBackEdges.getBool(edge)) {
				reverseEdge(edge, lg);
				fakeReversedEdges.add(edge);
			}
		}
		
		final EdgeMap reversedEdgesMap = DataProviderFactory.createEdgeMap();
		for (EdgeCursor fakedEdges = fakeReversedEdges.cursor(); fakedEdges.ok(); 
			fakedEdges.next()) {
			Edge edge = fakedEdges.edge();
			reversedEdgesMap.setBool(edge, true);
		}

		final DataProvider originalEdgeToLabelLayouts =
				lg.getDataProvider(LabelKeys.LABEL_LAYOUT_KEY);

		final LabelLayoutCache labelLayoutCache = new LabelLayoutCache();
		// Labels of reversed edges get rotated layouts so they keep their placement relative to
		// the original direction. The cache is captured first so the original layouts can be
		// restored after the core layout.
		if (originalEdgeToLabelLayouts != null && !fakeReversedEdges.isEmpty()) 
		{
			//save layout for later restoration
			labelLayoutCache.capture(lg);

			//rotated label layouts for the reversed edges
			final NodeIdIndex reversedEdgeToLabelLayouts = 
					DataProviderFactory.createNodeIdIndex();
			for (EdgeCursor ec = fakeReversedEdges.cursor(); ec.ok(); ec.next()) 
			{
				final Edge reversedEdge = ec.edge();
				final LabelLayout[] ll = (LabelLayout[])
						originalEdgeToLabelLayouts.get(reversedEdge);
				reversedEdgeToLabelLayouts.set(reversedEdge, rotateLabelLayouts(ll));
			}

			lg.addDataProvider(LabelKeys.LABEL_LAYOUT_KEY, new ObjectDataProvider() {
				public Object get(Object dataHolder) {
					return reversedEdgesMap.getBool(dataHolder) ? reversedEdgeToLabelLayouts.get(dataHolder) : originalEdgeToLabelLayouts.get(dataHolder);
				}
			});
		}
		
		//sources are attached to another predecessor of one of their
		//successors if that does not create a cycle; the others stay roots
		final NodeList rootNodes = new NodeList();
		final EdgeList fakedEdges = new EdgeList();
		for (NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
			final Node target = nc.node();
			if (target.inDegree() == 0) {
				boolean connected = false;
				// For a source s with successor a and another predecessor p of a, the edge p->s is
				// tried. It is kept only if the graph stays acyclic. Both loops stop at the first
				// edge that is kept.
				for (NodeCursor sc = target.successors(); sc.ok() && !connected; sc.next()) {
					for (NodeCursor pc = sc.node().predecessors(); pc.ok() && !connected; pc.next()) {
						final Node predecessor = pc.node();
						// Skipping the node itself avoids a self-loop.
						if (predecessor != target) {
							final Edge fakeEdge = lg.createEdge(predecessor, target);
							if (GraphChecks.isCyclic(lg)) {
								lg.removeEdge(fakeEdge);
							} else {
								fakedEdges.add(fakeEdge);
								connected = true;
							}
						}
					}
				}
				if (!connected)
					rootNodes.add(target);
			}
		}

		// A super node is created only when more than one root remains; with a single root that
		// node is used directly. This is why superNode is removed at the end only when there were
		// several roots.
		final Node superNode = rootNodes.size() > 1 ? lg.createNode() : rootNodes.first();
		if (rootNodes.size() > 1) {
			NodeCursor nc3 = rootNodes.cursor();
			while (nc3.ok()) {
				lg.createEdge(superNode, nc3.node());
				nc3.next();
			}
		}
		
		// This yields one in-edge per node, which forms the tree of selected edges. Nodes without
		// in-edges add a null entry.
		final EdgeList seriesParallelEdges = cheapestEdgePerNode(lg, ConstantProviders.constant(new Integer(1)));
		final ChildOrder helper =
				new ChildOrder(lg); //unused edges disabled
		// This is a snapshot of the tree edges. buildChains works on it, while
		// seriesParallelEdgesSet below keeps growing with the edges added later.
		final Set cheapestEdgeSet = new HashSet(seriesParallelEdges);
		for (EdgeCursor edgeCursor = lg.edges(); edgeCursor.ok(); edgeCursor.next()) 
		{
			final Edge edge = edgeCursor.edge();			
			if (!cheapestEdgeSet.contains(edge))
				helper.include(edge);			
		}
		// All non-tree edges are hidden while the leaves are computed, so leaves are taken with
		// respect to the selected tree.
		final NodeList leafNodes = TreeHelper.getLeafNodes(lg, true);
		helper.dispose();

		final Set seriesParallelEdgesSet = new HashSet(seriesParallelEdges);
		final Node bestSourceNode = findBestSourceNode(leafNodes);
		// Without a suitable best node, a fresh sink collects all leaves. Otherwise the leaves
		// point to the best node, and sinkNode stays null unless the small-graph pass below
		// creates one.
		Node sinkNode = bestSourceNode == null ? lg.createNode() : null;
		final EdgeList sinkEdges = connectToNode(bestSourceNode == null ? sinkNode : bestSourceNode,
			leafNodes, lg, seriesParallelEdgesSet);
		if (sinkNode == null && SMALL_GRAPH && !abortGuard.isAborted()) {
			sinkNode = lg.createNode();
			seriesParallelEdgesSet.add(lg.createEdge(bestSourceNode, sinkNode));
			addEdgesNotIn(lg, helper, seriesParallelEdgesSet);
			boolean continueBranching = true;
			// redirect edges to the sink while the graph stays series-parallel
			while (continueBranching && !abortGuard.isAborted()) {
				continueBranching = false;
				for (EdgeCursor ecs = sinkEdges.cursor(); ecs.ok(); ecs.next()) {
					final Edge etoAdd = ecs.edge();
					// The leaf edge is hidden and a direct edge to the sink is tested in its
					// place. On success the leaf edge is deleted and the new one joins the
					// series-parallel set. Otherwise the new edge is deleted.
					helper.include(etoAdd);
					final Edge addedWsl = lg.createEdge(etoAdd.source(), sinkNode);
					final boolean graphFeasible = isLayoutFeasible(lg);
					helper.exclude(etoAdd);
					if (graphFeasible) {
						lg.removeEdge(etoAdd);
						sinkEdges.removeAt(ecs);
						seriesParallelEdgesSet.add(addedWsl);
						continueBranching = true;
					} else {
						lg.removeEdge(addedWsl);
					}
				}
			}
			helper.dispose();
		}

		final List chains = buildChains(lg, cheapestEdgeSet);			
		
		reverseChainEdges(lg, fakeReversedEdges, seriesParallelEdgesSet, chains);
		
		if (SMALL_GRAPH && !abortGuard.isAborted()) {
			processEdgeGroups(lg, leafNodes, seriesParallelEdgesSet, removableEdges);
			connectEdgesToNode(lg, fakedEdges, superNode, seriesParallelEdgesSet);
			markRemovableEdges(lg, seriesParallelEdgesSet, removableEdges);
		}
		
		// Everything outside the final series-parallel set is hidden during the core layout and
		// shown again by dispose after it.
		addEdgesNotIn(lg, helper, seriesParallelEdgesSet);
				
		final DataProvider sourcePortConstraints =
			lg.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
		final DataProvider targetPortConstraints =
				lg.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
		if ((sourcePortConstraints != null || targetPortConstraints != null) &&
		    !fakeReversedEdges.isEmpty()) {
			// The ends of a reversed edge are swapped, so its source side reads the original
			// target constraint and the reverse. A missing provider yields null for that side.
			lg.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY,
					selectByMark(reversedEdgesMap, sourcePortConstraints, targetPortConstraints));
			lg.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY,
					selectByMark(reversedEdgesMap, targetPortConstraints, sourcePortConstraints));		
		}

		final DataProvider sourceEdgeGroupIds = 
			lg.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
		final DataProvider targetEdgeGroupIds = 
			lg.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
		// reverse grouping info for reversed edges
		if ((sourceEdgeGroupIds != null || targetEdgeGroupIds != null) &&
		    !fakeReversedEdges.isEmpty()) {
			lg.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY,
					selectByMark(reversedEdgesMap, sourceEdgeGroupIds, targetEdgeGroupIds));
			lg.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY,
					selectByMark(reversedEdgesMap, targetEdgeGroupIds, sourceEdgeGroupIds));		
		}
		
		this.doLayoutCore(lg);
		helper.dispose();
				
		// Keys that had no provider before are removed, so the swapped providers do not outlive
		// this stage.
		if (!fakeReversedEdges.isEmpty()) {
			// re-install original port constraints
			if (sourcePortConstraints != null) {
				lg.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraints);
			} else {
				lg.removeDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
			}
			if (targetPortConstraints != null) {
				lg.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraints);
			} else {
				lg.removeDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
			}
			// re-install original group info
			if (sourceEdgeGroupIds != null) {
				lg.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY,
						sourceEdgeGroupIds);
			} else {
				lg.removeDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
			}
			if (targetEdgeGroupIds != null) {
				lg.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY,
						targetEdgeGroupIds);
			} else {
				lg.removeDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
			}
			// re-install original label layouts if they were changed 
			if (originalEdgeToLabelLayouts != null && !fakeReversedEdges.isEmpty()) {
				lg.addDataProvider(LabelKeys.LABEL_LAYOUT_KEY, originalEdgeToLabelLayouts);
				labelLayoutCache.restore(lg);
			}
		}

		// Group nodes hidden by buildSubgraph are shown again before the context layout runs.
		disposeQuietly(groupHider);
				
		doLayoutDefault(lg);

		if (node2OrigId != null)
			lg.addDataProvider(LayoutDataKeys.ORIGINAL_NODE_ID_KEY, node2OrigId);

		// Edges are turned back, with their bends, after all layouts have run, so callers see the
		// original directions.
		reverseEdges(lg, fakeReversedEdges);
		
		// remove all edges that were added by this stage
		for (EdgeCursor edgeCursor = lg.edges(); edgeCursor.ok(); edgeCursor.next()) 
		{
			final Edge edge = edgeCursor.edge();			
			if(!removableEdges.getBool(edge))
				lg.removeEdge(edge);			
		} 
		
		if(rootNodes.size() > 1)
			lg.removeNode(superNode);
		if(sinkNode != null)
			lg.removeNode(sinkNode);
		
		// lay out the edges outside the series-parallel structure and the
		// edges at group nodes
		doLayoutWithSelection(lg, 
			new ObjectDataProvider() 
			{
				public boolean getBool(Object dataHolder) {
					// Edges at group nodes were hidden during the core layout, so they are routed
					// here along with the edges outside the series-parallel structure.
					return !seriesParallelEdgesSet.contains(dataHolder) || ((Set) edgesAtGroups).contains(dataHolder);
				}
			});
	}
	
	private static LabelLayout[] rotateLabelLayouts(LabelLayout[] laidOutLabels) 
	{
		final LabelLayout[] rotatedLabels = new LabelLayout[laidOutLabels.length];
		for (int i = 0; i < laidOutLabels.length; i++)
			rotatedLabels[i] = rotateLabelLayout(laidOutLabels[i]);
		return rotatedLabels;
	}

	private static LabelLayout rotateLabelLayout(LabelLayout label) 
	{
		final LabelLayoutParameters origParams = label.parameters();
		final LabelLayoutParameters modParams = new LabelLayoutParameters(origParams);

		// Only one flip is added, and the x flip takes precedence when both are set. The same
		// holds for the swap flips.
		if (origParams.isFlipX())
			modParams.addFlip((byte) 1);
		else if (origParams.isFlipY())
			modParams.addFlip((byte) 2);

		if (origParams.isSwapped()) 
		{
			if (origParams.isSwapFlipX())
				modParams.addSwapFlip((byte) 32);
			else if (origParams.isSwapFlipY())
				modParams.addSwapFlip((byte) 16);
		}

		if (origParams.hasAngle())
			modParams.setAngle(origParams.getAngle() + Math.PI);

		return new LabelLayout(label.getModel(), modParams);
	}
	
	private static DataProvider selectByMark(final DataProvider isMarkedDP, final DataProvider nonMarkedValueDP,
											 final DataProvider markedValueDP) 
	{
		return new ObjectDataProvider() 
		{
			public Object get(final Object dataHolder) {
				if (isMarkedDP.getBool(dataHolder))
					return markedValueDP == null ? null : markedValueDP.get(dataHolder);
				else
					return nonMarkedValueDP == null ? null : nonMarkedValueDP.get(dataHolder);
			}
		};
	}
	
	// ************************** Node Finding **************************
	
	/**
	 * Returns the node with the maximum number of predecessors among the given nodes,
	 * preferring the larger difference of in- and out-degree on ties.
	 * Returns <code>null</code> if that number is less than half of the other nodes.
	 */
	private Node findBestSourceNode(final NodeList remainingNodes) 
	{
		final HashSet remainingNodeSet = new HashSet(remainingNodes);
		
		int maxPreds = 0;
		Node maxPredNode = null;
		for (NodeCursor nc = remainingNodes.cursor(); nc.ok(); nc.next()) 
		{
			final Node v = nc.node();
			int currentPreds = 0;
			for (NodeCursor pc = v.predecessors(); pc.ok(); pc.next()) 
			{
				if (remainingNodeSet.contains(pc.node()))
					++currentPreds;
			}
			
			// The first node becomes the candidate even when it has no predecessors in the list.
			if ((maxPredNode == null) || (currentPreds > maxPreds )) 
			{
				maxPredNode = v;
				maxPreds = currentPreds;
			} 
			else if (currentPreds == maxPreds
				&& v.inDegree() - v.outDegree() > maxPredNode.inDegree() - maxPredNode.outDegree()) 
			{
				maxPredNode = v;
				maxPreds = currentPreds;
			}
		}
		
		// With 9 nodes, the best node needs at least 4 predecessors among them. A single node
		// always qualifies (0 >= 0). An empty list yields null.
		return (maxPreds >= (remainingNodes.size() - 1) * 0.5) ? maxPredNode : null;
	} 
	
	// ************************** Connecting Edges **************************
	
	/**
	 * Connects all nodes in <code>connectivity</code> to 
	 * <code>bestSourceNode</code> and adds the connecting edges to
	 * <code>spParts</code>. Returns the edges that had to be created.
	 */
	private EdgeList connectToNode(
		Node bestSourceNode, 
		NodeList connectivity, 
		LayoutGraph graph, 
		Set spParts) 
	{
		EdgeList addEdges = new EdgeList();
		for (NodeCursor nc = connectivity.cursor(); nc.ok(); nc.next()) 
		{
			final Node otherNode = nc.node();
			if (!otherNode.equals(bestSourceNode))
			{
				// An existing edge is reused, so no parallel edge is created. Only the newly
				// created edges are returned, and only those can later be redirected to the sink.
				Edge edge = otherNode.edgeTo(bestSourceNode);
				if (edge == null) {
					edge = graph.createEdge(otherNode, bestSourceNode);
					addEdges.add(edge);
				}
				spParts.add(edge);
			}
		}
		return addEdges;
	}
	
	// ************************** Chain Building **************************

	private List buildChains(final LayoutGraph graph, final Set edgeSet) 
	{		
		final List chains = new ArrayList();

		final HashSet seen = new HashSet();
		// search for chains by starting at a simple node
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) 
		{
			final Node start = nc.node();
			
			// The add fails for nodes already seen, so each node starts at most one chain. Only
			// simple nodes start chains.
			if (seen.add(start) && isSimpleNode(start, edgeSet)) 
			{
				final Chain chain = new Chain(start);

				// move backwards
				if (countIncoming(start, edgeSet) > 0) 
				{					
					Node node = findIncomingInSet(start, edgeSet).source();
					// The walk passes through nodes with exactly one incoming set edge and at most
					// one outgoing set edge. The first node that does not qualify is still added
					// as the chain's end.
					while (countIncoming(node, edgeSet) > 0 && isSimpleNode(node, edgeSet))
					{
						seen.add(node);
						chain.prependNode(node);
						node = findIncomingInSet(node, edgeSet).source();
					}
					chain.prependNode(node);

					// An end node is marked seen only when it is a source, since a branching end
					// can lie on other chains too.
					if (countIncoming(node, edgeSet) == 0)
						seen.add(node);
				}

				// move forwards
				if (countOutgoing(start, edgeSet) > 0) 
				{				
					Node node = findOutgoingInSet(start, edgeSet).target();
					while (countOutgoing(node, edgeSet) > 0 && isSimpleNode(node, edgeSet))
					{
						seen.add(node);
						chain.appendNode(node);
						node = findOutgoingInSet(node, edgeSet).target();
					}
					chain.appendNode(node);

					if (countOutgoing(node, edgeSet) == 0)
						seen.add(node);					
				}
				
				// add any other edges connecting the chain nodes to chain
				final NodeList nodeList = chain.getNodes();
				final HashSet nodeSet = new HashSet(nodeList);			
				for (NodeCursor ncChain = nodeList.cursor(); ncChain.ok(); ncChain.next()) 
				{
					final Node chainNode = ncChain.node();
					for (EdgeCursor ec = chainNode.edges(); ec.ok(); ec.next()) 
					{
						final Edge edge = ec.edge();
						// Only edges outside the set with both ends on the chain are added,
						// because the set edges already form the chain's path.
						if (!edgeSet.contains(edge)) 
						{
							if (nodeSet.contains(edge.opposite(chainNode)))
								chain.addUniqueEdge(edge);
						}
					}
				}
				chains.add(chain);
			}
		}
		return chains;
	}

	private static boolean isSimpleNode(final Node node, final Set set) 
	{
		// A node is simple when it has at most one incoming and at most one outgoing edge from the
		// set.
		return countIncoming(node, set) < 2 && countOutgoing(node, set) < 2;
	}

	private static int countIncoming(final Node node, final Set set) 
	{
		int count = 0;
		for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) 
		{
			if (set.contains(ec.edge()))
				++count;
		}
		return count;
	}

	private static int countOutgoing(final Node node, final Set set) 
	{
		int count = 0;
		for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) 
		{
			if (set.contains(ec.edge()))
				++count;
		}
		return count;
	}

	private static Edge findIncomingInSet(final Node node, final Set set) 
	{
		for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) 
		{
			final Edge edge = ec.edge();
			if (set.contains(edge))
				return edge;
		}
		return null;
	}

	private static Edge findOutgoingInSet(final Node node, final Set set) 
	{
		for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) 
		{
			final Edge edge = ec.edge();
			if (set.contains(edge))
				return edge;
		}
		return null;
	}
	
	// ************************** Chain Reversal **************************
	
	/**
	 * Reverses the chain edges that point backwards along their chain and
	 * adds them to <code>edges</code>. For each chain, a conflict graph of its
	 * edges is built, and the edges of the nodes returned for it are added
	 * to <code>spParts</code>.
	 */
	private void reverseChainEdges(
			final LayoutGraph graph, 
			final EdgeList edges,
			final Set spParts,
			final List chains) 
	{			
		for (Iterator i = chains.iterator(); i.hasNext();)			
		{
			final Chain chain = (Chain) i.next();

			final Graph cGraph = new Graph();			
			// The array has one slot per chain position. Both ends of every chain edge lie on the
			// chain, so all indices fall within it.
			final EdgeList[] cEdges = 
				new EdgeList[chain.getNodes().size()];
			final Map cNode2Edge = new HashMap();			
			final Map cEdge2Node = new HashMap();
			
			for (EdgeCursor ec = chain.getEdges().cursor(); ec.ok(); ec.next()) 
			{
				final Edge e = ec.edge();				
				final Node node = cGraph.createNode();
				cNode2Edge.put(node, e);
				cEdge2Node.put(e, node);

				// positions of the edge's end nodes in the chain
				int si = chain.indexOfNode(e.source());
				int ti = chain.indexOfNode(e.target());
				// An edge pointing backwards along the chain is reversed and recorded in edges, so
				// it is turned back after the layout. Its positions are swapped to match.
				if (si > ti) 
				{
					//reverse that edge
					reverseEdge(e, graph);
					edges.add(e);

					int h = si;
					si = ti;
					ti = h;
				}
				
				final Set addedEdges = new HashSet();
				// The edge is registered at every position it spans. It conflicts with each
				// earlier edge found there, unless they share the start position or the end
				// position.
				for (int m = si; m <= ti; m++) 
				{				
					final EdgeList edgeSet = cEdges[m];
					if (edgeSet != null) 
					{
						for (EdgeCursor ec2 = edgeSet.cursor(); ec2.ok(); ec2
								.next()) 
						{
							final Edge oe = ec2.edge();
							if (addedEdges.add(oe)) 
							{
								if (chain.indexOfNode(oe.source()) != si &&
									chain.indexOfNode(oe.target()) != ti) 
								{
									cGraph.createEdge(node, (Node) cEdge2Node.get(oe));
								}
							}
						}
					}
					if (edgeSet == null) 
					{
						cEdges[m] = new EdgeList();
					}
					cEdges[m].add(e);
				}
			}
			
			for (NodeCursor nc = ComponentFinder.findComponentNodes(cGraph).cursor(); nc.ok(); nc
					.next()) 
			{		
				spParts.add((Edge) cNode2Edge.get(nc.node()));
			}
		}
	}
	
	private static void reverseEdges(final LayoutGraph graph, final EdgeList edges) 
	{
		if (edges != null && !edges.isEmpty()) 
		{
			for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) 
			{
				reverseEdge(ec.edge(), graph);
			}
		}
	}
	
	private static void reverseEdge(final Edge edge, final LayoutGraph graph) 
	{
		// Bends are reversed together with the edge so that the bend order still runs from source
		// to target.
		EdgeShifter.reverseBends(graph.getEdgeLayout(edge));
		graph.reverseEdge(edge);
	}

	// ************ align with groups functions
	
	/**
	 * Hides all group nodes of the graph and collects their edges in
	 * <code>clusterNodeEdgeSet</code>. Returns the hider, or <code>null</code>
	 * if {@link GroupHierarchy#hasGroups} does not hold for the graph.
	 */
	private static ChildOrder buildSubgraph(
		final LayoutGraph graph,
		final Set clusterNodeEdgeSet) 
	{	
		if(GroupHierarchy.hasGroups(graph))
		{
			final ChildOrder hideEdges = new ChildOrder(graph);
			final GroupHierarchy gh = new GroupHierarchy(graph);
			for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
			{
				final Node g = nc.node();
				if (gh.isGroup(g)) 
				{
					for (final EdgeCursor ec = g.edges(); ec.ok(); ec.next()) 
					{
						clusterNodeEdgeSet.add(ec.edge());
					}
					hideEdges.addNode(g);
				}
			}
			gh.close();
			return hideEdges;
		}
		return null;
	}
	
	private static void disposeQuietly(ChildOrder reactivationOrderMechanism) 
	{
		if (reactivationOrderMechanism != null) 
		{
			reactivationOrderMechanism.dispose();
		}
	}
	
	// **** Subclass hooks
	
	/**
	 * Runs a context layouter on the graph after the core layout.
	 */
	protected void doLayoutDefault(LayoutGraph plainCore) 
	{
		final ContextLayouter cl = 
			new ContextLayouter(ContextLayouter.DEFAULT_MODE);
		cl.setEnabled(false);
		cl.setBoundsCalculator(new NodeBoundsCalculator());
		cl.doLayout(plainCore);
	}

	/**
	 * Runs the coreLayouter with <code>edgeSelection</code> registered under
	 * edgeSubsetKey. If the coreLayouter is an {@link EdgeGroupLayouter},
	 * its routing mode and subset key are set first. A previously registered
	 * provider for the key is restored afterwards.
	 * @param plainCore
	 * @param edgeSelection
	 */
	protected void doLayoutWithSelection(
		final LayoutGraph plainCore, 
		final DataProvider edgeSelection) 
	{
		DataProvider oldSelection = null;
		// A provider that was already registered under the key is saved here and put back after
		// the layout; if none was registered, the key is removed.
		if (edgeSubsetKey != null) 
		{
			oldSelection = plainCore.getDataProvider(edgeSubsetKey);
			plainCore.addDataProvider(edgeSubsetKey, edgeSelection);
		}
		if (coreLayouter instanceof EdgeGroupLayouter) 
		{
			EdgeGroupLayouter egl = (EdgeGroupLayouter) coreLayouter;
			egl.setRoutingMode((byte) 2);
			egl.setSubsetKey(edgeSubsetKey);
		}
		coreLayouter.doLayout(plainCore);
		plainCore.removeDataProvider(edgeSubsetKey);
		if(oldSelection != null)
		{
			plainCore.addDataProvider(edgeSubsetKey, oldSelection);
		}
	}

	public Layouter getEdgeLayouter() 
	{
		return coreLayouter;
	}

	public void setEdgeLayouter(Layouter layouter) 
	{
		coreLayouter = layouter;
	}

	public Object getEdgeSubsetKey() 
	{
		return edgeSubsetKey;
	}

	public void setEdgeSubsetKey(Object key) 
	{
		edgeSubsetKey = key;
	}

	/**
	 * Path of nodes whose connecting series-parallel edges form a simple
	 * chain, together with the other edges between those nodes.
	 */
	private static class Chain 
	{
		private final NodeList nodes = new NodeList();
		private final EdgeList edges = new EdgeList();
		private final Set edgeSet = new HashSet();

		public Chain(Node node) 
		{
			nodes.add(node);
		}

		public void prependNode(Node node) 
		{
			nodes.addFirst(node);
		}

		public void appendNode(Node node) 
		{
			nodes.addLast(node);
		}

		public NodeList getNodes() 
		{
			return nodes;
		}

		public EdgeList getEdges() 
		{
			return edges;
		}

		/**
		 * The set keeps the list free of duplicates while the list keeps insertion order.
		 */
		public void addUniqueEdge(Edge edge) 
		{
			if (edgeSet.add(edge))
				edges.add(edge);
		}

		public int indexOfNode(Node node) 
		{
			return nodes.indexOf(node);
		}
	}
}
