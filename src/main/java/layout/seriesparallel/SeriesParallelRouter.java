package layout.seriesparallel;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.graph.algo.ComponentFinder;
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
import dalrarel.graph.base.NodeQueue;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.mapping.EdgeLabel;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.GraphDataKeys;
import dalrarel.layout.mapping.LabelLayouter;
import dalrarel.layout.mapping.LabelMode;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.OrientationLayouter;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.grouping.GroupHierarchy;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.grouping.NodeBoundsCalculator;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.NodeIndex;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;

/**
 Helper for laying out grouped graphs: inserts a copy and a mirror node for
 group nodes, routes the original edges through them and removes the inserted
 elements again afterwards.
 */
class SeriesParallelRouter {
        /**
         * Optional layout context; expandLayout skips comparator and label handling when it is
         * null, while recordNodeMapping reads it without a check and so needs it set.
         */
        private final LayoutContext context;
        /**
         * Group hierarchy of the graph, built in the constructor, rebuilt by recordNodeMapping and
         * released and set to null by dispose; nothing that reads it may run after dispose.
         */
        private GroupHierarchy decomposition;
        /**
         * Created lazily by getSourceMap on first use and disposed in dispose only if it was ever
         * created.
         */
        private NodeIndex sourcePortMap;
        /**
         * Created lazily by getTargetMap on first use and disposed in dispose only if it was ever
         * created.
         */
        private NodeIndex targetPortMap;
        /**
         * Sequencer that receives the pending edges in expandLayout and loses them again in
         * restoreEdgeLayouts; rollbackPending and commitPending toggle the same set of edges.
         */
        private final ChildOrder sequencer;
        /**
         * Non-leaf nodes below the hierarchy root, collected once at construction and sorted; they
         * are the group nodes handled by mapPendingNodes and processPending.
         */
        private final NodeList rootNodes;
        /**
         * Maps an anchor node of the decomposition tree to the list of group nodes that
         * mapPendingNodes assigned to it; wrapWithBends reads it.
         */
        private final NodeMap clusterMap;
        /**
         * Maps a terminal node to the decomposition node that anchors it; computeAnchors fills it
         * and findCommonAncestor reads it.
         */
        private final NodeMap anchorMap;
        /**
         * Nodes deleted by applyChanges, after the queued edges.
         */
        private final NodeList removedNodes;
        /**
         * Edges deleted by applyChanges; this includes every segment that expandLayout creates.
         */
        private final EdgeList removedEdges;
        /**
         * Maps each pending original edge to its ordered segment list, running from the source
         * side to the target side.
         */
        private final EdgeMap edgeRoutes;
        /**
         * Maps each segment to the first original edge routed over it; a segment shared by several
         * originals keeps that first one.
         */
        private final EdgeMap edgeOrigin;
        /**
         * Maps a parent group to the copy and mirror nodes created for its children, stored in
         * pairs (copy, then mirror).
         */
        private final NodeMap nodeGroups;
        /**
         * Maps an expanded group to its copy node.
         */
        private final NodeMap originalToCopy;
        /**
         * Maps an expanded group to its mirror node; the source-side climb in expandLayout looks
         * ancestors up here.
         */
        private final NodeMap originalToMirror;
        /**
         * Reverse map from both copy and mirror nodes to the group they were created for.
         */
        private final NodeMap copyToOriginal;
        private final Set createdNodes;
        private final Set mirrorNodes;
        /**
         * Original edges incident to expanded groups, each listed once, in the order they were
         * first found.
         */
        private final EdgeList pendingEdges;
        /**
         * Label provider found on the graph before wrapping; restoreEdgeLayouts puts it back.
         */
        private DataProvider edgeLabelProvider;
        /**
         * Out-edge comparator provider found on the graph before wrapping; restoreEdgeLayouts puts
         * it back.
         */
        private DataProvider edgeComparatorProvider;

        SeriesParallelRouter(Graph graph,
                                      LayoutContext context) {
            this.context = context;
            this.decomposition = new GroupHierarchy(graph);
            this.sequencer = new ChildOrder(graph);
            // Needs the hierarchy built on the line above, so these two assignments cannot swap
            // places.
            this.rootNodes = collectReachable(this.decomposition);
            this.removedNodes = new NodeList();
            this.removedEdges = new EdgeList();
            this.edgeRoutes = DataProviderFactory.createEdgeMap();
            this.edgeOrigin = DataProviderFactory.createEdgeMap();
            this.nodeGroups = DataProviderFactory.createNodeMap();
            this.originalToCopy = DataProviderFactory.createNodeMap();
            this.originalToMirror = DataProviderFactory.createNodeMap();
            this.copyToOriginal = DataProviderFactory.createNodeMap();
            this.createdNodes = new HashSet();
            this.mirrorNodes = new HashSet();
            this.pendingEdges = new EdgeList();
            this.clusterMap = DataProviderFactory.createNodeMap();
            this.anchorMap = DataProviderFactory.createNodeMap();
        }

        /**
         Marks a node for removal from the graph.
        */
        public void queueNodeRemoval(Node v) {
            this.removedNodes.add(v);
        }

        /**
         Marks an edge for removal from the graph.
        */
        public void queueEdgeRemoval(Edge edge) {
            this.removedEdges.add(edge);
        }

        /**
         Queries for copies and mirrors of an original node.
         @param original the node to query for
         @return <code>null</code> or a list containing the copy and the mirror of
         			the node
        */
        public NodeList getCopies(Node original) {
            // A group that was never expanded (for example the hierarchy root) has neither entry
            // and gets null; otherwise the copy comes before the mirror in the returned list.
            Node clone = (Node) this.originalToCopy.get(original);
            Node dual = (Node) this.originalToMirror.get(original);

            if ((clone != null) || (dual != null)) {
                NodeList copies = new NodeList();

                if (clone != null) {
                    copies.add(clone);
                }

                if (dual != null) {
                    copies.add(dual);
                }

                return copies;
            } else {
                return null;
            }
        }

        /**
         Collects the non-leaf children of a node together with the copy and
         mirror nodes registered for it.
        */
        NodeList collectNeighbors(Node v, GroupHierarchy decomposition){
            // Only direct children of v are inspected. Leaves are skipped, so the result holds
            // subgroups plus the copy and mirror pairs of v's children that were already expanded.
            NodeList acc = new NodeList();

            for (NodeCursor nc = decomposition.getChildren(v).cursor(); nc.ok(); nc.next()) {
                Node node = nc.current();

                if (!decomposition.isLeaf(node)) {
                    acc.add(node);
                }
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }

            // Pairs are registered under the parent when a child is expanded, so the result
            // depends on children being processed before v in expandLayout's input list.
            NodeList group = this.getNodeGroup(v);

            if (group != null) {
                acc.addAll(group);
            }

            return acc;
        }

        /**
         Returns whether a node is a copy node created by this instance.
        */
        public boolean isCreatedNode(Node node) {
            return this.createdNodes.contains(node);
        }

        /**
         Returns whether a node is a mirror node created by this instance.
         @param original the node to query for
         @return true if the node is a mirror node, false otherwise
        */
        public boolean isMirrorNode(Node original) {
            return this.mirrorNodes.contains(original);
        }

        /**
         Returns node group information.
         @param parent the parent node to query for
         @return <code>null</code> or a list containing the copy and mirror nodes
         			created for the children of the parent node
        */
        public NodeList getNodeGroup(Node parent) {
            return (NodeList) this.nodeGroups.get(parent);
        }

        /**
         Restores the edge layouts and removes the queued edges and nodes.
         @param graph the graph to be maintained
        */
        public void applyChanges(Graph graph) {
            // Layout restoration reads the segment layouts and route lists, so it must come before
            // any removal. Edges are removed first, while their end nodes are still in the graph.
            this.restoreEdgeLayouts(graph);
            this.removeQueuedEdges(graph);
            this.removeQueuedNodes(graph);
        }

        private void removeQueuedNodes(Graph graph){
            for (NodeCursor currentNodes = this.removedNodes.cursor(); currentNodes.ok(); currentNodes.next()) {
                graph.removeNode(currentNodes.current());
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }
        }

        private void removeQueuedEdges(Graph graph){
            for (EdgeCursor currentEdges = this.removedEdges.cursor(); currentEdges.ok(); currentEdges.next()) {
                graph.removeEdge(currentEdges.current());
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }
        }

        /**
         Inserts a copy and a mirror node for each of the given nodes, routes the
         edges of these nodes through the inserted nodes and registers the
         inserted elements for removal.
         @param graph the graph to be modified
         @param decomposition the group hierarchy of the graph
         @param simple the nodes to expand
        */
        public void expandLayout(Graph graph,
                                          GroupHierarchy decomposition,
                                          NodeList simple) {
            // Buffer of label arrays for the inserted segments. It stays null when labelling is
            // off or no label provider exists, and that disables label distribution further down.
            EdgeMap stages;
            edgeLabelProvider = graph.getDataProvider(GraphDataKeys.EDGE_LABELS_DPKEY);

            if ((this.context != null) && this.context.isEdgeLabelling() && (this.edgeLabelProvider != null)) {
                // The alias is needed because the anonymous provider below can only capture an
                // effectively final local.
                EdgeMap buffer = stages = DataProviderFactory.createEdgeMap();
                // The wrapper answers with the original labels when they exist and otherwise with
                // the buffered segment labels, so original edges keep theirs and segments gain
                // theirs.
                graph.addDataProvider(GraphDataKeys.EDGE_LABELS_DPKEY,
                        new ObjectDataProvider() {
                            public Object get(Object item) {
                                return SeriesParallelRouter.this.edgeLabelProvider.get(item) != null
                                        ? SeriesParallelRouter.this.edgeLabelProvider.get(item)
                                        : buffer.get(item);
                            }
                        });
                if (SeriesParallelKeys.debug) {
                    stages = null;
                }
            } else {
                stages = null;
            }

            this.edgeComparatorProvider = graph.getDataProvider(SeriesParallelKeys.OUT_EDGE_COMPARATOR_DPKEY);
            final Map comparators = new HashMap();

            if (this.edgeComparatorProvider != null) {
                // Same wrapping scheme for comparators: the original provider wins, and copy nodes
                // fall back to the PathComparator stored in the comparators map further down.
                graph.addDataProvider(SeriesParallelKeys.OUT_EDGE_COMPARATOR_DPKEY,
                        new ObjectDataProvider() {
                            public Object get(Object item) {
                                return SeriesParallelRouter.this.edgeComparatorProvider.get(item) != null
                                        ? SeriesParallelRouter.this.edgeComparatorProvider.get(item)
                                        : comparators.get(item);
                            }
                        });
            }

            if (this.context != null) {
                // Every node of the graph gets the comparator the context assigns to it, before
                // any copy or mirror node exists.
                for (NodeCursor i = graph.nodes(); i.ok(); i.next()) {
                    Node node = i.current();

                    if (SeriesParallelKeys.debug) {
                        break;
                    }

                    Comparator comparator = this.context.getComparator(node);

                    if (comparator != null) {
                        node.setComparator(comparator);
                    }
                }
            }

            // New copy and mirror nodes are entered into the FIRST_KEY index with themselves as
            // their value.
            NodeMap ids = (NodeMap) this.getSourceMap(graph).getNodeMap();
            // Sizes can only be set on a LayoutGraph; for a plain Graph the inserted nodes keep
            // their default size.
            boolean cab = graph instanceof LayoutGraph;
            // An edge between two expanded groups appears as an out-edge of one and an in-edge of
            // the other; this set ensures it enters pendingEdges only once.
            Set existingEdges = new HashSet();

            for (NodeCursor i = simple.cursor(); i.ok(); i.next()) {
                Node w = i.current();

                // No pair is created for the root. The climbs below stop at the lowest common
                // ancestor, which is never above the root, so the root is never looked up.
                if (w != decomposition.getRoot()) {
                    for (EdgeCursor j = decomposition.getInEdges(w).cursor(); j.ok(); j.next()) {
                        Edge e = j.current();

                        if (existingEdges.add(e)) {
                            this.pendingEdges.add(e);
                        }
                    }

                    for (EdgeCursor k = decomposition.getOutEdges(w).cursor(); k.ok(); k.next()) {
                        Edge e = k.current();

                        if (existingEdges.add(e)) {
                            this.pendingEdges.add(e);
                        }
                    }

                    // The copy stands for the group's entry point; at size 1x1 it takes almost no
                    // space in the layout.
                    Node clone = graph.createNode();
                    ids.set(clone, clone);

                    if (cab) {
                        LayoutGraph lg = (LayoutGraph) graph;
                        lg.setSize(clone, 1.0D, 1.0D);
                    }

                    this.originalToCopy.set(w, clone);
                    this.copyToOriginal.set(clone, w);
                    this.createdNodes.add(clone);
                    this.queueNodeRemoval(clone);

                    // A group without incoming edges gets its copy joined to the first collected
                    // neighbor that has no outgoing edges. That edge is queued for removal like
                    // every inserted element.
                    if (decomposition.getInEdges(w).isEmpty()) {
                        for (NodeCursor nc = collectNeighbors(w, decomposition).cursor(); nc.ok(); nc.next()) {
                            Node neighbor = nc.current();

                            if (neighbor.outDegree() == 0) {
                                this.queueEdgeRemoval(graph.createEdge(clone, neighbor));

                                break;
                            }
                        }
                    } else if (this.context != null) {
                        // the copy orders its edges like the sources of the incoming edges do
                        Map comparatorMap = new HashMap();

                        for (EdgeCursor edges = decomposition.getInEdges(w).cursor(); edges.ok(); edges.next()) {
                            Node requester = edges.current().getSource();
                            Comparator comparator = this.context.getComparator(requester);
                            comparatorMap.put(requester, comparator);
                        }

                        // Copies of groups that have incoming edges get a PathComparator, which
                        // the wrapped comparator provider returns for them.
                        comparators.put(clone, new PathComparator(comparatorMap));
                    }

                    Node dual = graph.createNode();
                    ids.set(dual, dual);

                    if (cab) {
                        LayoutGraph lg = (LayoutGraph) graph;
                        lg.setSize(dual, 1.0D, 1.0D);
                    }

                    this.originalToMirror.set(w, dual);
                    this.copyToOriginal.set(dual, w);
                    this.mirrorNodes.add(dual);
                    this.queueNodeRemoval(dual);

                    // Mirror counterpart of the copy case above: a group without outgoing edges
                    // gets an edge from the first neighbor without incoming edges to its mirror.
                    if (decomposition.getOutEdges(w).isEmpty()) {
                        for (NodeCursor n = collectNeighbors(w, decomposition).cursor(); n.ok(); n.next()) {
                            Node neighbor = n.current();

                            if (neighbor.inDegree() == 0) {
                                this.queueEdgeRemoval(graph.createEdge(neighbor, dual));

                                break;
                            }
                        }
                    }

                    // Joins copy to mirror so each expanded group forms a path from its entry to
                    // its exit.
                    this.queueEdgeRemoval(graph.createEdge(clone, dual));

                    // Registers the pair with the group's parent, where collectNeighbors finds it
                    // when the parent is expanded.
                    Node parent = decomposition.getParent(w);
                    NodeList children = (NodeList) this.nodeGroups.get(parent);

                    if (children == null) {
                        children = new NodeList();
                        this.nodeGroups.set(parent, children);
                    }

                    children.add(clone);
                    children.add(dual);
                }
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }

            // Accumulates the labels per segment across all original edges, because several
            // originals can share one segment.
            EdgeMap labelLists = DataProviderFactory.createEdgeMap();

            for (EdgeCursor currentEdges = this.pendingEdges.cursor(); currentEdges.ok(); currentEdges.next()) {
                Edge e = currentEdges.current();
                Node source = e.getSource();
                boolean labelled = false;
                Node target = e.getTarget();
                // The climbs on both sides stop at this ancestor. Every ancestor passed on the way
                // must have been in the input list; otherwise the copy or mirror lookup has no
                // node to connect to.
                Node v = decomposition.getLowestCommonAncestor(source, target);
                EdgeList segments = new EdgeList();
                Node parent = decomposition.getParent(source);
                Node pred = source;

                // climb from the source through the mirror nodes of its ancestors
                while (parent != v) {
                    // If an edge from pred to this mirror already exists, it is reused, so
                    // originals leaving the same source share their leading segments. Example:
                    // source s in group A inside group B, target t directly under the root: the
                    // loop adds s→mirror(A), then mirror(A)→mirror(B), and stops at the root.
                    Node node = (Node) this.originalToMirror.get(parent);
                    Edge pathPortion = pred.edgeTo(node);

                    if (pathPortion == null) {
                        pathPortion = graph.createEdge(pred, node);
                        this.queueEdgeRemoval(pathPortion);
                    }

                    segments.add(pathPortion);

                    if (this.edgeOrigin.get(pathPortion) == null) {
                        this.edgeOrigin.set(pathPortion, e);
                    }

                    pred = pathPortion.getTarget();
                    parent = decomposition.getParent(parent);
                    if (SeriesParallelKeys.debug) {
                        break;
                    }
                }

                // Target-side segments are found from the target upward, so each one is inserted
                // at this fixed index. That places later, higher ones in front and keeps the list
                // ordered from source to target.
                int offset = segments.size();
                Node succ = target;
                parent = decomposition.getParent(target);

                // climb from the target through the copy nodes of its ancestors
                while (parent != v) {
                    // Example: target t in group C inside group D gives copy(C)→t, then
                    // copy(D)→copy(C), which lands before it at offset, leaving […,
                    // copy(D)→copy(C), copy(C)→t].
                    Node node = (Node) this.originalToCopy.get(parent);
                    Edge pathPortion = succ.edgeFrom(node);

                    if (pathPortion == null) {
                        pathPortion = graph.createEdge(node, succ);
                        this.queueEdgeRemoval(pathPortion);
                    }

                    segments.add(offset, pathPortion);

                    if (this.edgeOrigin.get(pathPortion) == null) {
                        this.edgeOrigin.set(pathPortion, e);
                    }

                    succ = pathPortion.getSource();
                    parent = decomposition.getParent(parent);
                    if (SeriesParallelKeys.debug) {
                        break;
                    }
                }

                // This is the crossing segment at the common ancestor; it goes between the two
                // halves. When both ends sit directly in that ancestor, neither loop runs, so this
                // finds an existing source-to-target edge, possibly e itself, and creates nothing.
                Edge pathPortion = succ.edgeFrom(pred);

                if (pathPortion == null) {
                    pathPortion = graph.createEdge(pred, succ);
                    this.queueEdgeRemoval(pathPortion);
                }

                segments.add(offset, pathPortion);

                if (this.edgeOrigin.get(pathPortion) == null) {
                    this.edgeOrigin.set(pathPortion, e);
                }

                // Assumes the original label provider returns a non-null array for every pending
                // edge. Each label is placed first: labels whose placement ends up fixed go to the
                // last segment and all others to the first.
                if ((this.context != null) && this.context.isEdgeLabelling() && (stages != null)) {
                    EdgeLabel[] labels = (EdgeLabel[]) this.edgeLabelProvider.get(e);
                    List center = new ArrayList();
                    List targetLabels = new ArrayList();
                    LabelLayouter labelLayouter = this.context.getLabelLayouter();

                    for (int p = 0; p < labels.length; ++p) {
                        EdgeLabel label = labels[p];
                        labelLayouter.place(graph, label, LabelMode.DEFAULT);
                        labelled = label.getPlacement().isFixed();

                        if (labelled) {
                            targetLabels.add(label);
                        } else {
                            center.add(label);
                        }
                    }

                    if (!center.isEmpty()) {
                        // For a single-segment route, first and last are the same edge, so both
                        // label groups end up in one array.
                        Edge bottom = segments.first();
                        List sourceLabels = (List) labelLists.get(bottom);

                        if (sourceLabels == null) {
                            sourceLabels = new ArrayList();
                            labelLists.set(bottom, sourceLabels);
                        }

                        sourceLabels.addAll(center);
                        // The array is rebuilt from the accumulated list each time, so it holds
                        // the labels of every original that shares this segment.
                        stages.set(bottom,
                                sourceLabels.toArray(new EdgeLabel[sourceLabels.size()]));
                    }

                    if (!targetLabels.isEmpty()) {
                        Edge bottom = segments.last();
                        List sourceLabels = (List) labelLists.get(bottom);

                        if (sourceLabels == null) {
                            sourceLabels = new ArrayList();
                            labelLists.set(bottom, sourceLabels);
                        }

                        sourceLabels.addAll(targetLabels);
                        stages.set(bottom,
                                sourceLabels.toArray(new EdgeLabel[sourceLabels.size()]));
                    }
                }

                this.edgeRoutes.set(e, segments);
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }

            // restoreEdgeLayouts or rollbackPending removes these edges from the sequencer again.
            this.sequencer.addEdges(this.pendingEdges);
        }

        /**
         Processes the edges queued during the call to #expandLayout(Graph, GroupHierarchy, NodeList) and assigns
         the layout of the mapped edges to the original edge. Also restores the
         data providers replaced during the expansion.
         @param graph the graph to maintain
        */
        public void restoreEdgeLayouts(Graph graph) {
            // Returns before anything below, including provider restoration, when no edge was
            // rerouted.
            if (this.pendingEdges.isEmpty()) {
                return;
            }

            this.sequencer.removeEdges(this.pendingEdges);

            if (graph instanceof LayoutGraph) {
                LayoutGraph cgraph = (LayoutGraph) graph;

                for (EdgeCursor currentEdges = this.pendingEdges.cursor(); currentEdges.ok(); currentEdges.next()) {
                    Edge e = currentEdges.current();
                    // The original keeps its end points relative to its nodes: the source point is
                    // taken from the first segment and the target point from the last.
                    EdgeList route = (EdgeList) this.edgeRoutes.get(e);
                    EdgeLayout layout = cgraph.getLayout(e);
                    layout.setSourcePoint(cgraph.getSourcePointRel(route.first()));
                    layout.setTargetPoint(cgraph.getTargetPointRel(route.last()));
                    // Bends are rebuilt from scratch. Each segment after the first contributes its
                    // absolute source point, which is the junction at a copy or mirror node,
                    // followed by its own bends. Example: route [s→m, m→t] with one bend b on s→m
                    // gives the bends b, then the source point of m→t.
                    layout.clearPoints();

                    for (EdgeCursor currentEdgeRoutes = route.cursor(); currentEdgeRoutes.ok(); currentEdgeRoutes.next()) {
                        Edge k = currentEdgeRoutes.current();
                        EdgeLayout routeLayout = cgraph.getLayout(k);

                        // The first segment's source point is skipped because it is the original
                        // edge's own source point, already set above.
                        if (k != route.first()) {
                            PointD sp = ((LayoutGraph) graph).getSourcePointAbs(k);
                            layout.addPoint(sp.getX(), sp.getY());
                        }

                        for (int lup = 0; lup < routeLayout.pointCount(); ++lup) {
                            PointD p = routeLayout.getPoint(lup);
                            layout.addPoint(p.getX(), p.getY());
                            if (SeriesParallelKeys.debug) {
                                break;
                            }
                        }

                        if (SeriesParallelKeys.debug) {
                            break;
                        }
                    }

                    if (SeriesParallelKeys.debug) {
                        break;
                    }
                }
            }

            // Reinstalling the saved providers replaces the wrappers, which drops all buffered
            // segment labels and copy comparators.
            if (this.edgeLabelProvider != null) {
                graph.addDataProvider(GraphDataKeys.EDGE_LABELS_DPKEY,
                        this.edgeLabelProvider);
            }

            if (this.edgeComparatorProvider != null) {
                graph.addDataProvider(SeriesParallelKeys.OUT_EDGE_COMPARATOR_DPKEY,
                        this.edgeComparatorProvider);
            }
        }

        /**
         Queries for the original edge that has been mapped to.
         @param e the edge to query for
         @return the original edge or <code>e</code> if no mapping exists
        */
        public Edge getOriginalEdge(Edge e) {
            // Segments resolve to the first original routed over them; any other edge resolves to
            // itself.
            return this.edgeOrigin.get(e) != null
                    ? (Edge) this.edgeOrigin.get(e)
                    : e;
        }


        /**
         * Returns the leaf nodes of a grouped graph, or an empty list for a flat graph; the
         * temporary hierarchy is released before returning.
         */
        public static NodeList collectRootNodes(LayoutGraph graph){
            NodeList rootNodes = new NodeList();

            if (!GroupHierarchy.isFlat(graph)) {
                GroupHierarchy decomposition = new GroupHierarchy(graph);

                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node v = nc.current();

                    if (decomposition.isLeaf(v)) {
                        rootNodes.add(v);
                    }
                    if (SeriesParallelKeys.debug) {
                        break;
                    }
                }

                decomposition.release();
            }
            return rootNodes;
        }

        /**
         Assigns each root node to the common ancestor of the anchors of its
         neighbors, as seen from the given target node.
         */
        public void mapPendingNodes(LayoutGraph localGraph, Node targetNode) {
            // Anchors are recomputed on every call. Each group node is then reduced to the common
            // ancestor of its leaf members' anchors and appended to that ancestor's list in
            // clusterMap. A group with no leaf members is not assigned anywhere.
            if (!this.rootNodes.isEmpty()) {
                NodeMap depths = this.computeDepths(localGraph, targetNode);
                this.computeAnchors(localGraph, targetNode);

                for (NodeCursor pending = this.rootNodes.cursor(); pending.ok(); pending.next()) {
                    Node pendingNode = pending.current();
                    NodeList neighbors = getFilteredNeighbors(pendingNode, this.decomposition);

                    if (!neighbors.isEmpty()) {
                        Node v = findCommonAncestor(targetNode, neighbors, depths);

                        // The first group mapped to an ancestor creates its list; later groups are
                        // appended in rootNodes order.
                        if (this.clusterMap.get(v) == null) {
                            NodeList nodes = new NodeList(pendingNode);
                            this.clusterMap.set(v, nodes);

                            if (SeriesParallelKeys.debug) {
                                ((NodeList) this.clusterMap.get(v)).add(pendingNode);
                            }
                        } else {
                            ((NodeList) this.clusterMap.get(v)).add(pendingNode);
                        }
                    }
                    if (SeriesParallelKeys.debug) {
                        break;
                    }
                }
            }

        }

        public static NodeList collectReachable(GroupHierarchy hierarchy){
            NodeList collection = new NodeList();
            // Starts below the root. Only nodes that hold nodes (not leaves) are collected and
            // expanded further, so a leaf drops out.
            NodeList stack = new NodeList(hierarchy.getChildren(hierarchy.getRoot()));

            // removeFirst together with appending the children makes this a breadth-first walk
            // over the groups.
            while (!stack.isEmpty()) {
                Node n = stack.removeFirst();

                if (!hierarchy.isLeaf(n)) {
                    collection.add(n);
                    stack.addAll(hierarchy.getChildren(n));
                    if (SeriesParallelKeys.debug) {
                        return collection;
                    }
                }
            }

            // The final sort orders the groups by node order rather than by discovery order.
            collection.sort();
            return collection;
        }

        private static NodeMap computeDepths(Graph graph,Node nodeToMap) {
            // One int per node, filled by a component search started at nodeToMap;
            // lowestCommonAncestor compares these values as depths.
            NodeMap depths = DataProviderFactory.createIntNodeMap(new int[graph.nodeCount()]);
            ComponentFinder.collectComponents(graph, new NodeList(nodeToMap),
                    depths);

            return depths;
        }

        public static NodeList getFilteredNeighbors(Node node, GroupHierarchy decomposition){
            // Of the nodes that the hierarchy returns for the given node, only the leaves are
            // kept, in their original order.
            NodeList neighbors = decomposition.getNodes(node);
            NodeList filtered = new NodeList();

            for (NodeCursor nc = neighbors.cursor(); nc.ok(); nc.next()) {
                Node neighbor = nc.current();

                if (decomposition.isLeaf(neighbor)) {
                    filtered.add(neighbor);
                }
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }
            return filtered;
        }

        /**
         Collects the decomposition nodes reachable from the target node and
         records the anchor node of the terminals of each of them.
         */
        private void computeAnchors(LayoutGraph localGraph, Node targetNode) {
            // First gathers every node reachable from targetNode along successor edges, each kept
            // once in anchors, and then reads each node's decomposition entry.
            NodeQueue unprocessed = new NodeQueue();
            NodeList anchors = new NodeList();
            unprocessed.push(targetNode);

            search:
            while (!unprocessed.isEmpty()) {
                Node nextNode = (Node) unprocessed.pop();
                anchors.addUnique(nextNode);

                for (NodeCursor incident = nextNode.successors(); incident.ok(); incident.next()) {
                    unprocessed.push(incident.current());

                    if (SeriesParallelKeys.debug) {
                        break search;
                    }
                }
            }

            // The provider must be present and must hold a DecompositionEntry for every reached
            // node.
            DataProvider decompositionData = localGraph.getDataProvider("y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY");

            for (NodeCursor inspect = anchors.cursor(); inspect.ok(); inspect.next()) {
                Node nextNode = inspect.current();
                DecompositionEntry decomposition = (DecompositionEntry) decompositionData.get(nextNode);

                // The source and sink of the target's own entry are anchored to the target itself.
                if (nextNode.equals(targetNode)) {
                    this.anchorMap.set(decomposition.getSource(), nextNode);
                    this.anchorMap.set(decomposition.getSink(), nextNode);
                }

                // For type 1 entries, the node's first and last out-edge targets are compared. A
                // terminal shared between the first child's source and the last child's sink, or
                // the other way round, is anchored to this node. Such nodes need at least one
                // out-edge. A terminal anchored several times keeps the last node processed.
                if (decomposition.getType() == 1) {
                    DecompositionEntry referenceTop = (DecompositionEntry) decompositionData.get(nextNode.firstOutEdge().getTarget());
                    DecompositionEntry referenceBottom = (DecompositionEntry) decompositionData.get(nextNode.lastOutEdge().getTarget());
                    Node source = referenceTop.getSource();
                    Node sink = referenceBottom.getSource();

                    if (source.equals(referenceBottom.getSink())) {
                        this.anchorMap.set(source, nextNode);
                    } else if (sink.equals(referenceTop.getSink())) {
                        this.anchorMap.set(sink, nextNode);
                    }
                }
                if (SeriesParallelKeys.debug) {
                    break;
                }
            }
        }

        /**
         Finds a node u that dominates members of a given group.
         @param targetNode the permutable anchor
         @param nodes the search space
         @param depths node topology information
         @return the dominator node
        */
        public Node findCommonAncestor(Node targetNode,
                                              NodeList nodes,
                                              NodeMap depths) {
            // Folds lowestCommonAncestor over the anchors of all nodes; the first step pairs the
            // first anchor with itself and returns it unchanged. Every node in the list needs an
            // entry in anchorMap.
            Node v = (Node) this.anchorMap.get(nodes.first());

            for (NodeCursor currentNodes = nodes.cursor(); currentNodes.ok(); currentNodes.next()) {
                Node next = currentNodes.current();
                v = lowestCommonAncestor(v, (Node) this.anchorMap.get(next), depths);

                if (SeriesParallelKeys.debug) {
                    break;
                }

                // Once the fold reaches targetNode, the remaining nodes are not examined and
                // targetNode is returned.
                if (v == targetNode) {
                    return targetNode;
                }

                if (SeriesParallelKeys.debug) {
                    break;
                }
            }

            return v;
        }

        /**
         * Equal nodes return at once. Otherwise the deeper node climbs along parent edges until
         * both depths match, and then both climb together until they meet. Example: depths 3 and 1
         * make u climb twice, then both rise until they coincide.
         */
        private Node lowestCommonAncestor(Node currentNode,Node topLevelNode,NodeMap depths) {
            if (currentNode == topLevelNode) {
                return currentNode;
            }

            Node u = currentNode;
            Node topLevel = topLevelNode;

            // bring both nodes to the same depth, then climb in parallel
            while (depths.getInt(u) < depths.getInt(topLevel)) {
                topLevel = topLevel.parentEdge().getSource();
            }

            while (depths.getInt(u) > depths.getInt(topLevel)) {
                u = u.parentEdge().getSource();
            }

            while (u != topLevel) {
                u = u.parentEdge().getSource();
                topLevel = topLevel.parentEdge().getSource();
            }

            return u;
        }

   
        /**
         Passes the root nodes to the sequencer.
        */
        public void processPending() {
            // An empty group list leaves the sequencer untouched.
            if (!this.rootNodes.isEmpty()) {
                this.sequencer.addNodes(this.rootNodes);
            }
        }


        /**
         Passes the root nodes to the sequencer with the flag set.
          */
        public void processPendingReverse() {
            // Same as processPending, except that the nodes are passed with the flag set to true.
            if (!this.rootNodes.isEmpty()) {
                this.sequencer.addNodes(this.rootNodes, true);
            }

        }

        /**
         Wraps the given edge once for every node assigned to the anchor.
         @param edge the edge to wrap
         @param anchor the anchor node whose assigned nodes are used
         @return the wrapping bending edge, or <code>edge</code> if no nodes are
         			assigned to the anchor
        */
        public DecompositionNode wrapWithBends(DecompositionNode edge,Node anchor) {
            // Wraps once per assigned group in list order, so the last group's BendingEdge is
            // outermost. Example: groups g1 and g2 give BendingEdge(BendingEdge(edge, g1), g2).
            BendingEdge bend = null;

            if (this.clusterMap.get(anchor) != null) {
                NodeList prep = (NodeList) this.clusterMap.get(anchor);

                for (NodeCursor pre = prep.cursor(); pre.ok(); pre.next()) {
                    Node node = pre.current();

                    if (SeriesParallelKeys.debug) {
                        return bend;
                    }

                    if (bend == null) {
                        bend = new BendingEdge(edge, node);
                    } else {
                        bend = new BendingEdge(bend, node);
                    }

                    if (SeriesParallelKeys.debug) {
                        break;
                    }
                }

                return bend;
            }

            return edge;

        }

        /**
         Removes the pending edges from the sequencer.
        */
        public void rollbackPending() {
            // Undoes the addition that expandLayout made, using the same pending list.
            this.sequencer.removeEdges(this.pendingEdges);
        }

        /**
         Adds the pending edges to the sequencer.
        */
        public void commitPending() {
            // Adds the pending list to the sequencer again after a rollbackPending.
            this.sequencer.addEdges(this.pendingEdges);
        }

        /**
         Lays out the graph with a non-recursive layouter whose node bounds also
         include node and edge labels, as configured in the context.
         @param graph the graph to process
         @param context the current layout context
        */
        public void applyEdgeRouting(LayoutGraph graph,final LayoutContext context) {
            final ContextLayouter router =
                    new ContextLayouter(ContextLayouter.DEFAULT_FLAGS);
            // With recursion off, the layouter handles only the given level and does not descend
            // into groups.
            router.setRecursive(false);
            router.setNodeBoundsCalculator(new NodeBoundsCalculator() {
                public Rectangle2D calculateBounds(LayoutGraph localGraph,
                                                   Node root,
                                                   NodeList bounding) {
                    // The box starts from the node and edge bounds and is grown to cover label
                    // boxes, depending on the context flags.
                    Rectangle2D bounds = EdgeShifter.computeBounds(localGraph,
                            localGraph.nodes(), localGraph.edges(), false, false,
                            true);

                    if (context.isNodeLabelling()) {
                        DataProvider nodes = localGraph.getDataProvider(GraphDataKeys.NODE_LABELS_DPKEY);

                        if (nodes != null) {
                            for (NodeCursor nc = localGraph.nodes(); nc.ok();nc.next()) {
                                Node node = nc.current();

                                // Labels of group nodes are left out; only labels of non-group
                                // nodes widen the box.
                                if (!SeriesParallelRouter.this.decomposition.isGroup(node)) {
                                    EdgeLabel[] labels = (EdgeLabel[]) nodes.get(node);

                                    if (labels != null) {
                                        for (int lup = 0; lup < labels.length; ++lup) {
                                            RectD measures = labels[lup].getLayout().
                                                    getBounds();
                                            bounds.add(measures.getX(),
                                                    measures.getY());
                                            bounds.add(measures.getX() +
                                                    measures.getWidth(),
                                                    measures.getY() +
                                                            measures.getHeight());
                                            if (SeriesParallelKeys.debug) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (SeriesParallelKeys.debug) {
                                    break;
                                }
                            }
                        }
                    }

                    if (context.isEdgeLabelling()) {
                        DataProvider edges = localGraph.getDataProvider(GraphDataKeys.EDGE_LABELS_DPKEY);

                        if (edges != null) {
                            for (EdgeCursor ec = localGraph.edges(); ec.ok(); ec.next()) {
                                Edge edge = ec.current();
                                EdgeLabel[] labels = (EdgeLabel[]) edges.get(edge);

                                if (labels != null) {
                                    for (int lup = 0; lup < labels.length; ++lup) {
                                        RectD measures = labels[lup].getLayout().
                                                getBounds();
                                        // Works from the label's centre (hc, vc) and half sizes
                                        // (hh, vh). Example: a label at x 10, y 20, size 4x2 gives
                                        // hc 12, vc 21, hh 2, vh 1; in the non-vertical case 1 it
                                        // adds x −22 to −20 and y 10 to 14.
                                        double hh = measures.getWidth() * 0.5;
                                        double vh = measures.getHeight() * 0.5;
                                        double hc = measures.getX() + hh;
                                        double vc = measures.getY() + vh;

                                        // label boxes are transformed according to the partition orientation
                                        if (isPartitionVertical(localGraph)) {
                                            switch (getPartitionOrientation(localGraph)) {
                                            default:
                                                break;
                                            case 0:
                                                bounds.add(-hc - hh, vc - vh);
                                                bounds.add(-hc + hh, vc + vh);
                                                break;
                                            case 1:
                                                bounds.add(vc - vh, hc - hh);
                                                bounds.add(vc + vh, hc + hh);
                                                break;
                                            case 2:
                                                bounds.add(hc - hh, -vc - vh);
                                                bounds.add(hc + hh, -vc + vh);
                                                break;
                                            case 3:
                                                bounds.add(-vc - vh, -hc - hh);
                                                bounds.add(-vc + vh, -hc + hh);
                                                break;
                                             
                                            }
                                        } else {
                                            // Non-vertical case 0 adds the label box unchanged;
                                            // the other cases swap and negate the coordinates.
                                            // Without an orientation provider, both helpers report
                                            // non-vertical and orientation 0, so this identity
                                            // case applies.
                                            switch (getPartitionOrientation(localGraph)) {
                                            default:
                                                break;
                                            case 0:
                                                bounds.add(hc - hh, vc - vh);
                                                bounds.add(hc + hh, vc + vh);
                                                break;
                                            case 1:
                                                bounds.add(-vc - vh, hc - hh);
                                                bounds.add(-vc + vh, hc + hh);
                                                break;
                                            case 2:
                                                bounds.add(-hc - hh, -vc - vh);
                                                bounds.add(-hc + hh, -vc + vh);
                                                break;
                                            case 3:
                                                bounds.add(vc - vh, -hc - hh);
                                                bounds.add(vc + vh, -hc + hh);
                                            }

                                        }

                                        if (SeriesParallelKeys.debug) {
                                            break;
                                        }
                                    }
                                }

                                if (SeriesParallelKeys.debug) {
                                    break;
                                }
                            }
                        }
                    }

                    // The label-extended box is passed on to adjustBounds together with root and
                    // bounding, and its result is returned.
                    return adjustBounds(localGraph, root, bounding,
                            bounds);
                }

                private boolean isPartitionVertical(Graph graph){
                    // Reads the OrientationLayouter that this provider stores for the graph
                    // itself; without the provider the partition counts as not vertical.
                    DataProvider vertical = graph.getDataProvider("PARTITION_ORIENTATION_DPKEY");

                    if (vertical != null) {
                        OrientationLayouter orientation = (OrientationLayouter) vertical.get(graph);
                        return orientation.isVertical(orientation.getOrientation());
                    }

                    return false;
                }

                private byte getPartitionOrientation(Graph graph){
                    DataProvider orientation = graph.getDataProvider("PARTITION_ORIENTATION_DPKEY");

                    // Falls back to orientation 0 when the provider is absent.
                    return orientation != null
                            ? ((OrientationLayouter) orientation.get(graph)).getOrientation()
                            : 0;
                }
            });
            router.doLayout(graph);
        }

        /**
         Releases resources held by this instance.
        */
        public void dispose() {
            // After this call, methods that use the hierarchy or the sequencer cannot run. The
            // lists are cleared, but the node and edge maps keep their entries.
            this.sequencer.dispose();
            this.decomposition.release();
            this.decomposition = null;

            // The port indexes exist only if getSourceMap or getTargetMap was ever called.
            if (this.sourcePortMap != null) {
                this.sourcePortMap.dispose();
            }

            if (this.targetPortMap != null) {
                this.targetPortMap.dispose();
            }

            this.rootNodes.clear();
            this.removedNodes.clear();
            this.removedEdges.clear();
            this.pendingEdges.clear();
        }

        /**
         Registers a new node with the group of the given edge's source and
         rebuilds the group hierarchy, keeping the sequencer's nodes.
        */
        public void recordNodeMapping(Node original,
                                               Edge edge) {
            LayoutGraph graph = this.context.getLayoutGraph();
            if (!GroupHierarchy.isSupported(graph)) {
                return;
            }
            
            Node targetGroup;
            Node source = edge.getSource();

            // For a copy node, the new node belongs inside the group the copy stands for; for a
            // mirror node it belongs to that group's parent; for any other node it belongs to the
            // source's own parent.
            if (this.isCreatedNode(source)) {
                targetGroup = (Node) this.copyToOriginal.get(source);

                if (SeriesParallelKeys.debug) {
                    targetGroup = this.decomposition.getParent(source);
                }
            } else if (this.isMirrorNode(source)) {
                targetGroup = this.decomposition.getParent((Node) this.copyToOriginal.get(source));

                if (SeriesParallelKeys.debug) {
                    targetGroup = this.decomposition.getParent(source);
                }
            } else {
                targetGroup = this.decomposition.getParent(source);
            }

            NodeMap effectiveTarget = (NodeMap) this.getSourceMap(graph).getNodeMap();
            NodeMap effectiveSource = (NodeMap) this.getTargetMap(graph).getNodeMap();
            // The new node is entered into the FIRST_KEY index with itself as its value, in the
            // same way as inserted copy and mirror nodes.
            effectiveTarget.set(original, original);

            // Unless the group is the root, the group's FIRST_KEY value is stored as the node's
            // SECOND_KEY value; for the root nothing is stored.
            if (targetGroup != this.decomposition.getRoot()) {
                effectiveSource.set(original,
                        this.getSourceMap(graph).get(targetGroup));
            }

            // The hierarchy is rebuilt from the graph so that it reflects the entries just
            // written. The sequencer's nodes are copied before clearNodes and added back after the
            // rebuild.
            this.decomposition.release();
            NodeList cached = new NodeList(this.sequencer.getNodes());
            this.sequencer.clearNodes();
            this.decomposition = new GroupHierarchy(graph);
            this.sequencer.addNodes(cached);
        }

        NodeIndex getSourceMap(Graph graph) {
            // Created on first call for the given graph; later calls return this cached index even
            // if a different graph is passed.
            if (this.sourcePortMap == null) {
                this.sourcePortMap = NodeIndex.create(graph,
                        LayoutDataKeys.FIRST_KEY);
            }

            return this.sourcePortMap;
        }

        NodeIndex getTargetMap(Graph graph) {
            // Same lazy caching as getSourceMap, but keyed by SECOND_KEY.
            if (this.targetPortMap == null) {
                this.targetPortMap = NodeIndex.create(graph,
                        LayoutDataKeys.SECOND_KEY);
            }

            return this.targetPortMap;
        }

        /**
         Orders edges by the order of their original source nodes and, for a
         shared source, by that source's comparator.
        */
        private class PathComparator implements Comparator {
            /**
             * Maps each source node of the copy's incoming original edges to the comparator the
             * context gave that source.
             */
            private final Map orderMap;

            public PathComparator(Map map) {
                this.orderMap = map;
            }

            public int compare(Object first,Object second) {
                // Segments are compared as the original edges routed over them.
                Edge a = SeriesParallelRouter.this.getOriginalEdge((Edge) first);
                Edge b = SeriesParallelRouter.this.getOriginalEdge((Edge) second);
                Node s = a.getSource();
                Node t = b.getSource();

                if (s != t) {
                    // Different sources are ordered by their node order; for example, sources with
                    // order 2 and 5 put the first edge ahead.
                    return NumberComparator.compare(s.getOrder(), t.getOrder());
                }

                // For a shared source, that source's comparator decides; the map must hold a
                // non-null comparator for it.
                Comparator comparator = (Comparator) this.orderMap.get(s);
                return comparator.compare(a, b);
            }
        }
    }
