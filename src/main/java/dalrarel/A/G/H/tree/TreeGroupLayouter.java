/*
 * Lays out a grouped tree so that each top-level group root becomes a column as tall as the whole
 * drawing. It first finds the roots: nodes flagged as root whose parent id names no node in this
 * graph. Each root gets a descriptor with inset-based offsets, and every node is mapped to its
 * root's descriptor, or to one shared descriptor, in a temporary ORDER_KEY map. During the core
 * layout, the parent-id provider is swapped and both providers are restored afterwards. Finally
 * the roots are sized to one common height, and roots that own no nodes are placed beside the
 * others.
 */
package dalrarel.A.G.H.tree;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import dalrarel.graph.base.DataProvider;
import dalrarel.graph.base.EdgeCursor;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.Dimension2D;
import dalrarel.graph.geom.DoubleInsets;
import dalrarel.layout.mapping.AbstractLayoutStage;
import dalrarel.layout.mapping.EdgeShifter;
import dalrarel.layout.mapping.LayoutGraph;
import dalrarel.layout.mapping.NodeLayout;
import layout.balance.TreeCoreLayouter;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.graph.util.ChildOrder;
import dalrarel.graph.util.NumberComparator;
import dalrarel.graph.util.ObjectDataProvider;

/** 
 * Layout stage that places the root nodes of a grouped tree side by side and
 * lets the core layouter arrange the remaining nodes below them.
 */
public class TreeGroupLayouter extends AbstractLayoutStage {

    /** 
   * Specifies whether or not the placement is reversed.
   */
  private boolean reversed;

    /** 
   * The spacing between neighboring groups.
   */
  private double spacing;
  
  /** 
   * Retrieves the spacing between neighboring groups.
   */
  public double getSpacing(){
    return spacing;
  }
  
  /** 
   * Controls the spacing between neighboring groups.
   */
  public void setSpacing(double newSpacing){
    spacing = newSpacing;
  }

  /** 
   * Retrieves if the placement is reversed.
   */
  public boolean getReversed(){
    return reversed;
  }
  
  /** 
   * Controls if the placement is reversed.
   */
  public void setReversed(boolean newReversed){
    reversed = newReversed;
  }
  
  /**
   * Needs a core layouter, because every path through doLayout delegates to it.
   */
  public boolean canLayout(LayoutGraph graph) {
    return (getCoreLayouter()!=null) && getCoreLayouter().canLayout(graph);
  }

  public void doLayout(final LayoutGraph graph) {
    if (graph.isEmpty()) return;
    
    final DataProvider rootNodeMap = graph.getDataProvider(LayoutDataKeys.ROOT_KEY);
    final DataProvider idMap = graph.getDataProvider(LayoutDataKeys.ID_KEY);
    final DataProvider parentIdMap = graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY);
      
    // Without all three providers no grouping can be recovered, so the graph is passed unchanged
    // to the core layouter.
    if (rootNodeMap==null || idMap==null || parentIdMap==null) {
      getCoreLayouter().doLayout(graph);
      return;
    }

    // Holds the id of every node, so that a parent id outside this set marks a node as top-level.
    HashSet ids = new HashSet();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      ids.add(idMap.get(nc.node()));
      nc.next();
    }
    NodeList roots = new NodeList();
    Map descriptorMap = new HashMap();
    Map idToNode = new HashMap();
    
    int k = 0;
    final DataProvider insetsProvider = graph.getDataProvider(LayoutDataKeys.INSETS_KEY);
    final DataProvider sizeProvider = graph.getDataProvider(LayoutDataKeys.SIZE_KEY);
      
    nc = graph.nodes();
    while (nc.ok()){
      final Node node = nc.node();
      idToNode.put(idMap.get(node), node);
      // The contains check keeps a node from being added twice as a root.
      if (rootNodeMap.getBool(node) && !(ids.contains(parentIdMap.get(node))) && !roots.contains(node)){
        roots.add(node);
        final NodeSortKey key = new NodeSortKey(graph, node, k++);
        final SubtreeDescriptor descriptor = new SubtreeDescriptor(key);
        descriptor.setOffsetB(0);
        descriptor.setOffsetA(0);
        if (insetsProvider!=null) {
          DoubleInsets insets = DoubleInsets.from(insetsProvider.get(node));
          if (insets!=null) {
            descriptor.setOffsetA(insets.left);
            descriptor.setOffsetB(insets.right);
          }
        }
        if (sizeProvider!=null) {
          Object size = sizeProvider.get(node);
          if (size instanceof Dimension2D) {
            descriptor.setWidthHint(((Dimension2D)size).getWidth());
          }
        }
        
        // baseX and baseY keep the inset offsets before any spacing or extent is added, so the
        // later placement can subtract exactly those additions.
        descriptor.baseX = descriptor.getOffsetA();
        descriptor.baseY = descriptor.getOffsetB();
        descriptor.setOffsetB(descriptor.getOffsetB()+spacing);
        descriptor.setReversed(reversed);
        descriptorMap.put(node, descriptor);

      }
      nc.next();
    }

    final ChildOrder order = new ChildOrder(graph);
    // Orders roots by comparing their descriptors. It only works for nodes that are keys in
    // descriptorMap, which holds only roots.
    final Comparator comparator = new Comparator(){
      public int compare(Object o1, Object o2) {
        final Comparable d1 = (Comparable)descriptorMap.get(o1);
        final Comparable d2 = (Comparable)descriptorMap.get(o2);
        return d1.compareTo(d2);
      }
    };
    
    order.setRoots(roots);
    EdgeCursor ec = order.cursor(); 
    while (ec.ok()){
      EdgeShifter.shift(graph, ec.node());
      ec.next();
    }

    // graph.isEmpty() is tested again after the shift loop. In this branch every root takes the
    // tallest root height h and is placed left to right from x=0. For example, widths 40 and 60
    // with spacing 10 give x=0 and x=50.
    if (graph.isEmpty()) {
      // only the roots remain: line them up side by side
      order.reset();
      if (reversed){
        roots.sort(comparator);
      }
      double h = 0;
      nc = roots.cursor();
      while (nc.ok()){
        h = Math.max(h,graph.getLayout(nc.node()).getHeight());  
        nc.next();
      }
      
      double x = 0;

      nc = roots.cursor();
      while (nc.ok()){
        final NodeLayout nl = graph.getLayout(nc.node());
        nl.setSize(nl.getWidth(),h);
        nl.setLocation(x, 0);
        x += nl.getWidth()+spacing; 
        nc.next();
      }
      return;
    }
    
    // Shared descriptor for nodes that have no root among their ancestors. Its key has a null node
    // and so sorts before every root key.
    final NodeDescriptor parent = new NodeDescriptor(new NodeSortKey(graph, null, ++k));
    parent.setReversed(false);
    parent.setOffsetA(0);
    parent.setOffsetB(spacing);
    
    // When a node's parent is a root, this returns the root's own parent id instead, so during the
    // core layout a root's children appear to hang where the root does.
    final ObjectDataProvider tempParentIdProvider = new ObjectDataProvider(){
      public Object get(Object dataHolder) {
        final Object parentId = parentIdMap.get(dataHolder);
        final Object n = idToNode.get(parentId);
        if (roots.contains(n)) {
          return parentIdMap.get(n);
        }
        return parentId;
      }      
    };
    
    graph.removeDataProvider(LayoutDataKeys.PARENT_ID_KEY);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, tempParentIdProvider);
    
    final NodeMap nm = graph.createNodeMap();

    // Walks each node's ancestor chain through the original parent ids. The first ancestor that is
    // a root decides the node's descriptor, and a parent id outside the graph selects the shared
    // parent instead. For example, c with parent b and b with parent root r maps to r's
    // descriptor. A root itself has an outside parent id, so it maps to the shared parent.
    final Set rootsUsed = new HashSet();
    nc = graph.nodes(); 
    while (nc.ok()) {
      Node n = nc.node();
      Object parentId = parentIdMap.get(n);
      while (true) {
        if (!ids.contains(parentId)) {
          nm.set(nc.node(), parent);
          break;
        }
        n = (Node)idToNode.get(parentId);
        if (roots.contains(n)) {
          nm.set(nc.node(), (NodeDescriptor)descriptorMap.get(n));
          rootsUsed.add(n);
          break;
        }
        parentId = parentIdMap.get(n);
      }
      nc.next();
    }    
    // In reversed mode, roots that own no nodes still need room. Their width plus spacing is added
    // to the offsetA of the next used root, or, once a used root has been seen, to that root's
    // offsetB. With roots U1 (width 30), R, U2 (width 20) and spacing 10, R gets offsetA += 40 and
    // offsetB += 30.
    if (rootsUsed.size()!=roots.size() && reversed){
      roots.sort(comparator);
      double extent = 0;
      NodeDescriptor last = null;
      nc = roots.cursor(); 
      while (nc.ok()){
        Node n = nc.node();
        NodeDescriptor descriptor = (NodeDescriptor)descriptorMap.get(n);
        
        if (!rootsUsed.contains(n)) {
          double width = graph.getLayout(n).getWidth();
          if (last==null) {
            extent += width + spacing;
          } else {
            last.setOffsetB(last.getOffsetB() + width + spacing);
          }
        } else {
          descriptor.setOffsetA(descriptor.getOffsetA()+extent);
          extent = 0;
          last = descriptor;
        }
        nc.next();
      }
    }

    // Any ORDER_KEY provider already present is kept in key and put back after the core layout,
    // together with the original parent-id provider.
    final DataProvider key = graph.getDataProvider(TreeCoreLayouter.ORDER_KEY);
    if (key!=null) {
      graph.removeDataProvider(key);
    }
    graph.addDataProvider(TreeCoreLayouter.ORDER_KEY, nm);
    getCoreLayouter().doLayout(graph);
    graph.removeDataProvider(LayoutDataKeys.PARENT_ID_KEY);
    graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parentIdMap);
    graph.removeDataProvider(TreeCoreLayouter.ORDER_KEY);
    if (key!=null){
      graph.addDataProvider(TreeCoreLayouter.ORDER_KEY, key);
    }
    graph.disposeNodeMap(nm);
    final Rectangle bounds = graph.getBoundingBox();
    order.reset();
    
    // The root columns span the laid-out bounds, widened by the largest top and bottom inset of
    // any root, or by 10 on each side when there is no insets provider.
    double top = bounds.y;
    double bottom = bounds.y+bounds.height;
    if (insetsProvider!=null) {
      nc=roots.cursor();
      while (nc.ok()) {
        final DoubleInsets insets = DoubleInsets.from(insetsProvider.get(nc.node()));
        if (insets!=null){
          top = Math.min(bounds.y-insets.top, top);
          bottom = Math.max(bounds.y+bounds.height+insets.bottom, bottom);
        }
        nc.next();
      }
    }else{
      top-=10;
      bottom+=10;
    }
    double h = bottom-top;
  
    // The common height h is raised to any larger preferred root height from the size provider.
    boolean hasPreferredSize = false;
    if (sizeProvider!=null){
      nc=roots.cursor();
      while (nc.ok()){
        Object size = sizeProvider.get(nc.node());
        if (size instanceof Dimension2D) {
          final double ph = ((Dimension2D)size).getHeight();
          if (h<ph) {
            h = ph;
          }
        }
        nc.next();
      }
    }
    
    double lastRightLocation = Double.NaN;
    double lastLeftLocation = -Double.MAX_VALUE;
    boolean reason = hasPreferredSize;
    // With no used roots, placement starts at the right edge of the shared parent's span, and
    // reason is set at once, so no roots are placed leftwards.
    if (rootsUsed.isEmpty()){
      reason = true;
      lastLeftLocation = lastRightLocation = parent.getBase()+parent.getExtent(); 
    }
    Node ec2 = null;
      NodeDescriptor descriptor = null;
      
    nc = roots.cursor();
    while (nc.ok()){
      ec2 = nc.node();
      descriptor = (NodeDescriptor)descriptorMap.get(ec2);
      final NodeLayout nl = graph.getNodeLayout(ec2);
      int level = descriptor.getLevel();

        if (level>=0){

        double offsetA = 0;
        double offsetB = 0;
        // The offsets added beyond the stored base values (spacing and space for unused roots) are
        // cut from the span. For example, offsetA 45 with baseX 5, and offsetB 15 with baseY 5,
        // give width extent-50 at base+40.
        if (descriptor instanceof SubtreeDescriptor){
          final SubtreeDescriptor td = (SubtreeDescriptor)descriptor;
          offsetA = (descriptor.getOffsetA()-td.baseX);
          offsetB = (descriptor.getOffsetB()-td.baseY);
        }
        
        nl.setSize(descriptor.getExtent()-(offsetA+offsetB), h);
        nl.setLocation(descriptor.getBase()+offsetA, top);
        
        lastRightLocation = nl.getX()+nl.getWidth();
        // lastLeftLocation tracks the rightmost edge reached so far. Non-reversed mode appends
        // unplaced roots after it.
        lastLeftLocation = Math.max(lastRightLocation, lastLeftLocation);
        // Only the first root placed here triggers this, because reason becomes true right after.
        // The cursor is moved to that root and then stepped backwards, so every earlier root in
        // the sorted list is placed right to left, each spacing apart.
        if (!reason && reversed) {
          // place the unused roots in front of this one, right to left
          NodeCursor nc2 = roots.cursor();
          while (nc2.ok()) {
            if (nc2.current()==ec2) {
              break;
            }
            nc2.next();
          }
          nc2.prev();
          double x = nl.getX();
          while (nc2.ok()) {
            final NodeLayout nl2 = graph.getNodeLayout(nc2.node());
            nl2.setSize (nl2.getWidth(), h);
            nl2.setLocation(x - nl2.getWidth()-spacing, top);
            x-=nl2.getWidth()+spacing;
            nc2.prev();
          }
        }

        reason = true;
      } else if (reason && reversed) {
        nl.setSize(nl.getWidth(), h);
        nl.setLocation(lastRightLocation + spacing, top);
        lastRightLocation = nl.getX()+nl.getWidth();
      }
      nc.next();      
    }

    
    // In non-reversed mode, every root with a negative level is appended in list order after the
    // rightmost edge reached.
    if (!reversed) {
      nc = roots.cursor();
    while (nc.ok()){
      ec2 = nc.node();
      descriptor = (NodeDescriptor)descriptorMap.get(ec2);
      if (descriptor.getLevel()<0) {
          final NodeLayout nl = graph.getNodeLayout(nc.node());
        nl.setSize(nl.getWidth(), h);
        nl.setLocation(lastLeftLocation + spacing, top);
        lastLeftLocation = nl.getX()+nl.getWidth();
      }
      nc.next();
      
    }
    }
  }

  private static class SubtreeDescriptor extends NodeDescriptor{
    private SubtreeDescriptor(Comparable key) {
      super(key);
    }
    double baseX;
    double baseY;
  }

  /**
   * Orders keys by the horizontal center of their node's layout, with ties broken by creation
   * index. A key with a null node sorts first and equals only keys that also have a null node.
   */
  private static class NodeSortKey implements Comparable{
    private final Node node;
    private final LayoutGraph graph;
    private int index;
    public NodeSortKey(LayoutGraph graph, Node node, int index) {
      this.node = node;
      this.graph = graph;
      this.index = index;
    }

    public int compareTo(Object o) {
      final NodeSortKey other = (NodeSortKey)o;
      if (node==null){
        return o!=this && other.node!=null?-1:0;
      }
      if (other.node==null) return 1;
      final NodeLayout l1 = graph.getLayout(node);
      final NodeLayout l2 = graph.getLayout(other.node);
      // For example, x=0 with width 40 (center 20) against x=30 with width 10 (center 35) yields a
      // negative result.
      int res = NumberComparator.compare(l1.getX() + l1.getWidth() * 0.5,
                         l2.getX() + l2.getWidth() * 0.5);
      if (res == 0) {
        res = NumberComparator.compare(index, other.index);
      }
      return res;
    }
  }


}
