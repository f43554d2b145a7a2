package dalrarel.hierarchy.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;

import dalrarel.selection.Graph2DView;

/**
 *  A JTree component for representing hierarchically nested
 *  graphs. The configured selection model ({@link GraphTreeSelectionModel})
 *  synchronizes its state with the corresponding Graph2DView,
 *  and a cell renderer
 *  visualizes the graph hierarchy.
 *  If the root graph of the hierarchy model
 *  is a Graph2DView instance this component
 *  additionally supports editing its cells.
 */
public class GraphTree extends JTree {

  public GraphTree(HierarchyModel hierarchy) {
    this(hierarchy, new HierarchyTreeModel(hierarchy));
  }

	public GraphTree(HierarchyModel hierarchy, TreeModel treeModel) {
		super(treeModel);
		setLargeModel(true);
		setSelectionModel(new GraphTreeSelectionModel(hierarchy));
		setCellRenderer(new GraphTreeCellRenderer());
		// Cells are editable only when the root graph is a Graph2DView.
		if (hierarchy.getRootGraph() instanceof Graph2DView) {
			setEditable(true);
			setCellEditor(new DefaultTreeCellEditor(this,
					new DefaultTreeCellRenderer()));
		}
		setLargeModel(true);
	}

  /**
   * Detaches tree model, and selection model from the current graph model
   * and replaces them with default models.
   */
  public void detachModels() {
    if (getModel() instanceof HierarchyTreeModel) {
      HierarchyTreeModel model = ((HierarchyTreeModel) getModel());
      // The tree is switched to an empty model before the old one is disposed, so it no longer
      // reads from it during teardown.
      setModel(new DefaultTreeModel(null));
      model.dispose();
    }
    if (getSelectionModel() instanceof GraphTreeSelectionModel) {
      GraphTreeSelectionModel model = ((GraphTreeSelectionModel)
          getSelectionModel());
      // The old selection model is detached only after it has been replaced, so the tree never
      // holds a detached model.
      setSelectionModel(new DefaultTreeSelectionModel());
      model.detach();
    }
  }
}
