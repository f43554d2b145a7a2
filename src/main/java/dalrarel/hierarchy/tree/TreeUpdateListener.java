package dalrarel.hierarchy.tree;

import dalrarel.graph.base.Node;
import dalrarel.core.selection.GenericNodeRealizer;
import dalrarel.selection.NodeLabel;
import dalrarel.selection.NodeRealizer;
import dalrarel.selection.RealizerChangeEvent;
import dalrarel.selection.RealizerChangeListener;

/**
 * Detects changes to the label texts of nodes and notifies the
 * hierarchy model of the graph accordingly.
 */
public class TreeUpdateListener implements RealizerChangeListener {
  /**
   * Only label text changes and realizer replacements on nodes produce a model change event.
   * Graphs without a hierarchy model are ignored.
   */
  public void onRealizerChange(RealizerChangeEvent rce) {
    final HierarchyModel hier = HierarchyModel.forGraph(rce.getGraph2D());
    if (hier != null) {
      String prop = rce.getPropertyName();
      Node n = null;
      if ((rce.getTarget() instanceof NodeLabel) &&
          "text".equals(prop)) {
        n = ((NodeLabel)rce.getTarget()).getNode();
      } else if ((rce.getTarget() instanceof Node) &&
                 "realizer".equals(prop)) {
        n = (Node)rce.getTarget();
        final NodeRealizer oldNR = (NodeRealizer)rce.getOldValue();
        final NodeRealizer newNR = (NodeRealizer)rce.getNewValue();
        // A replaced realizer with the same label text fires nothing unless the new one is a
        // GenericNodeRealizer. If either realizer is null, the event fires. The old realizer's
        // label text must not be null.
        if (oldNR != null && newNR != null) {
          // if the node realizer was replaced and the label texts match
          // the event is ignored, unless the new realizer is a generic
          // node realizer
          if (oldNR.getLabelText().equals(newNR.getLabelText()) &&
              !(newNR instanceof GenericNodeRealizer)) {
            return;
          }
        }
      }
      if (n != null) {
        hier.fireModelChanged(new ModelChangeEvent(hier,
            (byte) 2,
            n.getGraph(),n));
      }
    }
  }
}
