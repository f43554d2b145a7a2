/*
 * Command-line driver. main checks the arguments against the LAYOUTERS keys, builds the graph with
 * read, runs a newly made layouter, and prints the result, in that order. read attaches node ids
 * under Layouter.NODE_ID_DPKEY, which print looks up for every node; the grouping providers are
 * added only if some line names a parent. Exit code 2 means bad usage, and 1 means the layouter
 * threw a GraphException.
 */
package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import dalrarel.circular.CircularLayouter;
import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.GraphException;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.layout.grouping.ContextLayouter;
import dalrarel.layout.grouping.FixedGroupStackLayouter;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.Layouter;
import dalrarel.layout.mapping.ParallelEdgeLayouter;
import dalrarel.layout.orthogonal.cluster.OrthogonalLayouter;
import dalrarel.layout.tree.HVTreeLayouter;
import dalrarel.radial.RadialLayouter;
import dalrarel.layout.tree.GenericTreeLayouter;
import dalrarel.layout.tree.HVTreeLayouter;
import dalrarel.layout.tree.TreeLayouter;
import layout.balance.TreeCoreLayouter;
import layout.partition.OrganicLayouter;
import layout.seriesparallel.SeriesParallelLayouter2;

/**
 * Reads a small text graph, runs the layouter named on the command line and prints each node's
 * box and each edge's path.
 *
 * <pre>
 * node ID WIDTH HEIGHT [GROUP]
 * group ID [PARENT]
 * edge SOURCE TARGET
 * # comment
 * </pre>
 */
public class LayoutExample {
    /**
     * Maps each name to a factory, kept in insertion order so the usage line lists the names as
     * registered. Each run gets its own layouter from the Supplier.
     */
    static final Map LAYOUTERS = new LinkedHashMap();

    static {
        LAYOUTERS.put("hvtree", (Supplier) HVTreeLayouter::new);
        // The wrapping layouters take a new HVTreeLayouter as their core.
        LAYOUTERS.put("parallel", (Supplier) () -> new ParallelEdgeLayouter(new HVTreeLayouter()));
        LAYOUTERS.put("circular", (Supplier) CircularLayouter::new);
        LAYOUTERS.put("context", (Supplier) () -> new ContextLayouter(new HVTreeLayouter()));
        LAYOUTERS.put("fixedstack", (Supplier) () -> new FixedGroupStackLayouter(new HVTreeLayouter()));
        LAYOUTERS.put("layered", (Supplier) TreeCoreLayouter::new);
        LAYOUTERS.put("organic", (Supplier) OrganicLayouter::new);
        LAYOUTERS.put("radial", (Supplier) RadialLayouter::new);
        LAYOUTERS.put("orthogonal", (Supplier) OrthogonalLayouter::new);
        LAYOUTERS.put("seriesparallel", (Supplier) SeriesParallelLayouter2::new);
        LAYOUTERS.put("tree", (Supplier) TreeLayouter::new);
        LAYOUTERS.put("generictree", (Supplier) GenericTreeLayouter::new);
    }

    public static void main(String[] args) throws IOException {
        // Exactly two arguments are expected: the layouter name and the file.
        if (args.length != 2 || !LAYOUTERS.containsKey(args[0])) {
            // With a bad name the message reads usage: LayoutExample
            // hvtree|parallel|...|generictree FILE.
            System.err.println("usage: LayoutExample " + String.join("|", LAYOUTERS.keySet()) + " FILE");
            System.exit(2);
        }
        final LayoutGraph graph = read(args[1]);
        // The map holds raw Suppliers, so the result is cast, and every entry must produce a
        // Layouter.
        final Layouter layouter = (Layouter) ((Supplier) LAYOUTERS.get(args[0])).get();
        try {
            layouter.doLayout(graph);
        } catch (GraphException e) {
            System.err.println("refused: " + e.getMessage());
            System.exit(1);
        }
        print(graph);
    }

    /** Reads the graph; groups become group nodes under the grouping keys. */
    static LayoutGraph read(String file) throws IOException {
        final GraphBase graph = new GraphBase();
        // Maps each id to its node so edge lines can find their ends. A repeated id sends later
        // edges to the newer node, while the older node stays in the graph.
        final Map nodes = new LinkedHashMap();
        final NodeMap ids = graph.createNodeMap();
        final NodeMap parents = graph.createNodeMap();
        final NodeMap groupFlags = graph.createNodeMap();
        // Becomes true only once some node or group line names a parent.
        boolean grouped = false;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A blank line splits into one empty token, which the next check skips.
                final String[] t = line.trim().split("\\s+");
                // A line is a comment only when its first token starts with '#'.
                if (t[0].isEmpty() || t[0].startsWith("#")) {
                    continue;
                }
                if (t[0].equals("node") || t[0].equals("group")) {
                    final Node v = graph.createNode();
                    nodes.put(t[1], v);
                    ids.set(v, t[1]);
                    final boolean group = t[0].equals("group");
                    groupFlags.setBool(v, group);
                    // A node line is node ID WIDTH HEIGHT GROUP, so its parent is token 4; a group
                    // line is group ID PARENT, so its parent is token 2.
                    final int parentAt = group ? 2 : 4;
                    if (t.length > parentAt) {
                        parents.set(v, t[parentAt]);
                        grouped = true;
                    }
                    if (!group) {
                        // Only node lines get a size. Missing or non-numeric size tokens throw out
                        // of read, and main does not catch those exceptions.
                        graph.setSize(v, Double.parseDouble(t[2]), Double.parseDouble(t[3]));
                    }
                } else if (t[0].equals("edge")) {
                    // Both ends must be declared on earlier lines; an unknown id gives null here.
                    graph.createEdge((Node) nodes.get(t[1]), (Node) nodes.get(t[2]));
                } else {
                    // Any other keyword stops reading the file.
                    throw new IOException("unknown line: " + line);
                }
            }
        }
        graph.addDataProvider(Layouter.NODE_ID_DPKEY, ids);
        if (grouped) {
            // One id map serves both id keys; parents holds the parent ids as strings.
            graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
            graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
            graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groupFlags);
        }
        return graph;
    }

    static void print(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            // A 30 by 20 node at the origin prints as node a 0.0 0.0 30.0 20.0.
            System.out.printf("node %s %.1f %.1f %.1f %.1f%n", id(graph, v), graph.getX(v), graph.getY(v),
                    graph.getWidth(v), graph.getHeight(v));
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final StringBuilder path = new StringBuilder();
            // Prints one x,y pair for each point in the edge's path list.
            for (Object o : graph.getPathList(e)) {
                final PointD p = (PointD) o;
                path.append(String.format(" %.1f,%.1f", p.x, p.y));
            }
            System.out.println("edge " + id(graph, e.source()) + " " + id(graph, e.target()) + path);
        }
    }

    private static Object id(LayoutGraph graph, Node v) {
        // Reads the provider that read attached, so both ends of an edge print by their ids.
        return graph.getDataProvider(Layouter.NODE_ID_DPKEY).get(v);
    }
}
