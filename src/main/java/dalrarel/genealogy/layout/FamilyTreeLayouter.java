/*
 * Lays out a graph where each node is tagged through the FAMILY_TYPE_KEY data provider as a family
 * node or an individual. doLayoutCore hides any existing group nodes and the edges that join a
 * group-flagged node to an unflagged one. setupNodeData and setupEdgeData then place each
 * spouse-connected cluster under a new dummy group node and register per-edge group ids and port
 * data. The layout runs through a chain of FamilyAdjustingLayouter, B, t, an anonymous DA stage,
 * EdgePointRecorder and the core layouter, while FamilyCoreLayouter orders each cluster in one
 * row. The instance fields are scratch state for one run, and releaseDataMaps clears them in a
 * finally block. Afterwards the original providers come back, hidden elements are shown again,
 * temporary nodes are removed and the hidden edges are given to a separate router.
 */
package dalrarel.genealogy.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import dalrarel.A.A.D;
import dalrarel.A.A.E;
import dalrarel.A.A.H;
import dalrarel.A.A.I;
import dalrarel.A.A.J;
import dalrarel.A.A.K;
import dalrarel.A.A.R;
import dalrarel.A.A.X;
import dalrarel.A.A.Y;
import dalrarel.A.A.Z;
import dalrarel.A.D.e;
import dalrarel.A.G.D.B;
import dalrarel.A.G.D.C;
import dalrarel.A.G.DA;
import dalrarel.A.G.H.A.CA;
import dalrarel.A.G.H.A.IA;
import dalrarel.A.G.H.A.M;
import dalrarel.A.G.H.m;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.A.G.P.L;
import dalrarel.A.G.PA;
import dalrarel.layout.mapping.EdgeLayout;
import dalrarel.layout.mapping.CoreLayouterHolder;
import dalrarel.A.G.RA;
import dalrarel.A.G.k;
import dalrarel.A.G.n;
import dalrarel.A.G.s;
import dalrarel.A.G.t;
import dalrarel.A.G.u;
import dalrarel.A.J.S;

/**
 * Layouter for genealogical graphs that consist of individuals and family nodes.
 */
public class FamilyTreeLayouter extends PA
{
  /**
   * A data provider key that is used in order to identify family nodes within the
   * graph. The provider is expected to return the values {@link FamilyTreeLayouter#FAMILY_VALUE},
   * {@link FamilyTreeLayouter#MALE_VALUE} and {@link FamilyTreeLayouter#FEMALE_VALUE}.
   */
  public static final String FAMILY_TYPE_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";
  /**
   * Indicate family nodes within the graph by tagging them with this value.
   */
  public static final String FAMILY_VALUE = "FAMILY";
  /**
   * Designate male individuals by tagging them with this value.
   */
  public static final String MALE_VALUE = "MALE";
  /**
   * Designate female individuals by tagging them with this value.
   */
  public static final String FEMALE_VALUE = "FEMALE";
  /**
   * Align individuals at their top border.
   */
  public static final int ALIGN_TOP = -1;
  /**
   * Align individuals at their center.
   */
  public static final int ALIGN_CENTER = 0;
  /**
   * Align individuals at their bottom border.
   */
  public static final int ALIGN_BOTTOM = 1;

  /**
   * Edge maps created by setupEdgeData, registered under the four GroupingKeys keys for one run,
   * and disposed by releaseDataMaps. sourcePortMap and targetPortMap are also rewritten later by
   * mergeFamilies, markSpouses and restoreTargetPorts.
   */
  private J sourceGroupMap;
  private J targetGroupMap;
  private J sourcePortMap;
  private J targetPortMap;

  /**
   * Node maps for one run: the first five are created in setupNodeData and registered under the C
   * and t keys. parentCountMap and childCountMap come from e.C() and hold entries for family nodes
   * only. insetsMap is also read and replaced entry by entry by FamilyCoreLayouter.
   */
  private I nodeLayouterMap;
  private I nodeIdMap;
  private I parentIdMap;
  private I groupNodeMap;
  private I insetsMap;
  private I parentCountMap;
  private I childCountMap;

  /**
   * Stays null until ensureCoreLayouter builds a default, unless setCoreLayouter supplies one.
   */
  private n coreLayouter;

  private boolean familyTreeEnabled = true;
  /**
   * Minimum horizontal room a family node takes in a row; rowSpacing is the vertical gap between
   * the row and family nodes dropped below it.
   */
  private double familyWidth = 30.0;
  private double rowSpacing = 10.0;
  /**
   * twoNodeCompactLayout enables the stacked two-node case in FamilyCoreLayouter; alignAllEdges
   * makes every family node in a row drop below it onto its own slot.
   */
  private boolean twoNodeCompactLayout = true;
  private boolean alignAllEdges = false;
  private int alignment = ALIGN_CENTER;
  /**
   * Do not order spouses by gender.
   */
  public static final int PLACEMENT_NONE = 0;
  /**
   * Place the female spouse left of the male one in simple cases.
   */
  public static final int PLACEMENT_FEMALE_FIRST = 1;
  /**
   * Always place the female spouse left of the male one.
   */
  public static final int PLACEMENT_FEMALE_ALWAYS_FIRST = 2;
  /**
   * Place the male spouse left of the female one in simple cases.
   */
  public static final int PLACEMENT_MALE_FIRST = 3;
  /**
   * Always place the male spouse left of the female one.
   */
  public static final int PLACEMENT_MALE_ALWAYS_FIRST = 4;

  /**
   * Any value other than PLACEMENT_NONE also turns off the two-pass path, because isTreeCoreActive
   * requires PLACEMENT_NONE.
   */
  private int placement = PLACEMENT_NONE;

  /**
   * Created in setupEdgeData only when coreLayouter is an m and a placement is set; released
   * through B() in releaseDataMaps.
   */
  private CA placementHelper = null;
  /**
   * Indexed by node.R() and sized to the node count before the dummy group nodes are created;
   * shared by collectFamily and collectDescendants so each node joins at most one cluster.
   */
  private boolean[] visited;
  /**
   * Each entry is a node list for one cluster; dummyNodes holds the group node created for the
   * entry at the same index, which is how doLayoutCore removes them afterwards.
   */
  private ArrayList familyGroups;
  private X dummyNodes;
  public static int checkCounter;

  /**
   * Creates a new <code>FamilyTreeLayouter</code> instance.
   */
  public FamilyTreeLayouter() {
    // disable group (therefore family node) hiding
    setGroupNodeHidingEnabled(false);
    // set orientation
    ((u) getOrientationLayouter()).Æ(12);

    // Left null so the first ensureCoreLayouter call builds the default with the current
    // alignment.
    coreLayouter = null;
    if (D.z != 0) {
      checkCounter++;
    }
  }

  /**
   * Builds the default m core layouter only once and reuses it, or returns the one given to
   * setCoreLayouter. Alignment maps to the same factors as setAlignment: ALIGN_TOP gives 0.0,
   * ALIGN_CENTER 0.5 and ALIGN_BOTTOM 1.0.
   */
  public n ensureCoreLayouter() {
    if (coreLayouter == null) {
      m coreLayouterTree = new m();
      IA rc = coreLayouterTree.ɐ();
      rc.C(true);
      rc.D(60.0);
      rc.E(20.0);
      M spacing = coreLayouterTree.ȑ();
      // No default branch is needed, since setAlignment rejects any other value before storing it.
      switch (alignment)
      {
        case ALIGN_TOP:spacing.A(0.0);break;
        case ALIGN_CENTER:spacing.A(0.5);break;
        case ALIGN_BOTTOM:spacing.A(1.0);break;
      }
      coreLayouter = coreLayouterTree;
    }
    return coreLayouter;
  }

  /**
   * True only when familyTreeEnabled is set, placement is PLACEMENT_NONE, and the core layouter is
   * an m, either directly or after unwrapping one CoreLayouterHolder. It may build the default
   * core as a side effect. FamilyAdjustingLayouter and EdgePointRecorder both check it, and it is
   * also passed to core.ě.
   */
  private boolean isTreeCoreActive() {
    if (familyTreeEnabled && placement == PLACEMENT_NONE) {
      n core = ensureCoreLayouter();
      // Only one level of CoreLayouterHolder is unwrapped.
      if (core instanceof CoreLayouterHolder) {
        core = ((CoreLayouterHolder) core).getCoreLayouter();
      }
      return core instanceof m;
    }
    return false;
  }

  /**
   * A layouter supplied here does not get the alignment factor applied, because ensureCoreLayouter
   * sets it only on the default it builds.
   */
  public void setCoreLayouter(n coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public void setFamilyWidth(double familyWidth) {
    this.familyWidth = familyWidth;
  }

  public double getFamilyWidth() {
    return familyWidth;
  }

  public void setRowSpacing(double rowSpacing) {
    this.rowSpacing = rowSpacing;
  }

  public double getRowSpacing() {
    return rowSpacing;
  }

  public void setTwoNodeCompactLayout(boolean twoNodeCompactLayout) {
    this.twoNodeCompactLayout = twoNodeCompactLayout;
  }

  public boolean isTwoNodeCompactLayout() {
    return twoNodeCompactLayout;
  }

  public void setAlignAllEdges(boolean alignAllEdges) {
    this.alignAllEdges = alignAllEdges;
  }

  public boolean isAlignAllEdges() {
    return alignAllEdges;
  }

  public int getAlignment() {
    return alignment;
  }

  /**
   * Validates before changing any state, so alignment always holds one of the three constants. For
   * example, ALIGN_BOTTOM gives the factor 1.0, and an unknown value throws while leaving the
   * field unchanged.
   */
  public void setAlignment(int align) {
    double factor;
    switch (align)
    {
      case ALIGN_TOP:factor = 0.0;break;
      case ALIGN_CENTER:factor = 0.5;break;
      case ALIGN_BOTTOM:factor = 1.0;break;
      default:throw new IllegalArgumentException("Unknown alignment.");
    }
    // An existing m core is updated at once; otherwise ensureCoreLayouter applies the value when
    // it builds the default.
    if (coreLayouter != null && coreLayouter instanceof m) {
      ((m) coreLayouter).ȑ().A(factor);
    }
    this.alignment = align;
  }

  /**
   * Accepts the graph only if it has the family provider and family nodes and individuals strictly
   * alternate across node.F(). A family node may reach at most two nodes there, none of them a
   * family node. An individual may reach only family nodes. For example, a family node whose
   * node.F() yields three individuals makes it return false.
   */
  public boolean canLayoutCore(RA layoutGraph) {
    final K familyDP = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
    if (familyDP == null) {
      return false;
    }
    for (E nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Y node = nc.B();
      E parents = node.F();
      boolean isFamilyNode = FAMILY_VALUE.equals(familyDP.get(node));
      if (isFamilyNode) {
        // a family node may have at most two parents
        if (parents.size() > 2) {
          return false;
        }
        // The same cursor that size() was called on is walked here, so the check reads each node
        // from node.F() once.
        for (; parents.ok(); parents.next()) {
          if (FAMILY_VALUE.equals(familyDP.get(parents.B()))) {
            return false;
          }
        }
      }
      else { // !isFamilyNode
        for (; parents.ok(); parents.next()) {
          if (!FAMILY_VALUE.equals(familyDP.get(parents.B()))) {
            return false;
          }
        }
      }
    }
    return true;
  }

  public int getPlacement() {
    return placement;
  }

  /**
   * The value is stored unchecked; placeChildren and setupEdgeData compare it against the
   * constants.
   */
  public void setPlacement(int placement) {
    this.placement = placement;
  }

  /**
   * Stores the in-degree of each family node.
   */
  private void computeParentCounts(RA layoutGraph) {
    // A new map is made on each call; when the family provider is missing it stays empty.
    parentCountMap = e.C();
    K family = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
    if (family == null) {
      return;
    }
    for (E nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Y node = nc.B();
      if (FAMILY_VALUE.equals(family.get(node))) {
        parentCountMap.setInt(node, node.C());
      }
    }
  }

  /**
   * Stores the out-degree of each family node.
   */
  private void computeChildCounts(RA layoutGraph) {
    // Only read by the two-node compact check in FamilyCoreLayouter.doLayout.
    childCountMap = e.C();
    K family = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
    if (family == null) {
      return;
    }
    for (E nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Y node = nc.B();
      if (FAMILY_VALUE.equals(family.get(node))) {
        childCountMap.setInt(node, node.O());
      }
    }
  }

  /**
   * Throws unless the family provider is present. With group data, group nodes are hidden, edges
   * joining a flagged node to an unflagged one are hidden, and the original C providers are saved
   * in locals and removed. The family maps are then built, and intermediate group data is computed
   * so the inner stage can see the original nesting around the new family groups. After the
   * layout, the originals are restored in a finally block.
   */
  protected void doLayoutCore(RA graph) {
    if (graph.getDataProvider(FAMILY_TYPE_KEY) == null) {
      throw new IllegalStateException(
          "DataProvider " + FAMILY_TYPE_KEY + " is not registered to the graph.");
    }

    // hides the original group nodes during the core layout
    final dalrarel.A.D.Y groupHider = new dalrarel.A.D.Y(graph);
    // get original group DataProvider
    final K group = graph.getDataProvider(C.A);
    // get original parent id DataProvider
    K parentId = graph.getDataProvider(C.B);
    // get original node id DataProvider
    K nodeId = graph.getDataProvider(C.E);
    // get original node insets DataProvider
    K insets = graph.getDataProvider(C.C_3);
    // hides edges between different groups
    dalrarel.A.D.Y edgeHider = new dalrarel.A.D.Y(graph);
    // Stays null unless there is group data and at least one hidden edge; it decides whether the
    // final routing step runs.
    J otherGroupEdges = null;

    // Intermediate group data that the anonymous stage registers under the C keys on each of its
    // runs, in place of the family maps.
    final I intermediateGroupMap = e.C();
    final I intermediateParentIdMap = e.C();
    final I intermediateNodeIdMap = e.C();
    final I intermediateInsetsMap = e.C();
    // Maps each original group node's id to the node, so parent ids can be walked upward through
    // index.get(parentId.get(...)).
    dalrarel.A.A.M index = e.A();
    X parentNodes = null;

    // Must run before FamilyCoreLayouter is constructed, because its comparator keeps the
    // parentCountMap reference that exists at that moment.
    computeParentCounts(graph);
    computeChildCounts(graph);

    // we have group information
    if (group != null) {
      otherGroupEdges = graph.createEdgeMap();
      boolean otherGroupExists = false;
      for (Z ec = graph.edges(); ec.ok(); ec.next()) {
        H edge = ec.D();
        // An edge is hidden when exactly one endpoint is flagged as a group node.
        if (group.getBool(edge.X()) != group.getBool(edge.V())) {
          otherGroupEdges.setBool(edge, true);
          edgeHider.C(edge);
          otherGroupExists = true;
        }
        else {
          otherGroupEdges.setBool(edge, false);
        }
      }
      // drop the edge map if no edge crosses groups
      if (!otherGroupExists) {
        // Disposed at once so the routing step at the end is skipped when nothing was hidden.
        graph.disposeEdgeMap(otherGroupEdges);
        otherGroupEdges = null;
      }

      // save the group information and hide the group nodes
      for (E nc = graph.nodes(); nc.ok(); nc.next()) {
        // Each flagged node is indexed by id, hidden, and its flag, parent id, id and insets are
        // copied into the intermediate maps.
        Y node = nc.B();
        if (group.getBool(node)) {
          index.set(nodeId.get(node), node);
          groupHider.B(node);
          intermediateGroupMap.setBool(node, true);
          intermediateParentIdMap.set(node, parentId.get(node));
          intermediateNodeIdMap.set(node, nodeId.get(node));
          intermediateInsetsMap.set(node, insets != null ? insets.get(node) : null);
        }
      }
      // remove group information from Graph
      if (group != null) {
        // Removing the original providers frees these keys for the family maps that setupNodeData
        // registers; the originals stay in locals until the finally block.
        graph.removeDataProvider(C.A);
      }
      if (parentId != null) {
        graph.removeDataProvider(C.B);
      }
      if (nodeId != null) {
        graph.removeDataProvider(C.E);
      }
      if (insets != null) {
        graph.removeDataProvider(C.C_3);
      }
    }
    // now that group information is removed, we can find families
    FamilyCoreLayouter familyLayouter = new FamilyCoreLayouter();
    // setup helper structures
    setupEdgeData(graph, familyLayouter);
    // if there were groups, try to establish groups with group nodes by parent ids
    if (group != null) {
      // Constructed while the family maps are registered under the C keys, so it is queried
      // against the family grouping that setupNodeData just built.
      dalrarel.A.G.D.K helper = new dalrarel.A.G.D.K(graph);
      for (E nc = graph.nodes(); nc.ok(); nc.next()) {
        Y node = nc.B();
        // For nodes where helper.B is true, the intermediate parent id is derived from the members
        // from helper.E. Other nodes copy their original ids.
        if (helper.B(node)) {
          // members with distinct parent ids
          ArrayList tmp = new ArrayList();
          // The intermediate group flag is cleared for these nodes.
          intermediateGroupMap.setBool(node, false);
          for (Iterator it = helper.E(node).iterator(); it.hasNext();) {
            Y member = (Y) it.next();
            // Members without an original parent id are skipped.
            Object mid = parentId.get(member);
            if (mid == null) {
              continue;
            }
            boolean exists = false;
            for (int i = 0; i < tmp.size(); i++) {
              // Parent ids are compared by reference here, so two equal but distinct id objects
              // count as different.
              if (mid == parentId.get(tmp.get(i))) {
                exists = true;
                break;
              }
            }
            if (!exists) {
              tmp.add(member);
            }
          }
          // With no member that has a parent id, the first member's ids are used.
          if (tmp.size() == 0) {
            Y member = helper.E(node).ß();
            intermediateParentIdMap.set(node, parentId.get(member));
            intermediateNodeIdMap.set(node, nodeId.get(member));
          }
          else {
            intermediateParentIdMap.set(node, parentId.get(tmp.get(0)));
            intermediateNodeIdMap.set(node, nodeId.get(tmp.get(0)));
            // With several distinct parent groups, a member is dropped when its group is the group
            // that contains another member's group, so the more deeply nested member wins. For
            // example, if A is in G2, G2 is in G1 and B is in G1, then B is removed.
            if (tmp.size() > 1) {
              // remove members whose parent group is the parent group of another member's parent
              for (int i = 0; i < tmp.size(); i++) {
                Y parent = (Y) index.get(parentId.get(tmp.get(i)));
                for (int j = 0; j < tmp.size(); j++) {
                  if (nodeId.get((Y) index.get(parentId.get(tmp.get(j))))
                      .equals(parentId.get(parent))) {
                    tmp.remove(j);
                  }
                }
              }
              intermediateParentIdMap.set(node, parentId.get(tmp.get(0)));
              intermediateNodeIdMap.set(node, nodeId.get(tmp.get(0)));
              // When members still span several groups, a new node with id "ngi" plus its R()
              // value (for example "ngi7") becomes an extra group around them.
              if (tmp.size() != 1) {
                if (parentNodes == null) {
                  parentNodes = new X();
                }
                Y parent = graph.createNode();
                String id = "ngi" + parent.R();
                parentNodes.add(parent);
                intermediateGroupMap.setBool(parent, true);
                intermediateNodeIdMap.set(parent, id);
                // replace the members by ancestors that share a common parent group
                for (int i = 1; i < tmp.size(); i++) {
                  // Climbs from tmp[0] and from tmp[i] through their parent groups until both have
                  // the same enclosing group. The earlier entries are then replaced by the
                  // ancestor reached from tmp[0], and tmp[i] by its own ancestor, so all entries
                  // end up siblings under one common group.
                  Y ref = (Y) tmp.get(0);
                  boolean found = false;
                  while (ref != null) {
                    Y refParent = (Y) index.get(parentId.get(ref));
                    Y curr = (Y) tmp.get(i);
                    while (curr != null) {
                      Y currParent = (Y) index.get(parentId.get(curr));
                      if (currParent == refParent) {
                        if (tmp.get(0) != ref) {
                          for (int idx = 0; idx < i; idx++) {
                            tmp.set(idx, ref);
                          }
                        }
                        tmp.set(i, curr);
                        found = true;
                        break;
                      }
                      curr = currParent;
                    }
                    if (found) {
                      break;
                    }
                    for (int idx = 0; idx < i; idx++) {
                      tmp.set(idx, ref);
                    }
                    ref = refParent;
                  }
                }
                // Each remaining ancestor is placed inside the new node, which in turn goes into
                // the group of the first one.
                for (int i = 0; i < tmp.size(); i++) {
                  intermediateParentIdMap.set(tmp.get(i), id);
                }
                // put parent into same group as first old parent
                intermediateParentIdMap.set(parent, parentId.get(tmp.get(0)));
                // Hidden like the original group nodes, so it appears only while the anonymous
                // stage has the hidden nodes shown; it is removed after the layout.
                groupHider.B(parent);
              }
            }
          }
        }
        else {
          // These nodes keep the parent and node ids from the saved original providers.
          intermediateGroupMap.setBool(node, false);
          intermediateParentIdMap.set(node, parentId.get(node));
          intermediateNodeIdMap.set(node, nodeId.get(node));
        }
      }
      // Called once the loop no longer needs the helper.
      helper.B();
    }

    // Wraps the core layouter so that, when isTreeCoreActive holds, each core run records the
    // absolute target point of every edge for mirrorMisorderedPairs.
    EdgePointRecorder recorder = new EdgePointRecorder(ensureCoreLayouter());

    // The innermost stage shows the hidden group nodes for the duration of the core run and
    // exposes the intermediate group data in their place. It then hides the same nodes again and
    // removes the C providers.
    DA stage = new DA(recorder) {
      public boolean canLayout(RA layoutGraph) {
        return true;
      }

      public void doLayout(RA layoutGraph) {
        // Copied before J() so the same nodes can be passed back to groupHider.A afterwards.
        X originalGroupNodes = new X(groupHider.C());
        // show the hidden group nodes again
        groupHider.J();

        // provide with original group information
        if (group != null) {
          // These registrations replace the family maps under the same keys for this run only.
          layoutGraph.addDataProvider(C.A, intermediateGroupMap);
          layoutGraph.addDataProvider(C.B, intermediateParentIdMap);
          layoutGraph.addDataProvider(C.E, intermediateNodeIdMap);
          layoutGraph.addDataProvider(C.C_3, intermediateInsetsMap);
        }
        // Calls the inherited doLayoutCore of this DA, which was constructed around recorder.
        doLayoutCore(layoutGraph);
        // hide the group nodes again
        groupHider.A(originalGroupNodes);
        // remove group information
        layoutGraph.removeDataProvider(C.A);
        // These keys are removed even when group is null, so the family maps are no longer
        // registered after a stage run; FamilyAdjustingLayouter re-registers insetsMap before its
        // second pass.
        layoutGraph.removeDataProvider(C.B);
        layoutGraph.removeDataProvider(C.E);
        layoutGraph.removeDataProvider(C.C_3);
      }
    };

    // Nesting from the outside in: FamilyAdjustingLayouter wraps core, core wraps wrapper,
    // wrapper's core layouter is stage, and stage wraps recorder.
    t wrapper = new t();
    wrapper.setCoreLayouter(stage);
    B core = new B(wrapper);
    // Given the same flag that FamilyAdjustingLayouter and EdgePointRecorder check.
    core.ě(isTreeCoreActive());

    // layout the graph
    try {
      new FamilyAdjustingLayouter(core, familyLayouter, recorder).doLayout(graph);
    }
    finally {
      // Runs even when the layout throws: the family maps are released, the C keys are cleared,
      // and only the providers the graph had at the start are registered again.
      releaseDataMaps(graph);
      // remove all DataProviders
      graph.removeDataProvider(C.A);
      graph.removeDataProvider(C.B);
      graph.removeDataProvider(C.E);
      graph.removeDataProvider(C.C_3);
      if (group != null) {
        graph.addDataProvider(C.A, group);
      }
      if (parentId != null) {
        graph.addDataProvider(C.B, parentId);
      }
      if (nodeId != null) {
        graph.addDataProvider(C.E, nodeId);
      }
      if (insets != null) {
        graph.addDataProvider(C.C_3, insets);
      }
    }
    // These steps run only after a normal return, since they follow the try block; the hidden
    // group nodes are shown first so the temporary nodes can be removed.
    groupHider.J();
    if (parentNodes != null) {
      for (int i = 0; i < parentNodes.size(); i++) {
        graph.removeNode((Y) parentNodes.get(i));
      }
      parentNodes = null;
    }
    edgeHider.J();
    // dummyNodes holds one node per familyGroups entry, so index i removes the group node created
    // for cluster i.
    if (familyGroups != null) {
      for (int i = 0; i < familyGroups.size(); i++) {
        graph.removeNode((Y) dummyNodes.get(i));
      }
    }

    // re-insert edges where needed
    if (otherGroupEdges != null) {
      // The hidden edges are marked through L.ᅆ for the dalrarel.A.G.P.D run, and the map is
      // disposed even if that run throws.
      graph.addDataProvider(L.ᅆ, otherGroupEdges);
      dalrarel.A.G.P.D router = new dalrarel.A.G.P.D();
      router.e(L.ᅆ);
      try {
        router.doLayout(graph);
      }
      finally {
        graph.removeDataProvider(L.ᅆ);
        graph.disposeEdgeMap(otherGroupEdges);
      }
    }
  }

  /**
   * setupNodeData must run first, because the group id loop below reads parentIdMap, which it
   * fills. Each family node's outgoing edges get relative end points at half the node heights,
   * fixed port data and a shared source group id. Under a placement policy, ordering pairs are
   * also recorded.
   */
  private void setupEdgeData(RA graph, n familyLayouter) {
    K familyDP = graph.getDataProvider(FAMILY_TYPE_KEY);
    // create source group map
    sourceGroupMap = graph.createEdgeMap();
    // create target group map
    targetGroupMap = graph.createEdgeMap();
    // create source port constraints map
    sourcePortMap = graph.createEdgeMap();
    // create target port constraints map
    targetPortMap = graph.createEdgeMap();

    // The helper is created only for an m core with a placement set; for any other core the
    // placement loop below is skipped.
    if (coreLayouter instanceof m && placement != PLACEMENT_NONE) {
      placementHelper = ((m) coreLayouter).£(graph);
    }

    setupNodeData(graph, familyLayouter);

    for (E nc = graph.nodes(); nc.ok(); nc.next()) {
      Y family = nc.B();

      if (FAMILY_VALUE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(family))) {
        Y firstChild = null;
        // make children connect to family node port
        for (Z childEdges = family.G(); childEdges.ok(); childEdges.next()) {
          // setup source edge points and port constraints
          Y child = childEdges.D().V();
          // The first edge's target is the anchor that every later target of the same family is
          // paired with.
          if (firstChild == null) {
            firstChild = child;
          }
          // The source point sits half the source height below the source centre and the target
          // point half the target height above the target centre. For example, a source 40 high
          // gives (0, 20).
          graph.setSourcePointRel(childEdges.D(),
                                  new dalrarel.A.J.M(0.0, graph.getNodeLayout(childEdges.D().X()).
                                             getHeight() / 2.0));
          graph.setTargetPointRel(childEdges.D(),
                                  new dalrarel.A.J.M(0.0,
                                             - graph.getNodeLayout(childEdges.D().V()).
                                             getHeight() / 2.0));
          // Fixed port data for every such edge: byte 2 at the source and byte 1 at the target.
          sourcePortMap.set(childEdges.D(), k.C((byte) 2, true));
          targetPortMap.set(childEdges.D(), k.C((byte) 1, true));

          // link the children of the family according to the placement policy
          if (placementHelper != null && firstChild != child) {
            // A is called when the child's gender differs from the policy's preferred one, and B
            // otherwise. For example, under PLACEMENT_MALE_FIRST a child tagged FEMALE gives
            // maleFirst true and isMale false, so A(firstChild, child) is called.
            boolean maleFirst = (placement == PLACEMENT_MALE_ALWAYS_FIRST ||
                                 placement == PLACEMENT_MALE_FIRST);
            boolean isMale = MALE_VALUE.equals(familyDP.get(child));
            if (maleFirst != isMale) {
              placementHelper.A(firstChild, child);
            }
            else {
              placementHelper.B(firstChild, child);
            }
          }
        }

        // Tracks which parent ids have already received a target group id.
        ArrayList list = new ArrayList();
        // Every outgoing edge of the family shares this source group id, for example "CG5" for a
        // family whose R() is 5.
        String id = "CG" + family.R();
        for (Z childEdges = family.G(); childEdges.ok(); childEdges.next()) {
          H edge = childEdges.D();
          sourceGroupMap.set(edge, id);
          Object o = parentIdMap.get(edge.V());
          // each group id as target group only once
          if (o == null || list.indexOf(o) == -1) {
            // Only the first edge into each distinct target parent id gets the target group id;
            // targets with no parent id always get it.
            targetGroupMap.set(edge, id);
            if (o != null) {
              list.add(o);
            }
          }
        }
      }
    }

    // add all information about the edges
    graph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY, sourceGroupMap);
    graph.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY, targetGroupMap);
    graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY,
                          sourcePortMap);
    graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY,
                          targetPortMap);
  }

  private void setupNodeData(RA graph, n familyLayouter) {
    // create list representing visited nodes
    visited = new boolean[graph.nodeCount()];
    // groupIds runs in parallel with familyGroups, one id per cluster.
    familyGroups = new ArrayList();
    ArrayList groupIds = new ArrayList();
    dummyNodes = new X();
    nodeIdMap = graph.createNodeMap();
    parentIdMap = graph.createNodeMap();
    groupNodeMap = graph.createNodeMap();
    nodeLayouterMap = graph.createNodeMap();
    insetsMap = graph.createNodeMap();

    // collect the connected families
    for (E nc = graph.nodes(); nc.ok(); nc.next()) {
      // A node already visited yields an empty list here, and a lone individual yields a list of
      // one; neither becomes a cluster.
      X nl = new X();
      Y node = nc.B();
      // Every node gets an id of "n" plus its R() value, for example "n3".
      nodeIdMap.set(node, "n" + node.R());
      boolean isFamilyNode = FAMILY_VALUE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node));

      if (isFamilyNode) {
        collectFamily(node, nl);
      }
      else { // !isFamilyNode
        collectDescendants(node, nl);
      }
      // mergeFamilies may split nl; the pieces stay in merge, with nl itself first.
      ArrayList merge = new ArrayList();
      merge.add(nl);
      // repair
      mergeFamilies(nl, merge);
      for (int i = 0; i < merge.size(); i++) {
        nl = (X) merge.get(i);
        // Only clusters with more than one node get a group node.
        if (nl.size() > 1) {
          // The id concatenates each member's R() value followed by '/', for example "GN3/8/" for
          // nodes 3 and 8.
          StringBuffer id = new StringBuffer("GN");
          for (int j = 0; j < nl.size(); j++) {
            id.append(String.valueOf(((Y) nl.get(j)).R()));
            id.append('/');
          }
          groupIds.add(id.toString());
          familyGroups.add(nl);
        }
      }
    }

    // create a group node for each family group
    for (int i = 0; i < familyGroups.size(); i++) {
      // One insets object is shared by the group node and all its members; FamilyCoreLayouter
      // replaces entries with new objects instead of changing this one.
      S groupInsets = new S(0.0, 0.0, 0.0, 0.0);
      Y group = graph.createNode();
      X nl = (X) familyGroups.get(i);
      // Stored at index i so doLayoutCore can remove it after the layout.
      dummyNodes.add(group);
      for (int j = 0; j < nl.size(); j++) {
        Y node = (Y) nl.get(j);
        // Members are put into the group by its id and are laid out by the shared
        // FamilyCoreLayouter registered under t.ḅ.
        parentIdMap.set(node, groupIds.get(i));
        nodeLayouterMap.set(node, familyLayouter);

        insetsMap.set(node, groupInsets);
      }
      insetsMap.set(group, groupInsets);
      groupNodeMap.setBool(group, true);
      nodeIdMap.set(group, groupIds.get(i));
    }

    // add all DataProviders to the graph
    graph.addDataProvider(C.E, nodeIdMap);
    // These registrations take the keys freed when the original providers were removed.
    graph.addDataProvider(C.B, parentIdMap);
    graph.addDataProvider(C.A, groupNodeMap);
    graph.addDataProvider(C.C_3, insetsMap);
    graph.addDataProvider(t.ḅ, nodeLayouterMap);
  }

  /**
   * Together with collectDescendants, performs a depth-first walk that goes from family nodes to
   * node.F() and from individuals to node.D() only. A cluster therefore links families through
   * their shared individuals but does not descend into node.D() of a family. The walk throws R
   * when an edge joins two nodes of the same kind.
   */
  private void collectFamily(final Y node, final X nl) {
    if (FAMILY_VALUE.equals(node.H().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
      // if already visited, skip
      if (visited[node.R()]) {
        return;
      }
      nl.add(node);
      visited[node.R()] = true;
      // Counts nodes from node.F(); a third one is collected before the throw.
      int parents = 0;

      for (E nc = node.F(); nc.ok(); nc.next()) {
        collectDescendants(nc.B(), nl);
        if (++parents > 2) {
          throw new R("Family node has more than two parent nodes");
        }
      }
      return;
    }
    // Reached when collectDescendants follows node.D() of an individual to another individual.
    throw new R("Direct link between two individuals");
  }

  /**
   * Individuals are visited once; every family from node.D() is handed to collectFamily.
   */
  private void collectDescendants(final Y node, final X nl) {
    if (!FAMILY_VALUE.equals(node.H().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
      // if already visited, skip
      if (visited[node.R()]) {
        return;
      }
      nl.add(node);
      visited[node.R()] = true;

      // search for other families and add them
      for (E nc = node.D(); nc.ok(); nc.next()) {
        collectFamily(nc.B(), nl);
      }
      return;
    }
    // Reached when collectFamily follows node.F() of a family to another family node.
    throw new R("Direct link between two family nodes");
  }

  /**
   * Finds the first family node in nl that has a node from node.D() in the same list; if there is
   * none, nl is left whole. Otherwise that child and all its families move to a new subgraph.
   * Spouses linked back through hasPathBetween pull their relatives along via
   * collectAllSuccessors; otherwise the family counts as a twin. Both parts are then split
   * further, and the subgraph is appended to list. Each call removes at least the child from nl,
   * which bounds the recursion.
   */
  private void mergeFamilies(X nl, ArrayList list) {
    // find a family node whose child is part of the same list
    int rootIdx = 0;
    int childIdx = -1;
loop:
    for (; rootIdx < nl.size(); rootIdx++) {
      Y node = (Y) nl.get(rootIdx);
      if (FAMILY_VALUE.equals(node.H().getDataProvider(FAMILY_TYPE_KEY).get(node))) {
        for (E nc = node.D(); nc.ok(); nc.next()) {
          childIdx = nl.indexOf(nc.B());
          if (childIdx > -1) {
            break loop;
          }
        }
      }
    }
    // childIdx is left at -1 unless a match breaks the labelled loop.
    if (childIdx == -1) {
      // no distorted families
      return;
    }

    // The subgraph receives the child, the child's families and any relatives moved with them.
    X subgraph = new X();
    Y rootFamily = (Y) nl.get(rootIdx);
    Y child = (Y) nl.get(childIdx);
    X twins = new X();

    // move the child from nl to subgraph
    nl.remove(child);
    subgraph.add(child);

    // Every family from child.D() leaves nl, whatever its spouses' paths.
    for (E families = child.D(); families.ok(); families.next()) {
      Y childFamily = families.B();
      nl.remove(childFamily);
      subgraph.add(childFamily);
      for (E spouses = childFamily.F(); spouses.ok(); spouses.next()) {
        Y spouse = spouses.B();
        if (spouse != child) {
          // Called with rootFamily as stop and child as goal.
          if (hasPathBetween(childFamily, spouse, rootFamily, child)) {
            collectAllSuccessors(childFamily, nl, subgraph);
          }
          else {
            // A twin stays in the subgraph without its spouse's relatives.
            twins.add(childFamily);
          }
        }
      }
    }

    // free the port constraints of the edges from the other parents to the twin families
    for (E nc = twins.à(); nc.ok(); nc.next()) {
      // For twins, the edges from the non-child parents get zero relative points and byte 0 port
      // data, replacing the values that setupEdgeData set.
      Y twin = nc.B();
      for (Z patchEdges = twin.M(); patchEdges.ok(); patchEdges.next()) {
        Y parent = patchEdges.D().X();
        if (parent != child) {
          RA graph = (RA) child.H();
          graph.setSourcePointRel(patchEdges.D(), new dalrarel.A.J.M(0.0, 0.0));
          graph.setTargetPointRel(patchEdges.D(), new dalrarel.A.J.M(0.0, 0.0));
          sourcePortMap.set(patchEdges.D(), k.C((byte) 0, true));
          targetPortMap.set(patchEdges.D(), k.C((byte) 0, true));
        }
      }
    }

    // Both halves may contain further distortions, so each is split again before the subgraph is
    // added to list.
    mergeFamilies(nl, list);
    mergeFamilies(subgraph, list);
    list.add(subgraph);
  }

  /**
   * Checks whether the relatives reachable from the given family via the given parent
   * reach <code>goal</code> without passing <code>stop</code>.
   */
  private boolean hasPathBetween(Y family, Y parent, Y stop, Y goal) {
    // A fresh set of NodePair values per query keeps revisits from recursing forever.
    return searchPath(family, parent, stop, goal, new HashSet());
  }

  /**
   * Returns false as soon as a node from parent.D() other than family is stop. It returns true at
   * once when a co-parent equals goal, and true when the walk ends without meeting stop. A
   * revisited (family, parent) pair counts as true, so cycles do not block the result.
   */
  private boolean searchPath(Y family, Y parent, Y stop, Y goal,
                             Set visited) {
    if (!visited.add(new NodePair(family, parent))) {
      return true;
    }

    // Every family of parent except the one it was reached from is checked.
    for (E successors = parent.D(); successors.ok(); successors.next()) {
      Y successor = successors.B();
      if (successor != family) {
        if (successor == stop) {
          return false;
        }
        for (E predecessors = successor.F(); predecessors.ok(); predecessors.next()) {
          Y other = predecessors.B();
          if (other != parent) {
            if (other == goal) {
              return true;
            }
            // A false result from any branch ends the whole search.
            if (!searchPath(successor, other, stop, goal, visited)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Moves the predecessors of n that are in 'nl', and recursively their relatives, to 'collect'.
   */
  private void collectAllSuccessors(final Y n, X nl, X collect) {
    // Each node is removed from nl before it is added to collect, so it moves at most once and the
    // recursion ends.
    for (E nc = n.F(); nc.ok(); nc.next()) {
      Y node = nc.B();
      if (nl.indexOf(node) >= 0) {
        nl.remove(node);
        collect.add(node);

        for (E succs = node.D(); succs.ok(); succs.next()) {
          Y snode = succs.B();
          if (nl.indexOf(snode) > -1) {
            nl.remove(snode);
            collect.add(snode);
            collectAllSuccessors(snode, nl, collect);
          }
        }
      }
    }
  }

  /**
   * Each map is checked for null and then nulled, so the method works after a setup that stopped
   * partway, and a second call does nothing. It removes whatever is registered under these keys at
   * the time of the call.
   */
  private void releaseDataMaps(RA graph) {
    if (sourceGroupMap != null) {
      graph.removeDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
      graph.disposeEdgeMap(sourceGroupMap);
      sourceGroupMap = null;
    }
    if (targetGroupMap != null) {
      graph.removeDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
      graph.disposeEdgeMap(targetGroupMap);
      targetGroupMap = null;
    }
    if (sourcePortMap != null) {
      graph.removeDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(sourcePortMap);
      sourcePortMap = null;
    }
    if (targetPortMap != null) {
      graph.removeDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(targetPortMap);
      targetPortMap = null;
    }
    if (insetsMap != null) {
      graph.removeDataProvider(C.C_3);
      graph.disposeNodeMap(insetsMap);
      insetsMap = null;
    }
    if (nodeLayouterMap != null) {
      graph.removeDataProvider(t.ḅ);
      graph.disposeNodeMap(nodeLayouterMap);
      nodeLayouterMap = null;
    }
    if (nodeIdMap != null) {
      graph.removeDataProvider(C.E);
      graph.disposeNodeMap(nodeIdMap);
      nodeIdMap = null;
    }
    if (parentIdMap != null) {
      graph.removeDataProvider(C.B);
      graph.disposeNodeMap(parentIdMap);
      parentIdMap = null;
    }
    if (groupNodeMap != null) {
      graph.removeDataProvider(C.A);
      graph.disposeNodeMap(groupNodeMap);
      groupNodeMap = null;
    }
    if (placementHelper != null) {
      placementHelper.B();
      placementHelper = null;
    }
  }

  /**
   * The <code>FamilyCoreLayouter</code> places the individuals and family nodes
   * of one family group in a row.
   */
  private class FamilyCoreLayouter implements n {
    /**
     * sortByX is switched on only for FamilyAdjustingLayouter's second pass. subtreeSizes is
     * filled by placeChildren, and comparator keeps both subtreeSizes and the parentCountMap that
     * exists when this object is built.
     */
    private boolean sortByX;
    private IntKeyComparator comparator;
    private I subtreeSizes;

    private FamilyCoreLayouter() {
      sortByX = false;
      subtreeSizes = e.C();
      comparator = new IntKeyComparator(subtreeSizes, parentCountMap);
    }

    public boolean isSorted() {
      return sortByX;
    }

    public void setSorted(boolean sortByX) {
      this.sortByX = sortByX;
    }

    public boolean canLayout(RA graph) {
      return true;
    }

    /**
     * Places one cluster: nodes are ordered either by a gender and subtree walk or by x from the
     * previous pass. They are set in one row, and the family nodes that cannot stay in the row are
     * dropped below it onto stacked slots. Edges to dropped families get spread source points, and
     * the insets of the first individual are rewritten to cover the area below the row.
     */
    public void doLayout(final RA layoutGraph) {
      // A single node keeps its position.
      if (layoutGraph.nodeCount() == 1) {
        return;
      }
      // special compact two node layout
      if (layoutGraph.nodeCount() == 2 && twoNodeCompactLayout &&
          childCountMap.getInt(layoutGraph.firstNode()) < 2 &&
          childCountMap.getInt(layoutGraph.lastNode()) < 2) {
        // The compact case needs one individual and one family; two nodes of the same kind fall
        // through to the normal row layout.
        Y person = null;
        Y family = null;
        for (E nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
          Y node = nc.B();
          if (!FAMILY_VALUE.equals(
              layoutGraph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
            person = node;
          }
          else {
            family = node;
          }
        }
        if (person != null && family != null) {
          // The family is stacked under the individual instead of beside it. For example, a person
          // 80 by 40, a family 10 by 10 and rowSpacing 10 put the person at (-40, 0) and the
          // family at (-5, 50).
          s personLayout = layoutGraph.getNodeLayout(person);
          s familyLayout = layoutGraph.getNodeLayout(family);

          // place the family node below the individual
          personLayout.setLocation(-personLayout.getWidth() / 2.0, 0.0);
          familyLayout.setLocation(-familyLayout.getWidth() / 2.0, personLayout.getHeight() + rowSpacing);
          // initialize edges
          for (Z ec = family.M(); ec.ok(); ec.next()) {
            EdgeLayout afs = layoutGraph.getEdgeLayout(ec.D());
            afs.clearPoints();
            afs.setSourcePoint(new dalrarel.A.J.M(0.0, 0.0));
            afs.setTargetPoint(new dalrarel.A.J.M(0.0, 0.0));
          }
          // adjust the insets stored for the individual
          S personInsets = (S) insetsMap.get(person);
          // The third constructor argument, which the general case reads back as oldInsets.B,
          // becomes -rowSpacing - familyHeight, for example -20 for a spacing of 10 and a height
          // of 10.
          S newInsets = new S(personInsets.E, personInsets.D,
              -rowSpacing - layoutGraph.getNodeLayout(family).getHeight(),
              personInsets.C);
          insetsMap.set(person, newInsets);
          return;
        }
      }
      final X nodes = new X();
      // The second pass keeps the left-to-right order from the first pass's result.
      if (sortByX) {
        nodes.A(layoutGraph.nodes());
        nodes.sort(new CenterXComparator(layoutGraph));
      }
      else {
        // The walk starts from the individual with the most nodes from node.D(). The comparison is
        // strict, so the first individual with the largest count wins.
        X individuals = new X();
        X familyNodes = new X();
        for (E nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
          Y node = nc.B();
          if (!FAMILY_VALUE.equals(
              layoutGraph.getDataProvider(FAMILY_TYPE_KEY).get(node))) {
            individuals.add(node);
          }
          else {
            familyNodes.add(node);
          }
        }
        // start with the individual that has the most families
        Y maxNode = null;
        int maxOutdeg = 0;
        for (int i = 0; i < individuals.size(); i++) {
          Y node = (Y) individuals.get(i);
          int degree = node.D().size();
          if (degree > maxOutdeg) {
            maxOutdeg = node.D().size();
            maxNode = node;
          }
        }
        // The start node is taken out so placeChildren only inserts individuals that have not been
        // placed yet.
        individuals.remove(maxNode);
        nodes.add(maxNode);

        placeChildren(individuals, familyNodes, nodes, maxNode);
      }
      // families and families2 stay parallel: a family node and its index in nodes.
      final X families = new X();
      final X others = new X();
      ArrayList families2 = new ArrayList();
      // place the nodes from left to right
      int x = 0;
      // minHeight and maxHeight cover individuals only; they drive the vertical alignment and the
      // base y for dropped families.
      double maxHeight = 0.0;
      double minHeight = Double.MAX_VALUE;
      for (int i = 0; i < nodes.size(); i++) {
        final Y node = (Y) nodes.get(i);
        final s nl = layoutGraph.getNodeLayout(node);
        boolean familyNode = FAMILY_VALUE.equals(layoutGraph.getDataProvider(FAMILY_TYPE_KEY).get(node));
        if (familyNode) {
          families.add(node);
          families2.add(new Integer(i));
          // A family node is centred in at least familyWidth of room. For example, with
          // familyWidth 30 and a width of 10 it starts 10 past x, and x then advances by max(15,
          // 30), which is 30.
          nl.setLocation(x + Math.max((familyWidth - nl.getWidth()) / 2.0, nl.getWidth() / 4.0),
                         -nl.getHeight() / 2.0);
          // x is an int, so each compound addition truncates the new total toward zero.
          x += Math.max(nl.getWidth() * 1.5, familyWidth);
        }
        else {
          others.add(node);
          minHeight = Math.min(nl.getHeight(), minHeight);
          maxHeight = Math.max(nl.getHeight(), maxHeight);
          // Each individual is vertically centred on y = 0 and takes exactly its width.
          nl.setLocation(x, -nl.getHeight() / 2.0);
          x += nl.getWidth();
        }
      }
      if (alignment != ALIGN_CENTER) {
        // align other nodes
        for (int i = 0; i < others.size(); i++) {
          s nl = layoutGraph.getNodeLayout(others.get(i));
          if (alignment == ALIGN_BOTTOM) {
            // Bottom alignment puts every bottom edge at minHeight / 2. For example, with
            // minHeight 40 a node 60 high moves to y = -40.
            nl.setLocation(nl.getX(), -(nl.getHeight() - minHeight / 2.0));
          }
          else {
            // Top alignment puts every top edge at -minHeight / 2.
            nl.setLocation(nl.getX(), -minHeight / 2.0);
          }
        }
      }
      // sweep line algorithm
      int[] slots = new int[nodes.size()];
      // -2 ensures the first family node never counts as adjacent to an earlier one.
      int lastSource = -2;
      for (int i = 0; i < families.size(); i++) {
        Y node = (Y) families.get(i);
        boolean align = false;
        // Index of this family node in the row, used to measure distances to its parents and to
        // mark slots.
        int placedat = ((Integer) families2.get(i)).intValue();

        // check whether the family node needs its own slot
        if (!alignAllEdges && !(lastSource == placedat - 1 && slots[lastSource] == 0)) {
          // A family node stays in the row only if every node from node.F() is at most two
          // positions away and the previous family node was not an in-row neighbour. For example,
          // at index 4 with parents at 3 and 5 it stays, while a parent at 7 forces a slot.
          for (E nc = node.F(); nc.ok(); nc.next()) {
            if (Math.abs(nodes.indexOf(nc.B()) - placedat) > 2) {
              align = true;
              break;
            }
          }
        }
        else {
          align = true;
        }
        // A slot value of 1 marks a family node that is dropped below the row.
        if (align) {
          slots[placedat] = 1;
        }
        else {
          // An in-row family keeps straight edges: bends are cleared, and the end points are zero
          // or, when not centred, the parent's centre x at y 0.
          dalrarel.A.J.M relative = new dalrarel.A.J.M(0.0, 0.0);
          for (Z ec = node.M(); ec.ok(); ec.next()) {
            H parentEdge = ec.D();
            EdgeLayout afs = layoutGraph.getEdgeLayout(parentEdge);
            afs.clearPoints();
            if (alignment == ALIGN_CENTER) {
              afs.setSourcePoint(relative);
            }
            else {
              s parentLayout = layoutGraph.getNodeLayout(parentEdge.X());
              layoutGraph.setSourcePointAbs(parentEdge, new dalrarel.A.J.M(parentLayout.getX() +
                  parentLayout.getWidth() / 2.0, 0.0));
            }
            afs.setTargetPoint(relative);
          }
          // family node stays in the row
          families.remove(i);
          // Both parallel lists lose the entry, and i is stepped back so the next entry is not
          // skipped.
          families2.remove(i);
          i--;
        }

        // Recorded for the adjacency test on the next family node.
        lastSource = placedat;
      }

      // Base y of the row's lower boundary for each alignment: maxHeight / 2 when centred,
      // minHeight / 2 for bottom, and maxHeight - minHeight / 2 for top.
      double y = maxHeight / 2.0;
      if (alignment == ALIGN_BOTTOM) {
        y = minHeight / 2.0;
      }
      else if (alignment == ALIGN_TOP) {
        y = maxHeight - minHeight / 2.0;
      }
      double maxY = y;

      // Each remaining family node has its own slot set, so the sum over any span that includes it
      // is at least 1.
      for (int i = 0; i < families.size(); i++) {
        final Y node = (Y) families.get(i);
        int placedat = ((Integer) families2.get(i)).intValue();
        int maxSlots = 0;
        // Counts the dropped families between the node and each parent, including both ends, and
        // keeps the largest count.
        for (E nc = node.F(); nc.ok(); nc.next()) {
          int src = nodes.indexOf(nc.B());
          int min = Math.min(placedat, src);
          int max = Math.max(placedat, src);
          int currentslots = 0;
          // count the occupied slots between them
          for (int slot = min; slot <= max; slot++) {
            currentslots += slots[slot];
          }
          maxSlots = Math.max(currentslots, maxSlots);
        }
        // place node below the most occupied slots
        final s nl = layoutGraph.getNodeLayout(node);
        // The node drops one more row for each extra occupied slot. For example, with y 20,
        // rowSpacing 10, a height of 10 and maxSlots 2 it goes to 50.
        final double locy = y + rowSpacing + (nl.getHeight() + rowSpacing) * (maxSlots - 1);
        nl.setLocation(nl.getX(), locy);
        maxY = Math.max(maxY, locy + nl.getHeight());
      }

      // For each individual, edges from node.G() to dropped family nodes are fanned out across its
      // width.
      for (int i = 0; i < others.size(); i++) {
        final Y node = (Y) others.get(i);
        int placedat = nodes.indexOf(node);

        // collect the edges to family nodes placed below the row
        int ptcnt = 0;
        dalrarel.A.A.A modified = new dalrarel.A.A.A();
        for (Z ec = node.G(); ec.ok(); ec.next()) {
          H edge = ec.D();
          // Targets with a slot of 0 stayed in the row and keep the end points set earlier.
          if (slots[nodes.indexOf(edge.V())] > 0) {
            modified.add(edge);
            ptcnt++;
          }
        }
        if (ptcnt > 0) {
          // establish new points
          final double ptxbase = layoutGraph.getNodeLayout(node).getWidth() / (ptcnt + 1);
          // distances ranks targets: those on the right are shifted by -2 times the row size, so
          // every right target ranks below every left one.
          int[] distances = new int[modified.size()];
          double[] pos = new double[modified.size()];
          // Each edge starts one step in. For every earlier pair, the one with the larger distance
          // stays left and the other moves one step right. For example, with width 60, row size 10
          // and targets at +2 (ranked -18) and -1, the step is 20, the -1 edge gets offset 20 and
          // the +2 edge gets 40.
          for (int j = 0; j < modified.size(); j++) {
            distances[j] = nodes.indexOf(((H) modified.get(j)).V()) - placedat;
            if (distances[j] > 0) {
              distances[j] -= nodes.size() * 2;
            }
            pos[j] = ptxbase;
            for (int prev = 0; prev < j; prev++) {
              if (distances[j] > distances[prev]) {
                pos[prev] += ptxbase;
              }
              else {
                pos[j] += ptxbase;
              }
            }
          }
          for (int j = 0; j < modified.size(); j++) {
            H edge = (H) modified.get(j);
            EdgeLayout afs = layoutGraph.getEdgeLayout(edge);
            afs.clearPoints();
            afs.setTargetPoint(new dalrarel.A.J.M(0.0, 0.0));
            double offset = pos[j];
            s tgtnl = layoutGraph.getNodeLayout(edge.V());
            double tposy = tgtnl.getY() + tgtnl.getHeight() / 2.0;

            s nl = layoutGraph.getNodeLayout(node);
            // The source point is relative to the individual's centre, so the offset is shifted by
            // half its width. For example, an offset of 20 on a width of 60 gives -10.
            afs.setSourcePoint(new dalrarel.A.J.M(offset - nl.getWidth() / 2.0, 0.0));
            // A bend directly under the source and level with the target's centre y makes the edge
            // drop vertically and then run across.
            afs.addPoint(nl.getX() + offset, tposy);
          }
        }
      }

      // adjust insets
      S oldInsets = (S) insetsMap.get(others.get(0));
      // Only the first individual's insets are replaced; top keeps the old first field and bottom
      // the old B field.
      double top = oldInsets.E;
      double bottom = oldInsets.B;

      // Centred rows extend top by the depth of the dropped families. For example, y 20 and maxY
      // 60 give 40. Bottom alignment sets bottom to y - maxY, and top alignment keeps both values.
      if (oldInsets != null && alignment == ALIGN_CENTER) {
        top = maxY - y;
      }
      else if (oldInsets != null && alignment == ALIGN_BOTTOM) {
        bottom = y - maxY;
      }

      insetsMap.set(others.get(0), new S(top, oldInsets.D, bottom, oldInsets.C));
    }

    /**
     * Inserts caller's unplaced families into placed according to the placement policy, then
     * inserts each family's unplaced co-parent beside it and recurses from those co-parents.
     * Removing each family from families and each spouse from individuals ensures every node is
     * inserted at most once.
     */
    private void placeChildren(X individuals, X families, X placed, Y caller) {
      // roots holds only families from caller.D() that were still unplaced.
      X roots = new X();
      for (E nc = caller.D(); nc.ok(); nc.next()) {
        Y root = nc.B();
        if (families.remove(root)) {
          // Sizes are stored before sorting because the comparator reads subtreeSizes first and
          // parentCountMap second.
          subtreeSizes.setInt(root, countDescendants(root, caller, new X(caller)));
          roots.add(root);
        }
      }
      // sort families according to their (1.)subtree size (2.)parent count
      roots.sort(comparator);
      // Provider used to read the caller's gender tag in the policy branches.
      K dp = caller.H().getDataProvider(FAMILY_TYPE_KEY);
      // easyCase puts the only family to the right when the caller is the last node placed.
      boolean easyCase = roots.size() == 1 && placed.indexOf(caller) == placed.size() - 1;

      // Families go after every placed node when the policy's gender matches the caller's tag, and
      // before all of them otherwise. For example, under PLACEMENT_MALE_ALWAYS_FIRST a caller
      // tagged MALE has its families appended.
      if (placement == PLACEMENT_FEMALE_ALWAYS_FIRST || placement == PLACEMENT_MALE_ALWAYS_FIRST) {
        for (int j = 0; j < roots.size(); j++) {
          if ((placement == PLACEMENT_MALE_ALWAYS_FIRST) == MALE_VALUE.equals(dp.get(caller))) {
            placed.add(roots.get(j));
          }
          else {
            placed.add(0, roots.get(j));
          }
        }
      }
      // single individual with a single family
      else if (placement != PLACEMENT_NONE && placed.size() == 1 &&
               roots.size() == 1) {
        // The simple policies apply only to the very first individual with exactly one family.
        if ((placement == PLACEMENT_MALE_FIRST) == MALE_VALUE.equals(dp.get(caller))) {
          placed.add(roots.get(0));
        }
        else {
          placed.add(0, roots.get(0));
        }
      }
      else {
        // default placing: alternate families left and right of the caller
        int leftIdx = placed.indexOf(caller);
        // Even-numbered families go just left of the caller and the rest go right. For example,
        // four families give root2, root0, caller, root1, root3. rightIdx grows by one every
        // iteration because either kind of insert shifts the right-hand slot by one.
        int rightIdx = placed.indexOf(caller) + 1;
        for (int j = 0; j < roots.size(); j++) {
          if (j % 2 == 0 && !easyCase) {
            placed.add(leftIdx, roots.get(j));
          }
          else {
            placed.add(rightIdx, roots.get(j));
          }
          rightIdx++;
        }
      }
      // place the spouses next to their families
      X spouses = new X();
      // spouse ends as the first node from root.F() other than caller; if there is none it is the
      // last node seen, and individuals.remove then fails.
      for (int j = 0; j < roots.size(); j++) {
        boolean hasOtherParent = false;
        Y root = (Y) roots.get(j);
        Y spouse = null;
        for (E nc = root.F(); nc.ok(); nc.next()) {
          spouse = nc.B();
          if (spouse != caller) {
            hasOtherParent = true;
            break;
          }
        }
        // An unplaced spouse goes on the far side of the family from the caller, so the family
        // sits between the two parents.
        if (individuals.remove(spouse)) {
          spouses.add(spouse);
          if (placed.indexOf(caller) > placed.indexOf(root)) {
            placed.add(placed.indexOf(root), spouse);
          }
          else {
            placed.add(placed.indexOf(root) + 1, spouse);
          }
        }
        else if (hasOtherParent) {
          // spouse already placed: move the family next to its rightmost parent
          int max = 0;
          // With both parents already placed, the family is reinserted at the position of its
          // rightmost parent, just left of it.
          placed.remove(root);
          for (E nc = root.F(); nc.ok(); nc.next()) {
            max = Math.max(placed.indexOf(nc.B()), max);
          }
          placed.add(max, root);
        }
      }
      // recurse for the spouses
      for (int j = 0; j < spouses.size(); j++) {
        // Each new spouse places its own remaining families from its position.
        placeChildren(individuals, families, placed, (Y) spouses.get(j));
      }
    }

    /**
     * Counts node plus, for every node from node.F() other than caller that has not been visited,
     * the recursive counts of its other families. For example, a family whose one other parent has
     * one further family with no more links gives 2. visited is seeded with the caller.
     */
    private int countDescendants(final Y node, final Y caller, final X visited) {
      int descendants = 1;
      for (E nc = node.F(); nc.ok(); nc.next()) {
        final Y actualNode = nc.B();
        if (actualNode != caller &&
            visited.indexOf(actualNode) == -1) {
          visited.add(actualNode);
          for (E nc2 = actualNode.D(); nc2.ok(); nc2.next()) {
            Y next = nc2.B();
            if (next != node) {
              descendants += countDescendants(next, actualNode, visited);
            }
          }
        }
      }
      return descendants;
    }

    /**
     * Orders nodes by their current centre x using dalrarel.A.D.X.A, which is how the second pass
     * reuses the first pass's positions.
     */
    class CenterXComparator implements Comparator {
      private RA layout;

      CenterXComparator(RA layout) {
        this.layout = layout;
      }

      public int compare(Object o1, Object o2) {
        return dalrarel.A.D.X.A(layout.getCenterX((Y) o1), layout.getCenterX((Y) o2));
      }
    }

    /**
     * Compares by the primary map's int values and falls back to the secondary map only on a tie.
     */
    class IntKeyComparator implements Comparator {
      private K primary;
      private K secondary;

      IntKeyComparator(K primary, K secondary) {
        this.primary = primary;
        this.secondary = secondary;
      }

      public int compare(Object o1, Object o2) {
        int value = dalrarel.A.D.X.A(primary.getInt(o1), primary.getInt(o2));
        if (value != 0) {
          return value;
        }
        return dalrarel.A.D.X.A(secondary.getInt(o1), secondary.getInt(o2));
      }
    }
  }

  /**
   * Key for searchPath's visited set: equality is by node identity on both fields, and order
   * matters, so (a, b) and (b, a) differ.
   */
  private static final class NodePair {
    private final Y first;
    private final Y second;

    NodePair(Y node1, Y node2) {
      this.first = node1;
      this.second = node2;
    }

    /**
     * The class check before the cast keeps a null or foreign object from matching.
     */
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj != null && getClass() == obj.getClass()) {
        final NodePair pair = (NodePair) obj;

        if (second != pair.second) {
          return false;
        }
        if (first != pair.first) {
          return false;
        }
        return true;
      }
      return false;
    }

    /**
     * Uses the same two fields as equals, so equal pairs always hash alike.
     */
    public int hashCode() {
      return 31 * first.hashCode() + second.hashCode();
    }
  }

  /**
   * Runs the chain once, unless the tree core is active. In that case it runs it twice: the first
   * pass with loosened target ports on simple clusters, then mirroring of those clusters to match
   * the recorded order, then a second pass that keeps the corrected x order.
   */
  class FamilyAdjustingLayouter extends DA {
    private FamilyCoreLayouter familyLayouter;
    private EdgePointRecorder recorder;

    FamilyAdjustingLayouter(n core, FamilyCoreLayouter placer, EdgePointRecorder recorder) {
      super(core);
      this.familyLayouter = placer;
      this.recorder = recorder;
    }

    public boolean canLayout(RA graph) {
      return getCoreLayouter().canLayout(graph);
    }

    /**
     * A cluster is simple when at most one of its family nodes has C() above zero and the O()
     * values of its individuals add up to exactly 2. For example, two spouses each linked to one
     * family give 1 and 2.
     */
    private boolean isSimpleFamily(final X familyNodes, final K family) {
      int parentEdges = 0;
      int parents = 0;

      for (E nc2 = familyNodes.à(); nc2.ok(); nc2.next()) {
        Y node = nc2.B();
        if (FAMILY_VALUE.equals(family.get(node))) {
          if (node.C() > 0) {
            ++parents;
          }
        }
        else {
          parentEdges += node.O();
        }
      }

      // Both limits must hold; a cluster of one individual with two families also sums to 2 only
      // if it has a single family with C() above zero.
      return parents <= 1 && parentEdges == 2;
    }

    /**
     * Marks each simple cluster's group node in marked and clears the target port data on its
     * individuals' M() edges, so the first pass may order the spouses freely.
     */
    private void markSpouses(dalrarel.A.G.D.K gh,
                             RA layoutGraph, I marked) {
      K family = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
      for (E nc = dummyNodes.à(); nc.ok(); nc.next()) {
        Y dummy = nc.B();
        X familyNodes = gh.E(dummy);

        if (isSimpleFamily(familyNodes, family)) {
          marked.setBool(dummy, true);
          for (E nc2 = familyNodes.à(); nc2.ok(); nc2.next()) {
            Y member = nc2.B();
            if (!FAMILY_VALUE.equals(family.get(member))) {
              // release the target port constraints
              for (Z ec = member.M(); ec.ok(); ec.next()) {
                // Cleared here and set again by restoreTargetPorts after the first pass.
                targetPortMap.set(ec.D(), null);
              }
            }
          }
        }
      }
    }

    /**
     * For each marked cluster, compares the centre x order of its first and last individuals with
     * positive O() against the A values of the recorded target points of their Q() edges. If the
     * orders disagree, every member is reflected inside the group rectangle.
     */
    private void mirrorMisorderedPairs(RA layoutGraph, dalrarel.A.G.D.K gh, K marked, EdgePointRecorder recorder) {
      K family = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
      for (E nc = dummyNodes.à(); nc.ok(); nc.next()) {
        Y dummy = nc.B();
        if (marked.getBool(dummy)) {
          X group = gh.E(dummy);

          // first is the earliest such individual and last is the final one; with only one such
          // individual, last stays null and the cluster is skipped.
          Y first = null;
          Y last = null;
          for (E nc2 = group.à(); nc2.ok(); nc2.next()) {
            Y node = nc2.B();
            if (!FAMILY_VALUE.equals(family.get(node)) && node.O() > 0) {
              if (first == null) {
                first = node;
              }
              else {
                last = node;
              }
            }
          }

          if (first != null && last != null) {
            double x1 = layoutGraph.getCenterX(first);
            double x2 = layoutGraph.getCenterX(last);
            double check1 = recorder.getRecordedPoint(first.Q()).A;
            double check2 = recorder.getRecordedPoint(last.Q()).A;
            // mirror if the order differs from the recorded one
            boolean mirror = (x1 > x2 && check1 < check2) ||
                             (x1 < x2 && check1 > check2);
            // Each centre x becomes ä + á - (x - ä). For example, with ä 0, á 100 and x 30 it
            // becomes 70, while y is unchanged.
            if (mirror) {
              dalrarel.A.J.K box = layoutGraph.getRectangle(dummy);
              for (E nc2 = group.à(); nc2.ok(); nc2.next()) {
                Y node = nc2.B();
                layoutGraph.setCenter(node,
                    box.ä() + box.á() - (layoutGraph.getCenterX(node) - box.ä()),
                    layoutGraph.getCenterY(node));
              }
            }
          }
        }
      }
    }

    /**
     * Restores the target points at half the member height above its centre and the byte 1 port
     * data on the edges whose constraints markSpouses cleared.
     */
    private void restoreTargetPorts(RA layoutGraph, dalrarel.A.G.D.K gh, K marked) {
      K family = layoutGraph.getDataProvider(FAMILY_TYPE_KEY);
      for (E nc = dummyNodes.à(); nc.ok(); nc.next()) {
        Y dummy = nc.B();
        if (marked.getBool(dummy)) {
          for (E nc2 = gh.E(dummy).à(); nc2.ok(); nc2.next()) {
            Y member = nc2.B();
            if (!FAMILY_VALUE.equals(family.get(member))) {
              for (Z ec = member.M(); ec.ok(); ec.next()) {
                H edge = ec.D();
                layoutGraph.setTargetPointRel(edge,
                    new dalrarel.A.J.M(0.0, -layoutGraph.getNodeLayout(member).getHeight() / 2.0));
                targetPortMap.set(edge, k.C((byte) 1, true));
              }
            }
          }
        }
      }
    }

    /**
     * Mirroring needs the recorder's points, which exist only when isTreeCoreActive holds;
     * otherwise a single plain pass runs.
     */
    public void doLayout(RA layoutGraph) {
      if (!isTreeCoreActive()) {
        getCoreLayouter().doLayout(layoutGraph);
        return;
      }

      // Built once and passed to all three helpers so they see the same group membership.
      dalrarel.A.G.D.K hierarchy = new dalrarel.A.G.D.K(layoutGraph);
      I mirrored = e.C();

      // marked flags come from e.C(); unmarked group nodes are skipped by both later helpers.
      markSpouses(hierarchy, layoutGraph, mirrored);
      // First pass: EdgePointRecorder captures the target points that mirrorMisorderedPairs
      // compares against.
      getCoreLayouter().doLayout(layoutGraph);

      // check for mirrored dummy nodes
      mirrorMisorderedPairs(layoutGraph, hierarchy, mirrored, recorder);
      // Must follow mirroring so the second pass runs with the original port rules.
      restoreTargetPorts(layoutGraph, hierarchy, mirrored);
      // The inner stage removes the C.C_3 key at the end of each run, so insetsMap, which
      // FamilyCoreLayouter rewrote, is registered again for the second pass.
      layoutGraph.addDataProvider(C.C_3, insetsMap);
      // layout again with the nodes sorted by their x-coordinates
      m core = (m) recorder.getCoreLayouter();
      // The byte 0 setting and sorted mode apply only to the second pass, and both are reset right
      // after it.
      core.L((byte) 0);
      familyLayouter.setSorted(true);
      getCoreLayouter().doLayout(layoutGraph);
      core.L((byte) 1);
      familyLayouter.setSorted(false);
      // The m.ը provider is removed after the second pass.
      layoutGraph.removeDataProvider(m.ը);
      hierarchy.B();
    }
  }

  /**
   * Holds the last recorded absolute target point per edge; each run overwrites the entries, so
   * readers see the most recent pass.
   */
  class EdgePointRecorder extends DA {
    private J targetPoints = e.B();

    EdgePointRecorder(n core) {
      super(core);
    }

    public boolean canLayout(RA layoutGraph) {
      return true;
    }

    /**
     * Returns null for edges never recorded.
     */
    public dalrarel.A.J.M getRecordedPoint(H edge) {
      return (dalrarel.A.J.M) targetPoints.get(edge);
    }

    /**
     * Records only after the core run completes and only when isTreeCoreActive holds; every edge
     * is reached once as an M() edge of some node.
     */
    public void doLayout(RA graph) {
      getCoreLayouter().doLayout(graph);

      if (isTreeCoreActive()) {
        for (E nc = graph.nodes(); nc.ok(); nc.next()) {
          for (Z ec = nc.B().M(); ec.ok(); ec.next()) {
            H edge = ec.D();
            targetPoints.set(edge, graph.getTargetPointAbs(edge));
          }
        }
      }
    }
  }
}
