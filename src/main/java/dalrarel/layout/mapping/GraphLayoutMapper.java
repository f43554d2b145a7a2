/*
 * Wraps a source graph and its layout provider in a layout graph of its own, so layout code can
 * work on copies and the results can later be written back. The constructor creates one local node
 * per source node object and one local edge per source edge object. It copies each node, edge and
 * label layout, and records the link both ways in shared maps. Source data providers are
 * registered again through wrapper classes that turn a local node, edge or label into its source
 * object before each lookup. applyLayouts brings the element set back in line with the source
 * graph, and applyLayouts2 copies geometry from the local layouts back onto the source layouts.
 */
package dalrarel.layout.mapping;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.EdgeMap;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeIdIndex;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.base.SourceGraph;
import dalrarel.graph.base.WritableDataProvider;
import dalrarel.graph.util.DataProviderFactory;
import dalrarel.graph.util.GraphCopier;
import dalrarel.graph.util.ObjectDataProvider;
import dalrarel.graph.geom.OrientedBox;
import dalrarel.graph.geom.PointD;

public class GraphLayoutMapper extends LayoutGraph {
    /**
     * Hold the layout copied from the source for each local node or edge; the getLayout methods
     * store an empty default when an entry is missing.
     */
    private NodeMap nodeLayouts;
    private EdgeMap edgeLayouts;
    /**
     * Hold one array of label layouts per owner; LabelLayoutFactory replaces these arrays whole
     * whenever a label is added.
     */
    private NodeMap nodeLabelLayouts;
    private EdgeMap edgeLabelLayouts;
    /**
     * Reverse lookup from a local label layout to the node or edge that owns it;
     * LabelLayoutFactory also uses it to reject a label added twice.
     */
    private Map nodeLabelOwners;
    private Map edgeLabelOwners;

    /**
     * Map each local element or local label layout back to the source object it was copied from;
     * DataWrapper translates provider lookups through these.
     */
    private NodeMap nodeObjects;
    private Map nodeLabelObjects;
    private EdgeMap edgeObjects;
    private Map edgeLabelObjects;
    /**
     * Maps each source node or edge object to its local Node or Edge; nodes and edges share this
     * one map, so getNode and getEdge only cast what they find.
     */
    private Map graphElements;

    /**
     * copyNode2 and copyEdge2 read their layouts from here, and applyLayouts2 writes results back
     * to it.
     */
    private SourceGraph sourceGraph;
    private LayoutProvider sourceLayout;

    /**
     * Runtime classes of the default NodeMap and EdgeMap, set in the static block;
     * copyDataProviders compares classes exactly, so subclasses of those maps get the generic
     * wrappers.
     */
    private static final Object nodeMapClass;
    private static final Object edgeMapClass;

    /**
     * A layout graph serves as both its own element source and its own layout provider.
     */
    public GraphLayoutMapper(LayoutGraph graph) {
        this(graph, graph);
    }

    /**
     * All maps are created before copying because copyNode2 and copyEdge2 write into them. Nodes
     * are copied before edges because copyEdge2 looks up each edge's end nodes in graphElements,
     * which copyNodes fills.
     */
    public GraphLayoutMapper(SourceGraph sourceGraph, LayoutProvider sourceLayout) {
        this.nodeLabelOwners = new HashMap();
        this.edgeLabelOwners = new HashMap();

        this.sourceGraph = sourceGraph;
        this.sourceLayout = sourceLayout;

        this.nodeLayouts = createNodeMap();
        this.nodeLabelLayouts = createNodeMap();
        this.edgeLayouts = createEdgeMap();
        this.edgeLabelLayouts = createEdgeMap();

        this.nodeObjects = createNodeMap();
        this.edgeObjects = createEdgeMap();
        this.edgeLabelObjects = new HashMap();
        this.nodeLabelObjects = new HashMap();
        this.graphElements = new HashMap();

        copyNodes(sourceGraph);
        copyEdges(sourceGraph);

        // Wraps every source data provider so it can be queried with local elements instead of
        // source objects.
        copyDataProviders(sourceGraph);

        // The source's own id provider is read first so the replacement below can give a local
        // node the id of its source object. It falls back to the source object itself when the
        // source has no such provider. Non-nodes and nodes without a source object give null.
        final DataProvider origNodeProvider = sourceGraph.getDataProvider(Layouter.NODE_ID_DPKEY);
        addDataProvider(Layouter.NODE_ID_DPKEY, new ObjectDataProvider() {
            public Object get(Object node)
            {
                if (node instanceof Node)
                {
                    Object origNode = GraphLayoutMapper.this.nodeObjects.get(node);
                    if (origNode != null)
                    {
                        if (origNodeProvider != null)
                        {
                            return origNodeProvider.get(origNode);
                        }
                        return origNode;
                    }
                }
                return null;
            }}
        );

        // Same translation for edge ids: a local edge yields its source edge's id, or the source
        // edge object itself when the source graph registers no edge id provider.
        final DataProvider origEdgeProvider = sourceGraph.getDataProvider(Layouter.EDGE_ID_DPKEY);
        addDataProvider(Layouter.EDGE_ID_DPKEY, new ObjectDataProvider() {
            public Object get(Object edge)
            {
                if (edge instanceof Edge)
                {
                    Object origEdge = GraphLayoutMapper.this.edgeObjects.get(edge);
                    if (origEdge != null)
                    {
                        if (origEdgeProvider != null)
                        {
                            return origEdgeProvider.get(origEdge);
                        }
                        return origEdge;
                    }
                }
                return null;
            }}
        );
    }

    /**
     * Picks one wrapper per provider. Default node maps accept only local nodes, default edge maps
     * only local edges, other writable providers get read and write translation, and all remaining
     * providers get read-only translation.
     */
    private void copyDataProviders(SourceGraph graph) {
        Object[] keys = graph.getDataProviderKeys();
        for(int i=0; i<keys.length; i++) {
            DataProvider dp = graph.getDataProvider(keys[i]);

            if (dp.getClass() == nodeMapClass) {
                addDataProvider(keys[i], new NodeDataWrapper((NodeMap)dp));
            }
            else if (dp.getClass() == edgeMapClass) {
                addDataProvider(keys[i], new EdgeDataWrapper((EdgeMap)dp));
            }
            else if (dp instanceof WritableDataProvider) {
                addDataProvider(keys[i], new WritableDataWrapper(dp));
            }
            else {
                addDataProvider(keys[i], new DataWrapper(dp));
            }
        }
    }

    private void copyNodes(SourceGraph graph)
    {
        for(Iterator it=graph.nodeObjects(); it.hasNext(); )
        {
            Object node = it.next();
            copyNode2(node);
        }
    }

    private void copyEdges(SourceGraph graph)
    {
        for(Iterator it=graph.edgeObjects(); it.hasNext(); )
        {
            Object edge = it.next();
            copyEdge2(edge);
        }
    }

    /**
     * Creates the local twin of a source edge between the local twins of its end nodes, so both
     * end nodes must have been copied already. Each source label gets a fresh EdgeLabelLayoutImpl
     * with a new OrientedBox built from the source box. The label model, model parameter and
     * preferred placement descriptor are carried over. Each copy is linked to its owner edge and
     * to its source label.
     */
    public Edge copyEdge2(Object edgeObject)
    {
        Edge e = createEdge((Node) graphElements.get(sourceGraph.getSource(edgeObject)),
                (Node) graphElements.get(sourceGraph.getTarget(edgeObject)));
        edgeObjects.set(e, edgeObject);
        graphElements.put(edgeObject, e);
        edgeLayouts.set(e, new EdgeLayoutImpl(sourceLayout.getEdgeLayout(edgeObject)));
        EdgeLabelLayout[] ells = sourceLayout.getEdgeLabelLayout(edgeObject);
        EdgeLabelLayout[] copy = new EdgeLabelLayout[ells.length];
        for(int i=0; i<copy.length; i++) {
            EdgeLabelLayoutImpl elli = new EdgeLabelLayoutImpl();
            elli.setOrientedBox(new OrientedBox(ells[i].getOrientedBox()));
            elli.setModelParameter(ells[i].getModelParameter());
            elli.setLabelModel(ells[i].getLabelModel());
            elli.setPreferredPlacementDescriptor(ells[i].getPreferredPlacementDescriptor());
            copy[i] = elli;
            edgeLabelOwners.put(copy[i], e);
            edgeLabelObjects.put(copy[i], ells[i]);
        }
        edgeLabelLayouts.set(e, copy);
        return e;
    }

    /**
     * Lets GraphCopier copy this mapper into another GraphLayoutMapper that starts over a fresh
     * GraphBase. Each node or edge is rebuilt in the target through its copyNode2 or copyEdge2,
     * from the source object behind the element being copied. Both graphs therefore map to the
     * same source objects. The new end nodes passed to copyEdge are not used, because the target's
     * copyEdge2 finds them in its own graphElements.
     */
    protected GraphCopier.CopyFactory createGraphCopyFactory()
    {
        return new GraphCopier.CopyFactory(){
            public Node copyNode(Graph g, Node node) {
                return ((GraphLayoutMapper) g).copyNode2(GraphLayoutMapper.this.getNodeObject(node));
            }

            public Edge copyEdge(Graph g, Node newSource, Node newTarget, Edge edge) {
                return ((GraphLayoutMapper) g).copyEdge2(GraphLayoutMapper.this.getEdgeObject(edge));
            }

            public Graph createGraph() {
                return new GraphLayoutMapper(new GraphBase());
            }

            // No graph data is carried over before or after the copy; only what copyNode2 and
            // copyEdge2 set up exists in the new graph.
            public void preCopyGraphData(Graph graph, Graph newGraph)
            {

            }

            public void postCopyGraphData(Graph graph, Graph newGraph, Map orgToNew, Map orgToNew2)
            {

            }
        };
    }

    /**
     * Creates the local twin of a source node and registers it in graphElements first, so edges
     * copied afterwards can find it. Labels are copied as in copyEdge2, except that node labels
     * carry no preferred placement descriptor.
     */
    public Node copyNode2(Object nodeObject)
    {
        Node n = createNode();
        graphElements.put(nodeObject, n);
        nodeObjects.set(n, nodeObject);
        nodeLayouts.set(n, new NodeLayoutImpl(sourceLayout.getNodeLayout(nodeObject)));
        NodeLabelLayout[] nlls = sourceLayout.getNodeLabelLayout(nodeObject);
        NodeLabelLayout[] copy = new NodeLabelLayout[nlls.length];
        for(int i=0; i<copy.length; i++) {
            NodeLabelLayoutImpl nlli = new NodeLabelLayoutImpl();
            nlli.setOrientedBox(new OrientedBox(nlls[i].getOrientedBox()));
            nlli.setModelParameter(nlls[i].getModelParameter());
            nlli.setLabelModel(nlls[i].getLabelModel());
            copy[i] = nlli;
            nodeLabelOwners.put(copy[i], n);
            nodeLabelObjects.put(copy[i], nlls[i]);
        }
        nodeLabelLayouts.set(n, copy);
        return n;
    }

    /**
     * Nodes are brought in line before edges, so that edges copied again from the source find
     * their end nodes in graphElements.
     */
    public void applyLayouts()
    {
        removeUnmappedNodes();
        removeUnmappedEdges();
    }

    /**
     * Works in three passes. It collects the source's current edge objects, removes each local
     * edge whose source object is not among them, then copies each source edge that has no local
     * twin or whose twin's getOwner() is null. Example: source edges {a,b} and local twins for
     * {a,c}: c's twin is removed, b is copied, a is kept.
     */
    private void removeUnmappedEdges()
    {
        // The set is sized from the local edge count, which only affects its initial capacity.
        HashSet nodeObjects = new HashSet(this.edgeCount());
        for(Iterator nsi = sourceGraph.edgeObjects(); nsi.hasNext(); )
        {
            Object nodeObject = nsi.next();
            nodeObjects.add(nodeObject);
        }
        for(EdgeCursor nc = this.edges(); nc.ok(); )
        {
            Edge n = nc.edge();
            Object nooo = this.getEdgeObject(n);
            if (!nodeObjects.contains(nooo))
            {
                removeEdge(n);
            }
            nc.next();
        }
        for(Iterator nsi = nodeObjects.iterator(); nsi.hasNext(); )
        {
            Object nodeObject = nsi.next();
            Edge edgeWrapper = getEdge(nodeObject);
            if (edgeWrapper==null || edgeWrapper.getOwner()==null)
            {
                copyEdge2(nodeObject);
            }
        }
    }

    /**
     * Same three passes for nodes. Example: source nodes {x,y} and local twins for {x,z}: z's twin
     * is removed, y gets a new twin through copyNode2, x is kept with its current layout.
     */
    private void removeUnmappedNodes()
    {
        HashSet nodeObjects = new HashSet(this.nodeCount());
        for(Iterator nsi = sourceGraph.nodeObjects(); nsi.hasNext(); )
        {
            Object nodeObject = nsi.next();
            nodeObjects.add(nodeObject);
        }
        for(NodeCursor nc = this.nodes(); nc.ok(); )
        {
            Node n = nc.node();
            Object onao = this.getNodeObject(n);
            if (!nodeObjects.contains(onao))
            {
                removeNode(n);
            }
            nc.next();
        }
        for(Iterator nsi = nodeObjects.iterator(); nsi.hasNext(); )
        {
            Object nodeObject = nsi.next();
            Node nodeWrapper = getNode(nodeObject);
            if (nodeWrapper==null || nodeWrapper.getOwner()==null)
            {
                copyNode2(nodeObject);
            }
        }
    }

    /**
     * Creates and stores an empty NodeLayoutImpl for a node that has none, such as one not made by
     * copyNode2, so this method never returns null.
     */
    public NodeLayout getLayout(Node n)
    {
        NodeLayout result = (NodeLayout) nodeLayouts.get(n);
        if (result==null)
        {
            result = new NodeLayoutImpl();
            nodeLayouts.set(n, result);
        }
        return result;
    }

    /**
     * Same lazy default for edges; applyLayouts2 relies on getting a layout back for every local
     * edge it visits.
     */
    public EdgeLayout getLayout(Edge e)
    {
        EdgeLayout result = (EdgeLayout) edgeLayouts.get(e);
        if (result==null)
        {
            result = new EdgeLayoutImpl();
            edgeLayouts.set(e, result);
        }
        return result;
    }

    /**
     * A missing entry becomes a stored empty array, which callers such as applyLayouts2 then loop
     * over zero times.
     */
    public NodeLabelLayout[] getLabelLayout(Node n)
    {
        NodeLabelLayout[] result = (NodeLabelLayout[]) nodeLabelLayouts.get(n);
        if (result==null)
        {
            result = new NodeLabelLayout[0];
            nodeLabelLayouts.set(n, result);
        }
        return result;
    }

    public EdgeLabelLayout[] getLabelLayout(Edge e)
    {
        EdgeLabelLayout[] result = (EdgeLabelLayout[]) edgeLabelLayouts.get(e);
        if (result==null)
        {
            result = new EdgeLabelLayout[0];
            edgeLabelLayouts.set(e, result);
        }
        return result;
    }

    /**
     * Returns null for a label that was neither copied by copyNode2 nor added through
     * LabelLayoutFactory.
     */
    public Node getFeature(NodeLabelLayout dataHolder)
    {
        return (Node) nodeLabelOwners.get(dataHolder);
    }

    public Edge getFeature(EdgeLabelLayout dataHolder)
    {
        return (Edge) edgeLabelOwners.get(dataHolder);
    }

    /**
     * View keyed by source objects. Each call turns the object into its local twin through
     * graphElements and then uses this graph's getters, so results show the local layouts rather
     * than the source ones.
     */
    public LayoutProvider getLayoutProvider()
    {
        return new LayoutProvider(){

            public NodeLayout getNodeLayout(Object nodeObject)
            {
                return GraphLayoutMapper.this.getLayout((Node) graphElements.get(nodeObject));
            }

            public EdgeLayout getEdgeLayout(Object edgeObject)
            {
                return GraphLayoutMapper.this.getLayout((Edge) graphElements.get(edgeObject));
            }

            public NodeLabelLayout[] getNodeLabelLayout(Object nodeObject)
            {
                return GraphLayoutMapper.this.getLabelLayout((Node) graphElements.get(nodeObject));
            }

            public EdgeLabelLayout[] getEdgeLabelLayout(Object edgeObject)
            {
                return GraphLayoutMapper.this.getLabelLayout((Edge) graphElements.get(edgeObject));
            }

            public Rectangle getBoundingBox()
            {
                return GraphLayoutMapper.this.getBoundingBox();
            }
        };
    }

    /**
     * Writes local geometry back to the source. Each local node with a source object gives the
     * source layout its size and then its location. Each local label with a known source label
     * gives that label its model parameter and oriented box. Elements without a source object,
     * such as ones created only locally, are skipped.
     */
    public void applyLayouts2()
    {
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next())
        {
            Node tempNode = nc.node();
            Object nodeObject = this.nodeObjects.get(tempNode);
            if (nodeObject==null)
            {
                continue;
            }
            NodeLayout layout = getLayout(tempNode);
            if (layout!=null)
            {
                NodeLayout origLayout = sourceLayout.getNodeLayout(nodeObject);
                origLayout.setSize(layout.getWidth(), layout.getHeight());
                origLayout.setLocation(layout.getX(), layout.getY());
            }
            NodeLabelLayout[] labels = getLabelLayout(tempNode);
            if (labels==null)
            {
                continue;
            }
            // Labels added locally without a source label have no entry in nodeLabelObjects and
            // are not written back.
            for (int i=0; i<labels.length; i++)
            {
                NodeLabelLayout origLabel = (NodeLabelLayout) nodeLabelObjects.get(labels[i]);
                if (origLabel!=null)
                {
                    origLabel.setModelParameter(labels[i].getModelParameter());
                    origLabel.getOrientedBox().copyFrom(labels[i].getOrientedBox());
                }
            }
        }
        // Edges are handled the same way, with end points and bends in place of size and location.
        for (EdgeCursor nc = this.edges(); nc.ok(); nc.next())
        {
            Edge tempEdge = nc.edge();
            Object edgeObject = this.edgeObjects.get(tempEdge);
            if (edgeObject==null)
            {
                continue;
            }
            EdgeLayout layout = getLayout(tempEdge);
            if (layout!=null)
            {
                EdgeLayout origLayout = sourceLayout.getEdgeLayout(edgeObject);
                origLayout.setSourcePoint(layout.getSourcePoint());
                origLayout.setTargetPoint(layout.getTargetPoint());
                // When bend counts differ, the source bends are rebuilt; otherwise each is moved
                // in place. Example: with 3 local bends and 2 source bends, the source is cleared
                // and gets 3 added; with 3 and 3, setPoint updates indices 0 to 2.
                if (origLayout.pointCount()!=layout.pointCount())
                {
                    origLayout.clearPoints();
                    for (int i=0; i<layout.pointCount(); i++)
                    {
                        PointD l = layout.getPoint(i);
                        origLayout.addPoint(l.getX(), l.getY());
                    }
                }
                else
                {
                    for (int i=0; i<layout.pointCount(); i++)
                    {
                        PointD l = layout.getPoint(i);
                        origLayout.setPoint(i, l.getX(), l.getY());
                    }
                }
            }
            EdgeLabelLayout[] labels = getLabelLayout(tempEdge);
            if (labels==null)
            {
                continue;
            }
            for (int i=0; i<labels.length; i++)
            {
                EdgeLabelLayout origLabel = (EdgeLabelLayout) edgeLabelObjects.get(labels[i]);
                if (origLabel!=null)
                {
                    origLabel.setModelParameter(labels[i].getModelParameter());
                    origLabel.getOrientedBox().copyFrom(labels[i].getOrientedBox());
                }
            }
        }
    }

    /**
     * Null for nodes not created through copyNode2.
     */
    public Object getNodeObject(Node node)
    {
        return nodeObjects.get(node);
    }

    public Object getEdgeObject(Edge edge)
    {
        return edgeObjects.get(edge);
    }

    public Node getNode(Object o)
    {
        return (Node) graphElements.get(o);
    }

    /**
     * Node and edge objects share graphElements, so the caller must pass an edge object here.
     */
    public Edge getEdge(Object o)
    {
        return (Edge) graphElements.get(o);
    }

    public SourceGraph getSourceGraph() {
        return sourceGraph;
    }

    public LayoutProvider getSourceLayout() {
        return sourceLayout;
    }

    // Determine the runtime classes of the default node and edge maps
    static
    {
        // A throwaway graph yields one map of each kind; each map is disposed as soon as its class
        // has been recorded.
        Graph g0 = new Graph();
        NodeMap nm0 = g0.createNodeMap();
        nodeMapClass = nm0.getClass();
        g0.disposeNodeMap(nm0);
        EdgeMap em0 = g0.createEdgeMap();
        edgeMapClass = em0.getClass();
        g0.disposeEdgeMap(em0);
    }

    /**
     * Read-only view of a source provider. Each getter turns its key into the source-side object
     * and answers null, 0, 0.0 or false without calling the source provider when that object is
     * null.
     */
    class DataWrapper implements DataProvider
    {
        DataProvider dp;

        DataWrapper(DataProvider dp)
        {
            this.dp = dp;
        }

        /**
         * Local nodes, edges and copied labels become their source counterparts, and any other key
         * passes through unchanged. A local element with no source counterpart yields null.
         */
        Object resolveTarget(Object o)
        {
            if (o instanceof Node) {
                return nodeObjects.get(o);
            }
            else if (o instanceof Edge) {
                return edgeObjects.get(o);
            }
            else if (o instanceof NodeLabelLayout) {
                return nodeLabelObjects.get(o);
            }
            else if (o instanceof EdgeLabelLayout) {
                return edgeLabelObjects.get(o);
            }
            else {
                return o;
            }
        }

        public Object get(Object o)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                return dp.get(org);
            }
            else {
                return null;
            }
        }

        public int getInt(Object o)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                return dp.getInt(org);
            }
            else {
                return 0;
            }
        }

        public double getDouble(Object o)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                return dp.getDouble(org);
            }
            else {
                return 0.0;
            }
        }

        public boolean getBool(Object o)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                return dp.getBool(org);
            }
            else {
                return false;
            }
        }
    }

    /**
     * The constructor casts, so it needs a WritableDataProvider. A write whose key cannot be
     * turned into a source object is dropped silently.
     */
    class WritableDataWrapper extends DataWrapper implements WritableDataProvider
    {
        WritableDataProvider wdp;

        WritableDataWrapper(DataProvider dp)
        {
            super(dp);
            wdp = (WritableDataProvider)dp;
        }

        public void set(Object o, Object o1)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                wdp.set(org, o1);
            }
        }

        public void setInt(Object o, int i)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                wdp.setInt(org, i);
            }
        }

        public void setDouble(Object o, double d)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                wdp.setDouble(org, d);
            }
        }

        public void setBool(Object o, boolean b)
        {
            Object org = resolveTarget(o);
            if (org != null) {
                wdp.setBool(org, b);
            }
        }
    }

    /**
     * Narrows translation to local nodes, so any other key, including an edge or label, reads as
     * the default and ignores writes.
     */
    class NodeDataWrapper extends WritableDataWrapper
    {
        NodeDataWrapper(NodeMap nm) {
            super(nm);
        }

        Object resolveTarget(Object o)
        {
            if (o instanceof Node) {
                return nodeObjects.get(o);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Narrows translation to local edges; every key that is not an Edge reads as the default and
     * its writes are dropped.
     */
    class EdgeDataWrapper extends WritableDataWrapper
    {
        EdgeDataWrapper(EdgeMap em) {
            super(em);
        }

        Object resolveTarget(Object o)
        {
            if (o instanceof Edge) {
                return edgeObjects.get(o);
            }
            else {
                return null;
            }
        }
    }


    /**
     * Routes label additions on this graph through LabelLayoutFactory, which keeps this mapper's
     * label maps up to date.
     */
    protected LabelFactory createLabelFactory()
    {
        return new LabelLayoutFactory();
    }

    /**
     * Keeps label arrays and owner links in the enclosing mapper's maps, reached by casting the
     * layout graph passed in.
     */
    private class LabelLayoutFactory extends LayoutGraph.LabelBase
    {
        public LayoutGraph getLayoutGraph()
        {
            return GraphLayoutMapper.this;
        }

        /**
         * Null for a label that was not copied from the source, which makes the add methods append
         * it instead of inserting it by position.
         */
        private NodeLabelLayout originalNodeLabel(NodeLabelLayout currentLabel)
        {
            GraphLayoutMapper lm = (GraphLayoutMapper) getLayoutGraph();
            return (NodeLabelLayout) lm.nodeLabelObjects.get(currentLabel);
        }

        private EdgeLabelLayout originalEdgeLabel(EdgeLabelLayout currentLabel)
        {
            GraphLayoutMapper lm = (GraphLayoutMapper) getLayoutGraph();
            return (EdgeLabelLayout) lm.edgeLabelObjects.get(currentLabel);
        }

        /**
         * Reads the owner's source labels from the source layout on each call, so positions follow
         * the source's current order.
         */
        private NodeLabelLayout[] originalNodeLabels(Node owner)
        {
            GraphLayoutMapper lm = (GraphLayoutMapper) getLayoutGraph();
            return lm.sourceLayout.getNodeLabelLayout(lm.getNodeObject(owner));
        }

        private EdgeLabelLayout[] originalEdgeLabels(Edge owner)
        {
            GraphLayoutMapper lm = (GraphLayoutMapper) getLayoutGraph();
            return lm.sourceLayout.getEdgeLabelLayout(lm.getEdgeObject(owner));
        }

        /**
         * Rejects a label that already has an owner, then installs an array one longer and records
         * the owner before filling it. A label copied from the source is placed where its source
         * label stands in the owner's source list; any other label is appended.
         */
        public void addNodeLabelLayout(Node owner, NodeLabelLayout label)
        {
            LayoutGraph layoutGraph = getLayoutGraph();

            if(hasNodeLabel(layoutGraph, label)) {
                throw new IllegalArgumentException("NodeLabelLayout already added!");
            }
            NodeLabelLayout[] labels = getNodeLabelArray(layoutGraph, owner);
            NodeLabelLayout[] newLabels = new NodeLabelLayout[labels == null ? 1 : labels.length + 1];
            setNodeLabelArray(layoutGraph, owner, newLabels);
            putNodeLabelOwner(layoutGraph, owner, label);
            if(labels != null && labels.length != 0)
            {
                NodeLabelLayout newLabel = originalNodeLabel(label);
                if (newLabel!=null)
                {
                    // insert the label at the position its original has among the source labels
                    NodeIdIndex index = DataProviderFactory.createNodeIdIndex();
                    // index maps each source label to its position in the owner's source label
                    // list.
                    NodeLabelLayout[] original = originalNodeLabels(owner);
                    for (int i=0; i<original.length; i++)
                    {
                        index.setInt(original[i], i);
                    }

                    int newIndex = index.getInt(newLabel);

                    // Copies existing labels while their source position is lower than the new
                    // one's, and stops at the first label without a source counterpart. Example:
                    // source [s0,s1,s2], local [c0,c2], adding c1 for s1: newIndex is 1, c0 is
                    // copied (0<1), c2 stops the scan (2>=1), so c1 lands in slot 1 and c2 shifts
                    // to slot 2.
                    int offs = 0;
                    NodeLabelLayout nll = originalNodeLabel(labels[offs]);
                    for (; (nll!=null) && (index.getInt(nll) < newIndex); )
                    {
                        newLabels[offs] = labels[offs];
                        offs++;
                        // Ends the scan once every existing label comes before the new one, so the
                        // label lands in the last slot.
                        if (offs==labels.length)
                        {
                            nll = null;
                        }
                        else
                        {
                            nll = originalNodeLabel(labels[offs]);
                        }
                    }
                    newLabels[offs] = label;
                    // Shifts the remaining labels one slot right, behind the inserted label.
                    int restLen = labels.length - offs;
                    if (restLen > 0)
                    {
                        System.arraycopy(labels, offs, newLabels, offs+1, restLen);
                    }
                    return;
                }
                // Reached only for a label without a source counterpart: existing labels keep
                // their order and the new one goes last.
                System.arraycopy(labels, 0, newLabels, 0, labels.length);
                newLabels[labels.length] = label;
            } else
            {
                newLabels[0] = label;
            }
        }

        /**
         * Same rules as addNodeLabelLayout for edge labels: duplicates are rejected, labels copied
         * from the source are inserted by source position, and others are appended.
         */
        public void addEdgeLabelLayout(Edge owner, EdgeLabelLayout label)
        {
            LayoutGraph layoutGraph = getLayoutGraph();

            if(hasEdgeLabel(layoutGraph, label)) {
                throw new IllegalArgumentException("EdgeLabelLayout already added!");
            }
            EdgeLabelLayout[] labels = getEdgeLabelArray(layoutGraph, owner);
            EdgeLabelLayout[] newLabels = new EdgeLabelLayout[labels == null ? 1 : labels.length + 1];
            setEdgeLabelArray(layoutGraph, owner, newLabels);
            putEdgeLabelOwner(layoutGraph, owner, label);
            if(labels == null || labels.length == 0) {
                newLabels[0] = label;
            } else {
                EdgeLabelLayout newLabel = originalEdgeLabel(label);
                if (newLabel!=null)
                {
                    // insert the label at the position its original has among the source labels
                    NodeIdIndex index = DataProviderFactory.createNodeIdIndex();
                    EdgeLabelLayout[] original = originalEdgeLabels(owner);
                    for (int i=0; i<original.length; i++)
                    {
                        index.setInt(original[i], i);
                    }

                    int newIndex = index.getInt(newLabel);

                    int offs = 0;
                    // Uses the same scan as the node version. Example: source [t0,t1], local [d1]
                    // for t1, adding d0 for t0: newIndex 0, d1 stops the scan at once, so d0 takes
                    // slot 0 and d1 moves to slot 1.
                    EdgeLabelLayout nll = originalEdgeLabel(labels[offs]);
                    for (; (nll!=null) && (index.getInt(nll) < newIndex); )
                    {
                        newLabels[offs] = labels[offs];
                        offs++;
                        if (offs==labels.length)
                        {
                            nll = null;
                        }
                        else
                        {
                            nll = originalEdgeLabel(labels[offs]);
                        }
                    }
                    newLabels[offs] = label;
                    int restLen = labels.length - offs;
                    if (restLen > 0)
                    {
                        System.arraycopy(labels, offs, newLabels, offs+1, restLen);
                    }
                    return;
                }
                System.arraycopy(labels, 0, newLabels, 0, labels.length);
                newLabels[labels.length] = label;
            }
        }

        /**
         * hasNodeLabel checks these owner entries, so once a label is recorded here, adding the
         * same label again throws.
         */
        private void putNodeLabelOwner(LayoutGraph layoutGraph, Node owner, NodeLabelLayout label)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            graph.nodeLabelOwners.put(label, owner);
        }

        private boolean hasNodeLabel(LayoutGraph layoutGraph, NodeLabelLayout label)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            return graph.nodeLabelOwners.containsKey(label);
        }

        private void putEdgeLabelOwner(LayoutGraph layoutGraph, Edge owner, EdgeLabelLayout label)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            graph.edgeLabelOwners.put(label, owner);
        }

        private boolean hasEdgeLabel(LayoutGraph layoutGraph, EdgeLabelLayout label)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            return graph.edgeLabelOwners.containsKey(label);
        }

        /**
         * Replaces the whole array; callers that grow it must fill the new array themselves, as
         * the add methods do.
         */
        void setNodeLabelArray(LayoutGraph layoutGraph, Node owner, NodeLabelLayout[] labels)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            graph.nodeLabelLayouts.set(owner, labels);
        }

        NodeLabelLayout[] getNodeLabelArray(LayoutGraph layoutGraph, Node owner)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            return (NodeLabelLayout[])graph.nodeLabelLayouts.get(owner);
        }

        /**
         * Drops only the owner link, leaving the owner's label array and the link to the source
         * label as they are.
         */
        void removeNodeLabelOwner(LayoutGraph layoutGraph, NodeLabelLayout label)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            graph.nodeLabelOwners.remove(label);
        }

        /**
         * Replaces the whole edge label array for the owner; addEdgeLabelLayout installs the grown
         * array here before filling it.
         */
        void setEdgeLabelArray(LayoutGraph layoutGraph, Edge owner, EdgeLabelLayout[] labels)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            graph.edgeLabelLayouts.set(owner, labels);
        }

        EdgeLabelLayout[] getEdgeLabelArray(LayoutGraph layoutGraph, Edge owner)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            return (EdgeLabelLayout[])graph.edgeLabelLayouts.get(owner);
        }

        /**
         * Removes only the owner entry, so hasEdgeLabel stops reporting the label while the label
         * arrays stay as they are.
         */
        void removeEdgeLabelOwner(LayoutGraph layoutGraph, EdgeLabelLayout label)
        {
            GraphLayoutMapper graph = (GraphLayoutMapper)layoutGraph;
            graph.edgeLabelOwners.remove(label);
        }
    }
}
