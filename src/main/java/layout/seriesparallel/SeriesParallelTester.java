/*
 * Works on parts, each a source, a target and an optional tree node, kept per node in outgoing and
 * incoming lists; every graph edge starts as a part. A work queue of nodes drives the reductions:
 * each visit merges the parallel parts leaving the node, then, if one part enters and one leaves,
 * joins them into one. Without a tree graph the same reductions run with no tree nodes built.
 */
package layout.seriesparallel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.util.DataProviderFactory;

/**
 * Tells series-parallel graphs and builds their decomposition trees. A graph is series-parallel
 * when it reduces to one edge by two steps: parallel edges become one, and a node with one in-edge
 * and one out-edge goes, its two edges becoming one. A single node without edges is one too.
 */
final class SeriesParallelTester {
  private final Graph tree;
  private final NodeMap entries;
  /**
   * Insertion-ordered, so the first queue holds the nodes in the graph's order. Nodes stay as keys
   * after their parts are gone.
   */
  private final Map outs = new LinkedHashMap();
  private final Map ins = new LinkedHashMap();

  private SeriesParallelTester(Graph tree) {
    this.tree = tree;
    this.entries = tree != null ? DataProviderFactory.createNodeMap() : null;
  }

  static boolean isSeriesParallel(Graph graph) {
    return test(graph, null, null);
  }

  /**
   * Whether the graph is series-parallel. With a tree graph given, the reductions build the
   * decomposition tree in it: a leaf for each edge, a series node with two children (first the
   * upper part) for each node that goes, a parallel node with a child for each part side by side;
   * the root stands for the whole graph. Its provider under the decomposition key gives each tree
   * node its DecompositionEntry. With a router given, the graph is tested without the group
   * nodes the router hides for the layout.
   */
  static boolean test(Graph graph, Graph tree, SeriesParallelRouter router) {
    if (router == null) {
      return test(graph, tree);
    }
    // Pending changes are applied before testing, and the reverse step sits in finally, so it runs
    // even if the test throws.
    router.processPending();
    try {
      return test(graph, tree);
    } finally {
      router.processPendingReverse();
    }
  }

  private static boolean test(Graph graph, Graph tree) {
    if (graph.edgeCount() == 0) {
      // A graph with no edges counts only when it is a single node; zero nodes gives false.
      return graph.nodeCount() == 1;
    }
    final SeriesParallelTester t = new SeriesParallelTester(tree);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      t.outs.put(nc.node(), new ArrayList());
      t.ins.put(nc.node(), new ArrayList());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      t.add(new Part(e.source(), e.target(), t.node(0, e.source(), e.target(), e)));
    }
    int removed = 0;
    final Deque queue = new ArrayDeque(t.outs.keySet());
    while (!queue.isEmpty()) {
      final Node v = (Node) queue.pop();
      t.mergeParallel(v, queue);
      final List in = (List) t.ins.get(v);
      final List out = (List) t.outs.get(v);
      // The check that the two parts differ excludes a loop at v, since such a part would be both
      // its in-part and its out-part.
      if (in.size() == 1 && out.size() == 1 && in.get(0) != out.get(0)) {
        final Part a = (Part) in.get(0);
        final Part b = (Part) out.get(0);
        t.remove(a);
        t.remove(b);
        final Node s = t.node(1, a.source, b.target, a.node != null ? t.entry(a.node).getEdge() : null);
        if (s != null) {
          tree.createEdge(s, a.node);
          tree.createEdge(s, b.node);
        }
        t.add(new Part(a.source, b.target, s));
        // Both ends are queued again, as the new part may now run parallel to another at the
        // source or let a series step happen at either end.
        queue.push(a.source);
        queue.push(b.target);
        removed++;
      }
    }
    if (tree != null) {
      tree.addDataProvider(SeriesParallelKeys.DECOMPOSITION_KEY, t.entries);
    }
    int parts = 0;
    for (Iterator it = t.outs.values().iterator(); it.hasNext(); ) {
      parts += ((List) it.next()).size();
    }
    // Each series step removes one node, so all but the two terminals must go. Example: the path
    // a, b, c reduces b, making removed 1 = 3 - 2 with one part left, so the result is true.
    return removed == graph.nodeCount() - 2 && parts == 1;
  }

  /** Merges the parts that leave the node towards the same node; their target is queued again. */
  private void mergeParallel(Node v, Deque queue) {
    final List out = (List) outs.get(v);
    for (int i = 0; i < out.size(); i++) {
      final Part a = (Part) out.get(i);
      // Counting j down means removing b never shifts a position still to be visited, and a stays
      // at i below j.
      for (int j = out.size() - 1; j > i; j--) {
        final Part b = (Part) out.get(j);
        if (b.target == a.target) {
          remove(b);
          a.node = parallel(a, b);
          queue.push(a.target);
        }
      }
    }
  }

  /** The tree node for a and b side by side: a's, if it is a parallel node, else a new one. */
  private Node parallel(Part a, Part b) {
    if (tree == null) {
      return null;
    }
    Node p = a.node;
    // A new parallel node is needed unless a's node already is one; the new node keeps a's
    // representative edge.
    if (entry(p).getType() != 2) {
      p = node(2, a.source, a.target, entry(a.node).getEdge());
      tree.createEdge(p, a.node);
    }
    // A parallel b is dissolved into p, its children re-hung and its node removed, so no parallel
    // node has a parallel child.
    if (entry(b.node).getType() == 2) {
      for (EdgeCursor ec = b.node.outEdges(); ec.ok(); ec.next()) {
        tree.createEdge(p, ec.edge().target());
      }
      tree.removeNode(b.node);
    } else {
      tree.createEdge(p, b.node);
    }
    return p;
  }

  private Node node(int type, Node source, Node sink, Edge edge) {
    if (tree == null) {
      return null;
    }
    final Node n = tree.createNode();
    entries.set(n, new DecompositionEntry(type, source, sink, edge));
    return n;
  }

  private DecompositionEntry entry(Node n) {
    return (DecompositionEntry) entries.get(n);
  }

  private void add(Part p) {
    ((List) outs.get(p.source)).add(p);
    ((List) ins.get(p.target)).add(p);
  }

  private void remove(Part p) {
    ((List) outs.get(p.source)).remove(p);
    ((List) ins.get(p.target)).remove(p);
  }

  /** A part of the graph between two nodes, and its node in the tree. */
  private static class Part {
    final Node source;
    final Node target;
    Node node;

    Part(Node source, Node target, Node node) {
      this.source = source;
      this.target = target;
      this.node = node;
    }
  }
}
