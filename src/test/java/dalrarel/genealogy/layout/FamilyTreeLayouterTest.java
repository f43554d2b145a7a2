/*
 * Checks FamilyTreeLayouter on graphs whose nodes are typed male, female or family through the map
 * under FAMILY_TYPE_KEY. Parents link into a family node, and the family links out to its
 * children. The tests expect spouses and their family on one row with the family between them, and
 * children one row lower reached by orthogonal child edges. They also expect no overlapping nodes,
 * spouse and sibling order by placement policy, and the caller's group providers left in place.
 * Graphs without the type map, or with a direct link between individuals, are refused.
 */
package dalrarel.genealogy.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import dalrarel.graph.base.Edge;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.NodeCursor;
import dalrarel.graph.base.NodeMap;
import dalrarel.graph.geom.PointD;
import dalrarel.graph.geom.RectD;
import dalrarel.layout.grouping.LayoutDataKeys;
import dalrarel.layout.mapping.GraphBase;

public class FamilyTreeLayouterTest {
    private final GraphBase graph = new GraphBase();
    private final NodeMap types = graph.createNodeMap();

    private Node node(String type) {
        final Node v = graph.createNode();
        types.set(v, type);
        // Only family nodes get an explicit 10 by 10 size, and individuals keep the size the graph
        // gives them.
        if (type == FamilyTreeLayouter.FAMILY_VALUE) {
            graph.setSize(v, 10, 10);
        }
        return v;
    }

    /** A family node with the parents and children given. */
    private Node family(Node[] parents, Node... children) {
        // Edges run from each parent into the family and from the family out to each child, and
        // the later tests read them back by that direction.
        final Node f = node(FamilyTreeLayouter.FAMILY_VALUE);
        for (Node p : parents) {
            graph.createEdge(p, f);
        }
        for (Node c : children) {
            graph.createEdge(f, c);
        }
        return f;
    }

    private double cx(Node v) {
        return graph.getCenterX(v);
    }

    private Node male() {
        return node(FamilyTreeLayouter.MALE_VALUE);
    }

    private Node female() {
        return node(FamilyTreeLayouter.FEMALE_VALUE);
    }

    private void layout(int placement) {
        // Registers the type map again on each call, so one graph can be laid out several times
        // under different placements.
        graph.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
        final FamilyTreeLayouter layouter = new FamilyTreeLayouter();
        layouter.setPlacement(placement);
        layouter.doLayout(graph);
    }

    @Test
    public void parentsInARowWithTheirFamilyBetweenAndTheChildrenInTheRowBelow() {
        final Node father = male();
        final Node mother = female();
        final Node c1 = male();
        final Node c2 = female();
        final Node c3 = male();
        final Node fam = family(new Node[] {father, mother}, c1, c2, c3);
        // c2 is both a child of fam and a parent in fam2 with spouse, so one individual belongs to
        // two families.
        final Node spouse = male();
        final Node grandchild = female();
        final Node fam2 = family(new Node[] {c2, spouse}, grandchild);
        layout(FamilyTreeLayouter.PLACEMENT_NONE);

        // the family group's nodes and no others are left
        assertEquals(9, graph.nodeCount());
        final double row = graph.getCenterY(father);
        assertEquals(row, graph.getCenterY(mother), 1e-9);
        assertEquals(row, graph.getCenterY(fam), 1e-9);
        // The product of the two offsets from the family's center is negative only when one parent
        // stands left of it and the other right.
        assertTrue((cx(father) - cx(fam)) * (cx(mother) - cx(fam)) < 0);
        for (Node c : new Node[] {c1, c2, c3}) {
            assertEquals(graph.getCenterY(c1), graph.getCenterY(c), 1e-9);
            assertTrue(graph.getY(c) > graph.getY(fam) + 10);
            // each child edge ends at the top centre of the child again
            final Edge e = c.firstInEdge();
            assertEquals(new PointD(cx(c), graph.getY(c)), graph.getTargetPointAbs(e));
        }
        assertEquals(graph.getCenterY(c2), graph.getCenterY(spouse), 1e-9);
        assertTrue((cx(c2) - cx(fam2)) * (cx(spouse) - cx(fam2)) < 0);
        assertTrue(graph.getY(grandchild) > graph.getY(fam2) + 10);
        for (NodeCursor u = graph.nodes(); u.ok(); u.next()) {
            for (NodeCursor v = graph.nodes(); v.ok(); v.next()) {
                final RectD a = graph.getRectangle(u.node());
                final RectD b = graph.getRectangle(v.node());
                // Two rectangles are apart when one ends at or before the other begins on either
                // axis, so touching borders pass.
                assertTrue(u.node() == v.node() || a.getMaxX() <= b.x || b.getMaxX() <= a.x
                        || a.getMaxY() <= b.y || b.getMaxY() <= a.y);
            }
        }
    }

    @Test
    public void childrenARowBelowTheirFamilyWhoseChildEdgesLeaveItsBottomAndRunOrthogonally() {
        // three generations; the granddaughter marries the son of a couple without parents
        final Node d1 = female();
        // The parents of f1 and f3 are created inline and have no family above them.
        final Node f1 = family(new Node[] {male(), female()}, male(), d1);
        final Node gd = female();
        final Node f2 = family(new Node[] {d1, male()}, gd);
        final Node il = male();
        final Node f3 = family(new Node[] {male(), female()}, il);
        final Node f4 = family(new Node[] {gd, il}, female());
        layout(FamilyTreeLayouter.PLACEMENT_NONE);

        // step, the vertical distance from a family's center to its child's center, must be
        // positive and the same for every family below.
        final double step = graph.getCenterY(d1) - graph.getCenterY(f1);
        assertTrue(step > 0);
        // a child beside its family is reached with vertical and horizontal segments only
        assertTrue(cx(d1) != cx(f1));
        for (Node f : new Node[] {f1, f2, f3, f4}) {
            // Each family here has exactly two parents, so its first and last in-edges give both
            // of them.
            final Node p1 = f.firstInEdge().source();
            final Node p2 = f.lastInEdge().source();
            assertEquals(graph.getCenterY(f), graph.getCenterY(p1), 1e-9);
            assertEquals(graph.getCenterY(f), graph.getCenterY(p2), 1e-9);
            assertTrue((cx(p1) - cx(f)) * (cx(p2) - cx(f)) < 0);
            for (Edge e = f.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                assertEquals(step, graph.getCenterY(e.target()) - graph.getCenterY(f), 1e-9);
                // Each child edge starts at the middle of the family's bottom: x at its center and
                // y at its top plus its height of 10.
                assertEquals(new PointD(cx(f), graph.getY(f) + 10), graph.getSourcePointAbs(e));
                final List<PointD> path = graph.getPathList(e);
                // Consecutive path points share x or y, so every segment is vertical or
                // horizontal.
                for (int i = 1; i < path.size(); i++) {
                    assertTrue(path.get(i - 1).x == path.get(i).x || path.get(i - 1).y == path.get(i).y);
                }
            }
        }
    }

    @Test
    public void maleFirstPutsTheSonsBeforeTheDaughtersOnceTheCoreIsMade() {
        final Node d1 = female();
        final Node s1 = male();
        final Node d2 = female();
        final Node s2 = male();
        family(new Node[] {male(), female()}, d1, s1, d2, s2);
        // The children alternate daughter and son in creation order, and male-first must put both
        // sons left of both daughters.
        layoutWithTheCoreMade(FamilyTreeLayouter.PLACEMENT_MALE_FIRST);
        assertTrue(Math.max(cx(s1), cx(s2)) < Math.min(cx(d1), cx(d2)));
    }

    @Test
    public void femaleFirstPutsAMarriedDaughterBeforeHerBrothers() {
        // the married children stand in the engine's rows as their family groups
        final Node son = male();
        final Node brother = male();
        final Node daughter = female();
        family(new Node[] {male(), female()}, son, brother, daughter);
        family(new Node[] {son, female()}, male());
        family(new Node[] {male(), daughter}, female());
        layoutWithTheCoreMade(FamilyTreeLayouter.PLACEMENT_FEMALE_FIRST);
        assertTrue(cx(daughter) < Math.min(cx(son), cx(brother)));
    }

    private void layoutWithTheCoreMade(int placement) {
        graph.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
        final FamilyTreeLayouter layouter = new FamilyTreeLayouter();
        layouter.setPlacement(placement);
        // Unlike layout, this calls ensureCoreLayouter before doLayout, as the two sibling-order
        // tests require.
        layouter.ensureCoreLayouter();
        layouter.doLayout(graph);
    }

    @Test
    public void spousesAreOrderedByThePlacementPolicy() {
        final Node mother = female();
        final Node father = male();
        family(new Node[] {mother, father}, male());
        layout(FamilyTreeLayouter.PLACEMENT_NONE);
        // the individual with the most families comes first, the first one of them on a tie
        assertTrue(cx(mother) < cx(father));
        // Laying the same graph out again under male-first must swap the spouses.
        layout(FamilyTreeLayouter.PLACEMENT_MALE_FIRST);
        assertTrue(cx(father) < cx(mother));

        // a man with two wives: by default one wife on each side, else both on the preferred side
        graph.clear();
        final Node man = male();
        final Node w1 = female();
        final Node w2 = female();
        family(new Node[] {man, w1}, female());
        family(new Node[] {man, w2}, male());
        layout(FamilyTreeLayouter.PLACEMENT_NONE);
        // The product is negative again, so w1 and w2 stand on opposite sides of man.
        assertTrue((cx(w1) - cx(man)) * (cx(w2) - cx(man)) < 0);
        layout(FamilyTreeLayouter.PLACEMENT_FEMALE_ALWAYS_FIRST);
        assertTrue(cx(w1) < cx(man) && cx(w2) < cx(man));
        layout(FamilyTreeLayouter.PLACEMENT_MALE_ALWAYS_FIRST);
        assertTrue(cx(man) < cx(w1) && cx(man) < cx(w2));
    }

    @Test
    public void individualsOfARowShareTheSideTheAlignmentNames() {
        final Node father = male();
        final Node mother = female();
        final Node son = male();
        final Node daughter = female();
        // father and son are 50 tall while mother and daughter keep a height of 30, so the row
        // alignment becomes visible.
        graph.setSize(father, 30, 50);
        graph.setSize(son, 30, 50);
        family(new Node[] {father, mother}, son, daughter);
        graph.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
        final FamilyTreeLayouter layouter = new FamilyTreeLayouter();
        layouter.setAlignment(FamilyTreeLayouter.ALIGN_TOP);
        layouter.doLayout(graph);
        assertEquals(graph.getY(father), graph.getY(mother), 1e-9);
        assertEquals(graph.getY(son), graph.getY(daughter), 1e-9);
        layouter.setAlignment(FamilyTreeLayouter.ALIGN_BOTTOM);
        layouter.doLayout(graph);
        // Under bottom alignment, father's bottom at y + 50 meets mother's at y + 30, so mother
        // sits 20 lower.
        assertEquals(graph.getY(father) + 50, graph.getY(mother) + 30, 1e-9);
        assertEquals(graph.getY(son) + 50, graph.getY(daughter) + 30, 1e-9);
    }

    @Test
    public void aGroupWithoutInsetsIsLaidOutAndTheGroupProvidersStay() {
        final Node father = male();
        final Node mother = female();
        family(new Node[] {father, mother}, male());
        // g is a group whose children are the two parents, and no insets are supplied for it.
        final Node g = graph.createNode();
        final NodeMap ids = graph.createNodeMap();
        final NodeMap parents = graph.createNodeMap();
        final NodeMap groups = graph.createNodeMap();
        ids.set(g, "g");
        parents.set(father, "g");
        parents.set(mother, "g");
        groups.setBool(g, true);
        graph.addDataProvider(LayoutDataKeys.NODE_ID_KEY, ids);
        graph.addDataProvider(LayoutDataKeys.PARENT_ID_KEY, parents);
        graph.addDataProvider(LayoutDataKeys.GROUP_FLAG_KEY, groups);
        layout(FamilyTreeLayouter.PLACEMENT_NONE);

        assertEquals(graph.getCenterY(father), graph.getCenterY(mother), 1e-9);
        // assertSame requires the very map objects under the three keys after the layout, not
        // equal copies.
        assertSame(ids, graph.getDataProvider(LayoutDataKeys.NODE_ID_KEY));
        assertSame(parents, graph.getDataProvider(LayoutDataKeys.PARENT_ID_KEY));
        assertSame(groups, graph.getDataProvider(LayoutDataKeys.GROUP_FLAG_KEY));
    }

    @Test
    public void aGraphWithoutTheFamilyTypesIsRefused() {
        final Node a = male();
        final Node b = female();
        family(new Node[] {a, b}, male());
        final FamilyTreeLayouter layouter = new FamilyTreeLayouter();
        // Without a map under FAMILY_TYPE_KEY, canLayout answers false and doLayout throws
        // IllegalStateException.
        assertFalse(layouter.canLayout(graph));
        try {
            layouter.doLayout(graph);
            fail();
        } catch (IllegalStateException expected) {
        }
        // with the types, a direct link between two individuals is refused too
        graph.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
        assertTrue(layouter.canLayout(graph));
        // This edge joins two individuals with no family node between them, which turns canLayout
        // false again.
        graph.createEdge(a, b);
        assertFalse(layouter.canLayout(graph));
    }
}
