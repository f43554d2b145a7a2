/*
 * Moves graph nodes between graphs of a hierarchy by drag and drop in a JTree. createTransferable
 * wraps the tree's selected paths in a NodeTransferable, and importData reads them back under the
 * same flavor on drop. It takes the tree's selection path as the target and asks the hierarchy
 * model to move the dropped nodes there. refreshViews then redraws the root view and the child
 * view of each listed folder, and MOVE is the only action offered.
 */
package dalrarel.hierarchy.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import dalrarel.graph.base.Graph;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeList;
import dalrarel.selection.Graph2DView;

/**
 *  Handles moving tree nodes around with drag & drop.
 */
public class TreeTransferHandler extends TransferHandler {

  private HierarchyModel hierarchy;

  /**
   * Creates a new data transfer handler instance for the given hierarchically
   * structured graph.
   * @param hier the hierarchy of the graph
   */
  public TreeTransferHandler(HierarchyModel hier) {
    this.hierarchy = hier;
  }

  protected Transferable createTransferable(JComponent c) {
    JTree tree = (JTree) c;
    TreePath[] paths = tree.getSelectionPaths();
    // The array is stored in the transferable without copying.
    return new NodeTransferable(paths);
  }

  public int getSourceActions(JComponent c) {
    return MOVE;
  }

  public boolean importData(JComponent c, Transferable t) {
    if (canImport(c, t.getTransferDataFlavors())) {
      try {
        TreePath[] transferPaths = (TreePath[]) t.getTransferData(
                NodeTransferable.flavor);

        JTree tree = (JTree) c;

        // The target is the tree's first selected path at drop time, not the point under the
        // cursor; with no selection nothing moves, yet the views refresh and true is returned.
        TreePath dest = tree.getSelectionPath();
        if (dest != null) {
          NodeList nodes = new NodeList();
          for (int i = 0; i < transferPaths.length; i++) {
            Object lastPathObj = transferPaths[i].getLastPathComponent();
            if (lastPathObj instanceof Node) {
              // Path ends that are not nodes, such as graphs, are skipped.
              nodes.add(lastPathObj);
            }
          }
          Object destObject = dest.getLastPathComponent();
          if (destObject instanceof Node) {
            Node pnode = (Node) destObject;
            // Dropping on a nested node redirects to its parent node; with no parent, destObject
            // becomes the node's graph so the move at 814 targets the root.
            if (hierarchy.isNested(pnode)) {
              // if the node is part of a subgraph, move the nodes to its parent
              Node parent = hierarchy.getParentNode(pnode);
              if (parent == null) {
                destObject = ((Node) destObject).getGraph();
              } else {
                pnode = parent;
              }
            }
            // A target that has neither a child graph nor folder status leaves the nodes in place.
            if (hierarchy.hasChildGraph(pnode) || hierarchy.isFolder(pnode)) {
              hierarchy.moveNodes(nodes, pnode);
            }
          }
          if (destObject instanceof Graph) {
            // this action moves nodes to the root
            hierarchy.moveNodes(nodes, null);
          }
        }
        // True is returned whether or not any node was actually moved.
        refreshViews();
        return true;
      } catch (UnsupportedFlavorException ufe) {
      } catch (IOException ieo) {
      }
    }
    return false;
  }

  private void refreshViews() {
    ((Graph2DView) hierarchy.getRootGraph()).updateViews();
    // Each listed node's child graph is cast to Graph2DView, so the root graph and these child
    // graphs must all be views.
    NodeList folders = hierarchy.getNodeList(hierarchy.getRootGraph(), true);
    for (NodeCursor nc = folders.cursor(); nc.ok(); nc.next()) {
      Node folder = nc.node();
      ((Graph2DView) hierarchy.getChildGraph(folder)).updateViews();
    }
  }

  public boolean canImport(JComponent c, DataFlavor[] flavors) {
    for (int i = 0; i < flavors.length; i++) {
      if (NodeTransferable.flavor.equals(flavors[i])) {
        return true;
      }
    }
    return false;
  }

  static class NodeTransferable implements Transferable {

    private TreePath[] paths;
    static DataFlavor flavor;

    static {
      try {
        // A JVM-local MIME type naming the TreePath array class lets the selected paths pass
        // within the same JVM without serialization.
        String mimeType = DataFlavor.javaJVMLocalObjectMimeType +
			  "; class=\"" + (new TreePath[0]).getClass().getName() + "\"";
        flavor = new DataFlavor(mimeType);
      } catch (java.lang.ClassNotFoundException cnfe) {
        // If the class lookup fails, flavor stays null.
        cnfe.printStackTrace();
      }
    }

    NodeTransferable(TreePath[] tpath) {
      paths = tpath;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{flavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flav) {
      return (flavor.equals(flav));
    }

    public Object getTransferData(DataFlavor flav)
            throws UnsupportedFlavorException, IOException {
      if (flavor.equals(flav)) {
        return paths;
      } else {
        throw new UnsupportedFlavorException(flav);
      }
    }
  }
}
