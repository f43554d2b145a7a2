/*
 * Builds a condensed graph over an input graph: each of its nodes stands for a group of input
 * nodes, and each of its edges carries the list of input edges that run between two groups.
 * applyMode picks the grouping: by biconnected blocks, by values from a data provider, or by
 * NodeRelations.assignGroups. It then records each input node's group node and builds the
 * partition helper. It also collects per-group endpoint and inner-edge lists, and directs the
 * condensed graph as a tree from the largest group. computeChildOrder later positions each node's
 * children along longest paths and stores the result in edgeOrder, which sortEdgesByOrder applies.
 * Edges that reset adds to the input graph are kept in removedEdges until dispose deletes them.
 */
package dalrarel.circular;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeList;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.PartitionHelper;
import dalrarel.graph.algo.ComponentFinder;
import dalrarel.graph.algo.Components;
import dalrarel.graph.algo.NodeRelations;
import dalrarel.graph.algo.PathUtils;
import dalrarel.graph.algo.TreeHelper;
import dalrarel.graph.algo.WeightedPaths;
import dalrarel.layout.mapping.GraphBase;

class CircularGrouper extends GraphBase {
	/**
	 * The grouping mode last given to applyMode; reset reads it to decide whether to add
	 * connecting edges to the input graph.
	 */
	byte mode;
	byte style;
	final static byte MODE_NONE = 0;
	final static byte MODE_COMPONENTS = 1;
	final static byte MODE_DATA = 2;
	
	private Graph graph;
	
	/**
	 * Maps each group node of this graph to the list of input nodes it stands for.
	 */
	private NodeMap nodeGroups;
	
	/**
	 * representatives maps each input node to its group node; representativeGroups maps each group
	 * node to those members that are an endpoint of some bundled edge; visited marks input nodes
	 * already put into such a list.
	 */
	private NodeMap representatives, representativeGroups, visited;
	/**
	 * Maps each edge of this graph to the input edges it bundles.
	 */
	private EdgeMap edgeSubedges;
	
	/**
	 * Used as a set of input-graph edges created by reset (values are always Boolean.TRUE);
	 * removeMarkedEdges deletes them.
	 */
	private Map removedEdges;
	
	private Node root;
	
	/**
	 * Edges of this graph left out of the spanning tree; they stay hidden through childOrder
	 * except while computeChildOrder runs.
	 */
	private EdgeList extraEdges;
	private ChildOrder childOrder;
	/**
	 * Child position of each out-edge's target, filled by computeChildOrder and read by
	 * sortEdgesByOrder.
	 */
	private EdgeMap edgeOrder;
	
	/**
	 * Per group node, the input edges whose source and target both lie in that group.
	 */
	private NodeMap nodeEdgeLists;
	
	/**
	 * Key under which MODE_DATA asks the input graph for the per-node group values.
	 */
	final static Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";
		
	private PartitionHelper partitioner;
	
	/**
	 * Only nodeGroups and edgeSubedges are created here; the other maps come from applyMode, so
	 * applyMode must run before most other methods.
	 */
	public CircularGrouper(Graph graph) {
		this.graph = graph;
		nodeGroups = createNodeMap();
		edgeSubedges = createEdgeMap();
	}

	NodeList getNodeGroup(Node v) {
		return (NodeList) nodeGroups.get(v);
	}

	void setNodeGroup(Node v, NodeList nodes) {
		nodeGroups.set(v, nodes);
	}
	
	NodeList getRepresentativeGroup(Node v) {
		return (NodeList) representativeGroups.get(v);
	}
	
	/**
	 * Gives every member of the k-th group the id k, starting at 1 so that 0 means not yet seen,
	 * and keeps each out-edge of a member whose target carries the same id. Ids grow with each
	 * group, so members of earlier groups never match. Example: group {a,b} gets id 2, a->b is
	 * kept, and a->c with c in group 3 is dropped.
	 */
	public void computeNodeEdgeLists() {
		if (nodeEdgeLists == null) {
			nodeEdgeLists = createNodeMap(); 
		}
		int[] id = new int[graph.nodeCount()+1];
		int count = 1;
		for (NodeCursor nc = nodes(); nc.ok(); nc.next(), count++) {
			NodeList group = getNodeGroup(nc.node());
			for (NodeCursor nc2 = group.nodes(); nc2.ok(); nc2.next()) {
				id[nc2.node().index()] = count;
			}
			EdgeList list = new EdgeList();
			
			for (NodeCursor nc2 = group.nodes(); nc2.ok(); nc2.next()) {
				Node v = nc2.node();
				int node_id = id[v.index()];
				for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
					Edge e = ec.edge();
					Node other = e.target();
					int other_id = id[other.index()];
					if (other_id == node_id) {
						list.append(e);
					}
				}
			}
			nodeEdgeLists.set(nc.node(), list);
		}

	}
		
	
	/**
	 * Fills each group node's list with those members that are an endpoint of at least one bundled
	 * input edge, each only once thanks to visited; members touching only inner edges stay out.
	 */
	void initRepresentatives() {
		representativeGroups = createNodeMap();
		visited = graph.createNodeMap();
		for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			representativeGroups.set(v, new NodeList());
		}
		
		for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			EdgeCursor list = getEdgeSubedges(e).edges();
			for (; list.ok(); list.next()) {
				Edge third = list.edge();
				Node from = third.source();
				Node to = third.target();
								
				
				if (!visited.getBool(from)) {
					getRepresentativeGroup((Node) representatives.get(from)).add(from);
					visited.setBool(from, true);
				}
				
				if (!visited.getBool(to)) {
					getRepresentativeGroup((Node) representatives.get(to)).add(to);
					visited.setBool(to, true);
				}
					
			}
		}
	}
	
	EdgeList getNodeEdges(Node v) {
		return (EdgeList) nodeEdgeLists.get(v);
	}
	
	EdgeList getEdgeSubedges(Edge e) {
		return (EdgeList) edgeSubedges.get(e);
	}
	
	void setEdgeSubedges(Edge e, EdgeList subedges) {
		edgeSubedges.set(e, subedges);
	}
	
	/**
	 * Order matters: grouping fills representatives and nodeGroups, which PartitionHelper and
	 * initRepresentatives read; reset needs the partitioner; selectRoot needs the finished grouped
	 * graph. MODE_NONE groups through a temporary map that is disposed right after use, and an
	 * unknown mode creates no groups at all.
	 */
	public void applyMode(byte mode) {
		this.mode = mode;
		representatives = graph.createNodeMap();
		switch (mode) {
			case MODE_COMPONENTS:
				groupByComponents();
				break;
			case MODE_DATA:
				groupByData(graph.getDataProvider(CUSTOM_GROUPS_KEY));
				break;
			case MODE_NONE:
				NodeMap map = graph.createNodeMap();
				NodeRelations.assignGroups(graph, map);
				groupByData(map);
				graph.disposeNodeMap(map);
				break;
			default:
				break;
		}
		partitioner = new PartitionHelper(graph, representatives);
		initRepresentatives();
		reset();
		computeNodeEdgeLists();
		selectRoot();
	}
	
	/**
	 * Computes a grouping of the nodes based on the given <code>DataProvider</code>
	 * and collects the edges that are not part of a spanning tree.
	 */
	protected void groupByData(DataProvider dp) {
		groupNodesByData(dp);
		computeExtraEdges();	
	}
	
	/**
	 * Computes a grouping of the nodes based on the given <code>DataProvider</code>.
	 */
	void groupNodesByData(DataProvider dp) {
		// Input nodes sharing a non-null value from dp share one group node; a node whose value is
		// null gets a group of its own. Example: a and b map to the same value and c to null,
		// giving the groups {a,b} and {c}.
		HashMap dataId2groupId = new HashMap();
		Node gv;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			Object id = dp.get(v);
			if (id != null) {
				if (!dataId2groupId.containsKey(id)) {
					gv = createNode();
					dataId2groupId.put(id, gv);
					NodeList list = new NodeList();
					nodeGroups.set(gv, list);
					list.add(v);
					representatives.set(v, gv);
				} else {
					Object gvid = dataId2groupId.get(id);
					NodeList list = (NodeList) nodeGroups.get(gvid);		
					list.add(v);
					representatives.set(v, gvid);
				}
			} else {
				gv = createNode();
				NodeList list = new NodeList();
				nodeGroups.set(gv, list);
				list.add(v);
				representatives.set(v, gv);
			}
		}
		
		// Each input edge between two different groups is bundled into the edge found by
		// src.getEdgeTo(tgt), created on first use; edges inside one group are skipped here and
		// picked up by computeNodeEdgeLists. In the example above, a->c and b->c become two
		// subedges of a single edge.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Node src, tgt;
			src = (Node) representatives.get(e.source());
			tgt = (Node) representatives.get(e.target());
			if (src != tgt) {
				Edge third = src.getEdgeTo(tgt);
				if (third == null) {
					third = createEdge(src, tgt);
					EdgeList list = new EdgeList();
					list.add(e);
					setEdgeSubedges(third, list);
				} else {
					getEdgeSubedges(third).add(e);
				}
			}											
		}
	}
	
	protected void computeExtraEdges() {
		EdgeMap ewmap = createEdgeMap();
		EdgeList paths;
		for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			paths = getEdgeSubedges(e);
			int n = paths.size();
			// An edge bundling n input edges weighs 1/n², so 1 for one subedge, 0.25 for two and
			// 1/9 for three; the spanning tree is computed over these weights.
			ewmap.setDouble(e, 1d/(n*n)); 
		}
		EdgeList shortcuts = WeightedPaths.spanningTree(this, ewmap);
		boolean[] array = new boolean[E()];
		extraEdges = new EdgeList();
		//mark those edges for preservation
		for (EdgeCursor ec = shortcuts.edges(); ec.ok(); ec.next()) {
			array[ec.edge().index()]=true;
		}
		
		//collect removed edges
		for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// Edges not returned by spanningTree become extraEdges and are hidden, so that until
			// unhideAll only the spanning-tree edges remain in this graph for selectRoot.
			if (!array[e.index()]){
				extraEdges.add(e);
			}
		}
		childOrder = new ChildOrder(this);
		childOrder.hide(extraEdges);
		disposeEdgeMap(ewmap);		
	}
	
	/* erzeugt als groups NodeLists (ohne NodePairLists)!! */
	void groupByComponents() {
		// Nodes flagged in component_id each get a singleton group. A block of more than one edge,
		// or a single edge with an unflagged end, gets one group of its unflagged endpoints, and
		// is_source stops a node from joining a second block's group. A single-edge block between
		// two flagged nodes becomes a direct edge between their singleton groups instead.
		NodeMap component_id = graph.createNodeMap();
		// Block number per input edge, backed by an int array indexed by edge index.
		EdgeMap conn_id = DataProviderFactory.createIndexEdgeMap(new int[graph.E()]);
		int conn_count = Components.biconnectedComponents(graph, conn_id, component_id);
		EdgeList[] cl = Components.toEdgeListArray(graph, conn_id, conn_count);
		
		// Keys are flagged input nodes and block edge lists alike; both map to the group node
		// created for them.
		HashMap component2repr = new HashMap();
		Node repr2,repr;
			
		boolean[] is_source = new boolean[graph.nodeCount()];
		Node gv;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			gv = nc.node();
			if (component_id.getBool(gv)) {
				// node belongs to a component
				repr = createNode();					
				NodeList nl = new NodeList();
				nl.add(gv);
				nodeGroups.set(repr, nl);
				component2repr.put(gv, repr);
				representatives.set(gv, repr);
			}
		}
		
		for (int i=0; i< cl.length; i++) {
			EdgeList component = cl[i];
			if (component.size() == 1) {
				// either bridge or tree edge
				Edge te = component.firstEdge();
				if (component_id.getBool(te.source()) && component_id.getBool(te.target())) {
					// arc from one component to another
					Node src = (Node) component2repr.get(te.source());
					Node tgt = (Node) component2repr.get(te.target());
					
					 Edge edge = createEdge(src, tgt);
					 EdgeList second = new EdgeList();
					 second.add(te);
					 setEdgeSubedges(edge, second);
				} else {
					// a single edge starting from a component							
					repr = createNode();
					NodeList nl = new NodeList();
					// process: get only non-component nodes
					for (EdgeCursor ec = component.edges(); ec.ok(); ec.next()) {
						te = ec.edge();
						gv = te.source();
						if (!is_source[gv.index()] && !component_id.getBool(gv)) {
							nl.add(gv);
							is_source[gv.index()]=true;
							representatives.set(gv, repr);
						}
						gv = te.target();
						if (!is_source[gv.index()] && !component_id.getBool(gv)) {
							nl.add(gv);
							is_source[gv.index()]=true;
							representatives.set(gv, repr);
						}
					}
					nodeGroups.set(repr, nl);
					component2repr.put(component, repr);
				}
			} else {
				// more than one edge
				repr = createNode();
				NodeList nl = new NodeList();
				// process: only add non-component nodes
				for (EdgeCursor ec = component.edges(); ec.ok(); ec.next()) {
					gv = ec.edge().source();
					if (!is_source[gv.index()] && !component_id.getBool(gv)) {
						nl.add(gv);
						is_source[gv.index()]=true;
						representatives.set(gv, repr);
					}
					gv = ec.edge().target();
					if (!is_source[gv.index()] && !component_id.getBool(gv)) {
						nl.add(gv);
						is_source[gv.index()]=true;
						representatives.set(gv, repr);
					}
				}
				nodeGroups.set(repr, nl);
				component2repr.put(component, repr);
			}
		}
		
		EdgeList third, fourth;
		EdgeCursor nc;
		EdgeList[] blocks = new EdgeList[ (graph.edgeCount()) ];
		Node[] end = new Node[2];
		// Links each block group to the singleton group of every flagged endpoint, once per pair.
		// The new edge bundles those edges of the flagged node that lie in this block and lead to
		// an unflagged node. blocks maps edge index to block list; the check only compares edges
		// of the current block, whose entries are filled just before.
		for (int i=0; i< cl.length; i++) {
			third = cl[i];
			repr = (Node) component2repr.get(third);
			if (repr == null) {
				// no component, hence no nodes ..
				continue;
			}
			for (EdgeCursor ec = third.edges(); ec.ok(); ec.next()) {
				blocks[ec.edge().index()] = third;
			}
			
			for (EdgeCursor ec = third.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				end[0] = e.source();
				end[1] = e.target();
				for (int j=0; j< 2; j++) {
					gv = end[j];
					repr2 = (Node) component2repr.get(gv);
					
					
					if (component_id.getBool(gv)) {
										
						// the end of the edge is a node								
						if (repr.getEdgeTo(repr2) == null) {
						// add a new edge from repr to repr2
							fourth = new EdgeList();
							for (nc = gv.edges(); nc.ok(); nc.next()) {
								e = nc.edge();
								if (!component_id.getBool(e.opposite(gv)) && blocks[ e.index() ] == third) {
									fourth.add(e);
								}
							}
							
							Edge edge = createEdge(repr, repr2);							
							setEdgeSubedges(edge, fourth);
						
						}
					}					
				}
			}
		}
		
		graph.disposeNodeMap(component_id);
	}
	
	void removeMarkedEdges() {
		EdgeCursor ec;
		for (ec = graph.edges(); ec.ok(); ec.next()) {
			if (removedEdges.containsKey(ec.edge())) {
				graph.removeEdge(ec.edge());
			}
		}
	}
	
	/**
	 * In MODE_COMPONENTS, for each edge bundling more than one input edge, takes the first member
	 * of the target group as the shared node. It then joins the far ends of consecutive subedges
	 * with input edges, so subedges t-x, t-y and t-z yield x-y and y-z. Finally it shows the
	 * partition given by representatives.
	 */
	void reset() {
		removedEdges = removedEdges == null ? new HashMap() : removedEdges;
		if (mode == MODE_COMPONENTS) {
			EdgeList subedges;
			for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				if ((subedges = getEdgeSubedges(e)).size()>1) {
					EdgeCursor ec2 = subedges.edges();
					Node tthird, gv, gv2;
					tthird = getNodeGroup(e.target()).firstNode();
					gv = ec2.edge().opposite(tthird);
					ec2.next();
					for (; ec2.ok(); ec2.next()) {
						gv2 = ec2.edge().opposite(tthird);
						Edge third = gv.getEdgeTo(gv2);
						if (third == null) {
							// Edges added to the input graph are recorded, across calls, so that dispose
							// removes them again. Edges that already exist are reused and left alone.
							third = graph.createEdge(gv, gv2);
							removedEdges.put(third, Boolean.TRUE);
						}
						gv = gv2;
					}				
				}
			}
		}
		partitioner.showPartition(representatives);
	}
	
	/**
	 * Prints the input graph's nodes and edges through Logger.
	 */
	void logGraph() {
		Logger.println((Object) new StringBuffer("   Nodes ").append(new NodeList(graph.nodes())).toString());
		Logger.println((Object) new StringBuffer("   Edges ").append(new EdgeList(graph.edges())).toString());			
	}
	
	/**
	 * Returns the list with the most edges, the first one on ties because of the strict
	 * comparison, and null for an empty array.
	 */
	EdgeList findLargestList(NodeMap f, EdgeList[] lists) {
		int maxId = -1;
		EdgeList ml = null;
		EdgeList current;
		for (int i=0; i< lists.length; i++) {
			current = lists[i];
			if (current.size() > maxId) {
				ml = current;
				maxId = current.size();
			}
		}
		return ml;
	}
	
	/**
	 * Prints each group node with its members and each edge with its subedges, tracing whatever
	 * part of this graph is currently shown.
	 */
	void logSubnodes() {
		for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			Logger.print(new StringBuffer("node ").append(v).append(", subnodes-> [").toString());
			for (NodeCursor nc2 = getNodeGroup(v).nodes(); nc2.ok(); nc2.next()) {
				Logger.print(new StringBuffer(" ").append(nc2.node()).toString());
			}
			Logger.println((Object) "]");
		}
		for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Logger.print(new StringBuffer("edge ").append(e).append(", subedges-> [").toString());
			for (EdgeCursor ec2 = getEdgeSubedges(e).edges(); ec2.ok(); ec2.next()) {
				Logger.print(new StringBuffer(" ").append(ec2.edge()).toString());
			}
			Logger.println((Object) "]");
		}
	}
	
	/**
	 * Deletes the edges reset added and releases the input-graph maps made by applyMode and
	 * initRepresentatives.
	 */
	void dispose() {
		removeMarkedEdges();
		graph.disposeNodeMap(representatives);
		graph.disposeNodeMap(visited);
	}
	
	/**
	 * Chooses the node with the largest group as root.
	 */
	protected void findRoot() {
		Node _root = null;
		int max = -1;
		// Ties go to the first node visited; root stays null if this graph has no nodes.
		for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();		
			if (getNodeGroup(v).size() > max) {
				max = getNodeGroup(v).size();
				_root = v;
			}			
		}
		root = _root;
	}
	
	public Node getRoot() {
		return root;
	}
	
	/**
	 * Directs this graph as a tree away from the root chosen by findRoot.
	 */
	void selectRoot() {
		findRoot();
		TreeHelper.directTree(this, root);
	}
	
	/**
	 * Must run after computeChildOrder has filled edgeOrder; the comparator orders edges by
	 * ascending stored position.
	 */
	void sortEdgesByOrder() {
		sortEdges(
			null, 
			new Comparator() {
				public int compare(Object a, Object b) {
					a = (Edge) a;
					b = (Edge) b;
					int 
						o1 = edgeOrder.getInt((Edge) a), 
						o2 = edgeOrder.getInt((Edge) b);
					
					if (o1 > o2) {
						return 1;
					} else if (o1<o2){
						return -1;
					} else {
						return 0;
					}
				}
			}
		);
	}
	
	/**
	 * Records each non-root node's single predecessor as its parent, then visits nodes layer by
	 * layer from the root. For each node it shows the partition keyed by that node in the parents
	 * map and lets reorderChildren number what is visible. Afterwards it restores everything,
	 * hides the extra edges again and gives each out-edge its target's position.
	 */
	private void computeChildOrder() {
		if (!TreeHelper.isRootedTree(this))
			throw new IllegalArgumentException("Graph must be rooted tree!");
		NodeMap parents = createNodeMap();
		NodeMap m = createNodeMap();
		for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			if (v!= root) {
				parents.set(v, v.predecessors().node());
			}
		}
		NodeList queue = new NodeList();
		queue.add(root);
		NodeList[] ends = ComponentFinder.bfsLayers(this, queue, m);
		new NodeList(nodes());
		Edge ec;
			
		Logger.println((Object) "Now calculating child order:");
		// Extra edges are unhidden so that non-tree edges among the shown nodes count in
		// assignPositions' longest path and neighbour weights.
		childOrder.unhideAll();
		PartitionHelper ph = new PartitionHelper(this, parents);
		edgeOrder = createEdgeMap();
		NodeMap pos = createNodeMap();
		NodeCursor cursor;
					
		Node current;
		for (int i=0; i< ends.length; i++) {
			for (cursor = ends[i].nodes(); cursor.ok(); cursor.next()) {
				current = cursor.node();
				ph.showPartition(current);
				Logger.println((Object) new StringBuffer().append("   Visiting node ").append(current).toString());
				Logger.println((Object) "   Current partition ");
				logSubnodes();
				Logger.println((Object) "-----------------------------------");
				reorderChildren(pos);
			}
		}
		
		
		ph.restoreAll();
		childOrder.hide(extraEdges);
					
		for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			// pos holds one number per node, so each edge to a child receives that child's
			// position.
			for (ec = v.firstOutEdge(); ec != null; ec = ec.nextOutEdge()) {
				edgeOrder.setInt(ec, pos.getInt(ec.target()));
			}
		}
		
		disposeNodeMap(pos);
	}
	
	/* Shows each connected component in turn and stores the positions of its
	 * nodes in the given map, continuing the numbering from one component to the next.
	 */
	private void reorderChildren(NodeMap pos) {
		// Numbers each connected component of the visible graph in turn; start advances by the
		// component's node count, so components of 3 and 2 nodes get positions 0 to 2 and 3 to 4.
		NodeMap m = createNodeMap();
		int components = Components.connectedComponents(this, m);
		Logger.println((Object) "    - Reordering children");
		PartitionHelper ph = new PartitionHelper(this, m);
		int start = 0;
		for (int i=0; i< components; i++) {
			ph.showPartition(new Integer(i));
			Logger.println((Object) new StringBuffer().append("    - Current Component ").append(i).toString());
			logSubnodes();
			Logger.println((Object) "---------------------------");
			assignPositions(pos, start);
			start += N();	
		}
		ph.restoreAll();
		logSubnodes();
		disposeNodeMap(m);
	}
	
	private void assignPositions(NodeMap pos, int startPos) {
		// Nodes of the longest path take positions 0 to k-1. Each other node, in node order, goes
		// to the free slot before (imin) or after (imax) the placed nodes, whichever its already
		// placed neighbours lie closer to.
		NodeList longest = PathUtils.toNodePath(
				PathUtils.longestPath(this));
		Logger.println(3, new StringBuffer().append("      - Found path ").append(longest).toString());
		new NodeList();
		NodeCursor cursor;
		Node current;
		boolean[] che = new boolean[this.N()];
		int[] position = new int[N()];
		
		
		
		
		//first set the positions of children already on the path
		int imin = 0, imax;
		for (cursor = longest.nodes(); cursor.ok(); cursor.next(),imin++) {
			current = cursor.node();
			che[current.index()] = true;
			position[current.index()] = imin;
		}
		
		Node other;
		
		int weightl,weightr;
		imin = -1;
		imax = longest.size();
		
		
		
		
		for (cursor = nodes(); cursor.ok(); cursor.next()) {
			current = cursor.node();
			if (!che[current.index()]) {
				Logger.println(4, new StringBuffer().append("      - Augmenting node ").append(current).toString());
				weightl = weightr = 0;
				NodeCursor cursor2;
				for (cursor2 = current.neighbors(); cursor2.ok(); cursor2.next()) {
					other = cursor2.node();
					if (che[other.index()]) {
						
						// weightl sums the distances of placed neighbours from the front slot, and
						// weightr sums them from the back slot. Example: on a path of 3 nodes, a
						// node x adjacent only to position 0 gets weightl = 0-(-1) = 1 and weightr
						// = 3-0 = 3, so x takes -1 and imin becomes -2.
						weightl += position[other.index()] - imin;
						weightr += imax - position[other.index()];
					}
				}
				
				Logger.println((Object) new StringBuffer().append("       + Weight for front is ").append(weightl).toString());
				Logger.println((Object) new StringBuffer().append("       + Weight for back is ").append(weightr).toString());
				
				// Ties go to the back, including a node with no placed neighbours, whose weights
				// are 0 and 0.
				if (weightl < weightr) {
					position[current.index()] = imin;
					--imin;
				} else {
					position[current.index()] = imax;
					++imax;
				}
				
				Logger.println((Object) new StringBuffer().append("       + Set to position ").append(position[current.index()]).toString());
				
				che[current.index()] = true;
				
				Logger.println((Object) new StringBuffer().append("       + Free positions at ").append(imin).append(" and ").append(imax).toString());
				
				
			}
		}
		
		for (cursor = nodes(); cursor.ok(); cursor.next()) {
			current = cursor.node();
			// Shifts positions so the smallest becomes startPos; in the example x gets 0 and the
			// path nodes 1 to 3.
			pos.setInt(current, (position[current.index()] - imin - 1) + startPos);
			Logger.println((Object) new StringBuffer().append("      - Current order for ").append(current).append(" is ").append(pos.getInt(current)).toString());
		}
		
	}
	
	/**
	 * The partitioner is created in applyMode, so this method and the following delegates need
	 * applyMode to have run first.
	 */
	public void refresh() {
		partitioner.refresh();
	}
	
	public void reset2() {
		partitioner.restoreAll();
	}
	
	public void markNode(Node v) {
		partitioner.mark(v);
	}
	
	public void unmarkNode(Node v) {
		partitioner.unmark((Object) v);
	}
	
	/**
	 * The group node of input node v, as stored by the grouping step.
	 */
	public Node getRepresentativeNode(Node v) {
		return (Node) representatives.get(v);
	}	

	Node getRepresentative(Node v) {
		return getRepresentativeNode(v);
	}
}
