/*
 * Routes edges so that edges sharing a group id at the same node are prepared and laid out
 * together. When a group id provider exists at A(D), installGroupProviders builds one EdgeGroup
 * per node, id and side, reverses edges grouped only at their target, masks the port constraint,
 * M_2.C, M_2.G and group id providers so reversed edges answer with their original ends, and wraps
 * the descriptors of grouped edges. The hooks C(AA), D(AA), A(AA) and E(AA) then gather each
 * group's layouts and cost, substitute copies for layouts whose stored path differs, and restore
 * the originals. C() undoes the providers, edge directions, group map and caches.
 */
package dalrarel.routing.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import dalrarel.A.A.H;
import dalrarel.A.A.J;
import dalrarel.A.A.K;
import dalrarel.A.A.Y;
import dalrarel.A.A.Z;
import dalrarel.A.A.a;
import dalrarel.A.D.e;
import dalrarel.A.G.FA;
import dalrarel.layout.mapping.GroupingKeys;
import dalrarel.A.G.M_2;
import dalrarel.A.G.RA;
import dalrarel.A.G.P.A.AA;
import dalrarel.A.G.P.A.CA;
import dalrarel.A.G.P.A.D;
import dalrarel.A.G.P.A.DA;
import dalrarel.A.G.P.A.EA;
import dalrarel.A.G.P.A.F;
import dalrarel.A.G.P.A.G;
import dalrarel.A.G.P.A.IA;
import dalrarel.A.G.P.A.L;
import dalrarel.A.G.P.A.M;
import dalrarel.A.G.P.A.QA;
import dalrarel.A.G.P.A.U;
import dalrarel.A.G.P.A.i;
import dalrarel.A.G.P.A.p;
import dalrarel.A.G.P.A.v;

class GroupRouter extends p {
    /**
     * Maps each copy made in rebuildGroupBends to the layout it stands in for. It is cleared
     * whenever the routed edge's group changes in D(AA), and again in C().
     */
    private final HashMap groupCopyToOriginal = new HashMap();
    /**
     * Maps an edge's segment list (CA) to the copies placed in it, filled by collectGroupEdges and
     * read by restoreSubstitutedEdges and findLayoutOf, so each copy can later be swapped back for
     * its original.
     */
    private final HashMap substitutedEdges = new HashMap();
    /**
     * Flags the edges that installGroupProviders reversed. The masking providers, the descriptor
     * wrappers and the unreversing step all read it, so it must stay set until
     * removeGroupProviders has finished with it.
     */
    private J reversedEdges;

    /**
     * The group for the edge that is currently routed or
     * <code>null</code> if the edge has no group.
     */
    private EdgeGroup currentGroup;

    /**
     * The group for the edge that has been routed before or
     * <code>null</code> if the edge has no group.
     */
    private EdgeGroup previousGroup;

    /**
     * Decided once per run in A(D); every hook returns early when it is false, so an ungrouped run
     * behaves exactly like the superclass.
     */
    private boolean grouping;
    /**
     * The raw group id providers found at install time; the masking wrappers read them, and
     * removeGroupProviders puts them back or removes the key when none existed.
     */
    private K sourceGroupIdProvider;
    private K targetGroupIdProvider;
    /**
     * Port constraint providers replaced by swapping wrappers; null means no provider was
     * registered, in which case cleanup removes the key instead of restoring it.
     */
    private K sourcePortConstraintProvider;
    private K targetPortConstraintProvider;
    /**
     * Providers for M_2.C and M_2.G, masked with the same swap as the port constraints.
     */
    private K savedCProvider;
    private K savedGProvider;
    /**
     * The descriptor provider that was registered before install; C(AA) also reads it to get each
     * edge's unwrapped descriptor.
     */
    private K savedEdgeLayoutProvider;

    /**
     * super.A runs first, then grouping is switched on only if a source or target group id
     * provider is registered; providers whose values are all null still enable it.
     */
    protected void A(D state) {
        super.A(state);
        RA graph = state.B();
        grouping = graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY) != null ||
                graph.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY) != null;
        if (grouping) {
            installGroupProviders();
        }
    }

    /**
     * Restores providers and edge directions before super.C runs, and resets both group pointers
     * so the next run does not compare against a group from this one.
     */
    protected void C() {
        if (grouping) {
            removeGroupProviders();
            clearGroupCaches();
            previousGroup = null;
            currentGroup = null;
        }
        super.C();
    }

    /**
     * Builds the groups, reverses target-grouped edges, then replaces providers with wrappers; the
     * group map is registered before the descriptor loop because GroupedEdgeLayout reads it in its
     * constructor.
     */
    private void installGroupProviders() {
        int flag = IA.ະ;
        RA graph = A().B();

        final K sourceIdProvider = graph.getDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
        final K targetIdProvider = graph.getDataProvider(GroupingKeys.TARGET_GROUPID_KEY);

        // install group data provider
        final J groupMap = e.B();
        Z edgeCursor;
        H edge;
        EdgeGroup group;
        HashMap groups = new HashMap();
        // The group map is registered under IA.ເ, the key every other method uses to find an
        // edge's EdgeGroup; ungrouped edges have no entry and read as null.
        graph.addDataProvider(IA.ເ, groupMap);

        reversedEdges = e.B();
        edgeCursor = graph.edges();
        install:
        {
            while (edgeCursor.ok()) {
                edge = edgeCursor.D();
                group = null;
                if (flag != 0) {
                    break install;
                }
                // The source id wins, so an edge carrying both ids joins only the group at
                // edge.X() and is not reversed.
                if (sourceIdProvider != null && sourceIdProvider.get(edge) != null) {
                    Object groupId = sourceIdProvider.get(edge);
                    group = new EdgeGroup(edge.X(), groupId, false);
                } else if (targetIdProvider != null && targetIdProvider.get(edge) != null) {
                    Object groupId = targetIdProvider.get(edge);
                    group = new EdgeGroup(edge.V(), groupId, true);
                    // Reversing puts the grouped end on the source side, matching the source-keyed
                    // groups; reversedEdges records this so cleanup can reverse it back and the
                    // wrappers can swap sides.
                    graph.reverseEdge(edge);
                    FA.A(graph.getEdgeLayout(edge));
                    reversedEdges.setBool(edge, true);
                }
                if (group != null) {
                    // EdgeGroup equality uses node, key and reversed only, so the first instance
                    // becomes the shared one. Example: two edges with source id g at the same node
                    // give equal groups; the second lookup returns the first group and both edges
                    // land in its edges list.
                    if (groups.containsKey(group)) {
                        group = (EdgeGroup) groups.get(group);
                        if (flag != 0) {
                            groups.put(group, group);
                        }
                    } else {
                        groups.put(group, group);
                    }
                    group.edges.add(edge);
                    groupMap.set(edge, group);
                }
                edgeCursor.next();
                if (flag != 0) {
                    break;
                }
            }

            // mask port constraint providers
            sourcePortConstraintProvider = graph.getDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
            targetPortConstraintProvider = graph.getDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
            // The originals are captured before any wrapper is installed, because the wrappers
            // delegate to these fields; capturing them afterwards would make a wrapper call
            // itself.
            savedCProvider = graph.getDataProvider(M_2.C);
            savedGProvider = graph.getDataProvider(M_2.G);
            // The group id providers are saved as well; the wrappers below swap them for reversed
            // edges, so asking a reversed edge for its source id yields the target id that grouped
            // it.
            sourceGroupIdProvider = sourceIdProvider;
            targetGroupIdProvider = targetIdProvider;
            // Each wrapper answers from the opposite side's saved provider for reversed edges.
            // Example: for an edge reversed because of a target id, SOURCE_PORT_CONSTRAINT_KEY
            // returns the target constraint, which now belongs to its source end.
            graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY,
                    new dalrarel.A.D.D() {
                        public Object get(Object o) {
                            if (reversedEdges.getBool(o)) {
                                return targetPortConstraintProvider != null ?
                                        targetPortConstraintProvider.get(o) : null;
                            } else {
                                return sourcePortConstraintProvider != null ?
                                        sourcePortConstraintProvider.get(o) : null;
                            }
                        }
                    });
            graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY,
                    new dalrarel.A.D.D() {
                        public Object get(Object o) {
                            if (reversedEdges.getBool(o)) {
                                return sourcePortConstraintProvider != null ?
                                        sourcePortConstraintProvider.get(o) : null;
                            } else {
                                return targetPortConstraintProvider != null ?
                                        targetPortConstraintProvider.get(o) : null;
                            }
                        }
                    });
            graph.addDataProvider(M_2.C,
                    new dalrarel.A.D.D() {
                        public Object get(Object o) {
                            if (reversedEdges.getBool(o)) {
                                return savedGProvider != null ?
                                        savedGProvider.get(o) : null;
                            } else {
                                return savedCProvider != null ?
                                        savedCProvider.get(o) : null;
                            }
                        }
                    });
            graph.addDataProvider(M_2.G,
                    new dalrarel.A.D.D() {
                        public Object get(Object o) {
                            if (reversedEdges.getBool(o)) {
                                return savedCProvider != null ?
                                        savedCProvider.get(o) : null;
                            } else {
                                return savedGProvider != null ?
                                        savedGProvider.get(o) : null;
                            }
                        }
                    });

            // mask group id providers
            graph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY,
                    new dalrarel.A.D.D() {
                        public Object get(Object o) {
                            if (reversedEdges.getBool(o)) {
                                return targetGroupIdProvider != null ?
                                        targetGroupIdProvider.get(o) : null;
                            } else {
                                return sourceGroupIdProvider != null ?
                                        sourceGroupIdProvider.get(o) : null;
                            }
                        }
                    });
            graph.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY,
                    new dalrarel.A.D.D() {
                        public Object get(Object o) {
                            if (reversedEdges.getBool(o)) {
                                return sourceGroupIdProvider != null ?
                                        sourceGroupIdProvider.get(o) : null;
                            } else {
                                return targetGroupIdProvider != null ?
                                        targetGroupIdProvider.get(o) : null;
                            }
                        }
                    });
        }

        // install seperate edge layout descriptor provider to track edges in a group
        {
            // Every edge gets an entry in the new map: grouped edges get a GroupedEdgeLayout
            // around A().C().R(edge), and the rest get that descriptor unchanged.
            J descriptors = e.B();
            Z cursor = graph.edges();
            while (cursor.ok()) {
                H current = cursor.D();
                v descriptor = A().C().R(current);
                if (flag != 0) {
                    return;
                }
                if (groupMap.get(current) != null) {
                    descriptors.set(current, new GroupedEdgeLayout(descriptor, current, reversedEdges.getBool(current)));
                    if (flag != 0) {
                        descriptors.set(current, descriptor);
                    }
                } else {
                    descriptors.set(current, descriptor);
                }
                cursor.next();
                if (flag != 0) {
                    break;
                }
            }
            // The previous provider is saved before it is replaced, so cleanup can restore it and
            // C(AA) can still reach the raw descriptors.
            savedEdgeLayoutProvider = graph.getDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY");
            graph.addDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY", descriptors);
        }
    }

    /**
     * Each saved provider is put back, or its key removed when nothing was saved, so none of the
     * wrappers remain on the graph. Reversed edges are then turned back and the group map is
     * removed.
     */
    private void removeGroupProviders() {
        int flag = IA.ະ;
        RA graph = A().B();
        // unmask port constraint providers
        if (sourcePortConstraintProvider != null) {
            graph.addDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraintProvider);
            sourcePortConstraintProvider = null;
            if (flag != 0) {
                graph.removeDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
            }
        } else {
            graph.removeDataProvider(GroupingKeys.SOURCE_PORT_CONSTRAINT_KEY);
        }
        if (targetPortConstraintProvider != null) {
            graph.addDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraintProvider);
            targetPortConstraintProvider = null;
            if (flag != 0) {
                graph.removeDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
            }
        } else {
            graph.removeDataProvider(GroupingKeys.TARGET_PORT_CONSTRAINT_KEY);
        }
        if (savedCProvider != null) {
            graph.addDataProvider(M_2.C, savedCProvider);
            savedCProvider = null;
            if (flag != 0) {
                graph.removeDataProvider(M_2.C);
            }
        } else {
            graph.removeDataProvider(M_2.C);
        }
        if (savedGProvider != null) {
            graph.addDataProvider(M_2.G, savedGProvider);
            savedGProvider = null;
            if (flag != 0) {
                graph.removeDataProvider(M_2.G);
            }
        } else {
            graph.removeDataProvider(M_2.G);
        }

        // unmask group id providers
        if (sourceGroupIdProvider != null) {
            graph.addDataProvider(GroupingKeys.SOURCE_GROUPID_KEY, sourceGroupIdProvider);
            sourceGroupIdProvider = null;
            if (flag != 0) {
                graph.removeDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
            }
        } else {
            graph.removeDataProvider(GroupingKeys.SOURCE_GROUPID_KEY);
        }
        if (targetGroupIdProvider != null) {
            graph.addDataProvider(GroupingKeys.TARGET_GROUPID_KEY, targetGroupIdProvider);
            targetGroupIdProvider = null;
            if (flag != 0) {
                graph.removeDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
            }
        } else {
            graph.removeDataProvider(GroupingKeys.TARGET_GROUPID_KEY);
        }

        // remove seperate edge layout descriptor provider
        if (savedEdgeLayoutProvider != null) {
            graph.addDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY", savedEdgeLayoutProvider);
            savedEdgeLayoutProvider = null;
            if (flag != 0) {
                graph.removeDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY");
            }
        } else {
            graph.removeDataProvider("y.layout.router.polyline.EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY");
        }
        // unreverse all reversed edges...
        Z cursor = graph.edges();
        // This runs after the providers are restored but still needs reversedEdges, which is only
        // cleared once the loop is done.
        unreverse:
        {
            while (cursor.ok()) {
                H edge = cursor.D();
                if (flag != 0) {
                    break unreverse;
                }
                if (reversedEdges.getBool(edge)) {
                    graph.reverseEdge(edge);
                    FA.A(graph.getEdgeLayout(edge));
                }
                cursor.next();
                if (flag != 0) break;
            }

            // remove group info
            graph.removeDataProvider(IA.ເ);
        }
        reversedEdges = null;
    }

    /**
     * Prepares each group touched by this context once per run: it finds the distinct groups of
     * context.G() in encounter order, computes maxCost, and adds layouts. processed is set only
     * after all groups are handled, and groups are rebuilt on each install.
     */
    protected void C(AA context) {
        int flag = IA.ະ;
        super.C(context);

        if (!grouping) {
            return;
        }
        D state = A();
        RA graph = state.B();
        K groupProvider = graph.getDataProvider(IA.ເ);
        // Returns without work when the group map is absent, for example after cleanup has removed
        // it.
        if (groupProvider == null) {
            return;
        }
        // The set removes duplicates while the list keeps the order in which groups were first
        // met.
        HashSet set = new HashSet();
        List list = new ArrayList(2);

        // collect the distinct groups of the edges
        Z cursor = context.G();
        while (cursor.ok()) {
            EdgeGroup group = (EdgeGroup) groupProvider.get(cursor.D());
            if (flag != 0) {
                return;
            }
            if (group != null) {
                if (set.add(group)) {
                    list.add(group);
                }
            }
            cursor.next();
            if (flag != 0) {
                break;
            }
        }

        // compute the maximum over the descriptors of each group's edges
        final v defaultDescriptor = state.C().і();
        // Groups already processed by an earlier context are skipped, so their maxCost and layouts
        // are computed only once.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            EdgeGroup group = (EdgeGroup) iterator.next();
            if (group.processed) {
                continue;
            }
            // Starts at 0, so a group whose costs are all negative ends with 0. Example: member
            // costs 2.0 and 5.0 give maxCost 5.0, which GroupedEdgeLayout.E() then reports for
            // both edges.
            double maxCost = 0;
            for (int index = 0; index < group.edges.size(); ++index) {
                H edge = (H) group.edges.get(index);
                boolean reversed = reversedEdges.getBool(edge);

                if (flag != 0) {
                    break;
                }

                // Reads the saved provider rather than the installed one; the installed wrapper's
                // E() would return maxCost itself and make the maximum circular.
                v descriptor = (v) ((savedEdgeLayoutProvider != null) ? savedEdgeLayoutProvider.get(edge) : null);
                if (descriptor == null) {
                    descriptor = defaultDescriptor;
                    if (flag != 0) {
                        descriptor = defaultDescriptor;
                    }
                }

                // A reversed edge contributes its descriptor's G() instead of E(), the same swap
                // GroupedEdgeLayout.G() applies.
                maxCost = Math.max(maxCost, reversed ? descriptor.G() : descriptor.E());
                if (flag != 0) {
                    break;
                }
            }

            group.maxCost = maxCost;

            // add the layouts whose cell does not list the edge's target
            for (int index = 0; index < group.edges.size(); ++index) {
                H edge = (H) group.edges.get(index);

                // Edges for which state.C().C(edge, graph) is true add no layouts to the group.
                boolean skip = state.C().C(edge, graph);
                if (flag != 0) {
                    return;
                }

                if (!skip) {
                    // Only layouts of edges with an EA entry and a non-null list contribute.
                    EA info = context.L().B(edge);

                    if (info != null && info.A != null) {
                        ArrayList layouts = info.A.A();
                        for (int j = 0; j < layouts.size(); ++j) {
                            L layout = (L) layouts.get(j);

                            // A layout is added only when its cell lists edge.V() in neither group
                            // list; addLayout drops duplicates that other members bring in.
                            boolean inGroupList = isInGroupList(layout.A(), edge.V());
                            if (flag != 0) {
                                return;
                            }

                            if (!inGroupList) {
                                group.addLayout(layout);
                            }

                            if (flag != 0) {
                                return;
                            }
                        }
                    }
                }
                if (flag != 0) {
                    return;
                }
            }
        }

        // Marking comes last, so a group that appears twice in the list is still prepared only
        // once.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            EdgeGroup group = (EdgeGroup) iterator.next();
            group.processed = true;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Caches are kept only between consecutive edges of equal groups; an ungrouped edge, or the
     * first grouped edge after another group, clears them.
     */
    protected void D(AA context) {
        super.D(context);

        if (!grouping) {
            return;
        }

        // The map is present here because grouping is true only after installGroupProviders has
        // registered it.
        K groupProvider = A().B().getDataProvider(IA.ເ);
        currentGroup = (EdgeGroup) groupProvider.get(context.D());

        if (currentGroup == null || previousGroup == null ||
                !previousGroup.equals(currentGroup)) {
            clearGroupCaches();
        }

        previousGroup = currentGroup;
    }

    private void clearGroupCaches() {
        groupCopyToOriginal.clear();
        substitutedEdges.clear();
    }

    /**
     * Only edges that belong to a group rebuild bends; currentGroup was set by D(AA) for this
     * edge.
     */
    protected void A(AA context) {
        if (!grouping) {
            return;
        }

        if (currentGroup != null) {
            rebuildGroupBends(context);
        }
    }

    /**
     * The order matters: originals are first put back in place of copies, then copies pass their
     * updated paths to the originals, and only then are the grouped segments laid out.
     */
    protected void E(AA context) {
        if (!grouping) {
            return;
        }

        List list = collectGroups(context);

        restoreSubstitutedEdges(list);
        updateSubstitutes(list);
        layoutGroupedSegments(context, list);
    }

    /**
     * Same distinct, order-keeping collection as in C(AA), but a missing group map yields an empty
     * list instead of an early return.
     */
    private List collectGroups(AA context) {
        int flag = IA.ະ;
        // gather up the distinct groups of the edges
        Set set = new HashSet();
        List list = new ArrayList(2);

        K groupProvider = A().B().getDataProvider(IA.ເ);

        Z cursor = context.G();
        while (cursor.ok()) {
            H edge = cursor.D();
            if (groupProvider != null && groupProvider.get(edge) != null) {
                if (set.add(groupProvider.get(edge))) {
                    list.add(groupProvider.get(edge));
                }
            }
            cursor.next();
            if (flag != 0) {
                return list;
            }
        }
        return list;
    }

    /**
     * Every copy recorded for an edge's segment list is replaced at its own index by its original,
     * and when a layout follows it, A(original) is called on that next layout. Lists with no
     * recorded copies are left as they are.
     */
    private void restoreSubstitutedEdges(List list) {
        int flag = IA.ະ;
        // restore substituted edges
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            EdgeGroup group = (EdgeGroup) iterator.next();
            for (int index = 0; index < group.edges.size(); ++index) {
                H edge = (H) group.edges.get(index);
                CA segments = B().I().A(edge);
                if (segments != null && substitutedEdges.containsKey(segments)) {
                    for (Iterator iterator1 = ((List) substitutedEdges.get(segments)).iterator(); iterator1.hasNext();) {
                        L copy = (L) iterator1.next();
                        L original = (L) groupCopyToOriginal.get(copy);
                        int position = segments.A(copy);
                        segments.A(position, original);
                        if (segments.D() > position + 1) {
                            segments.A(position + 1).A(original);
                            if (flag != 0) {
                                break;
                            }
                        }
                    }
                }
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    /**
     * For each group layout that is a copy, the original gets the copy's F() value, so the path
     * assigned in rebuildGroupBends reaches the original.
     */
    private void updateSubstitutes(List list) {
        int flag = IA.ະ;
        // fully update "updated" segments
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            EdgeGroup group = (EdgeGroup) iterator.next();

            List layouts = group.layoutList;
            if (!layouts.isEmpty()) {
                for (Iterator iterator1 = layouts.iterator(); iterator1.hasNext();) {
                    L layout = (L) iterator1.next();
                    if (groupCopyToOriginal.containsKey(layout)) {
                        ((L) groupCopyToOriginal.get(layout)).A(layout.F());
                        if (flag != 0) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void layoutGroupedSegments(AA context, List list) {
        int flag = IA.ະ;
        // handle the segments of each group that start with a matching layout together
        DA ordering = A().C().џ();
        // Segments come from context.I() first, then context.L(); edges with neither are left out.
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            EdgeGroup group = (EdgeGroup) iterator.next();

            List pending = new ArrayList(group.edges.size());
            for (int index = 0; index < group.edges.size(); ++index) {
                H edge = (H) group.edges.get(index);
                CA segments = context.I().A(edge);
                if (flag != 0) {
                    break;
                }
                if (segments == null) {
                    segments = context.L().A(edge);
                }
                if (segments != null) {
                    pending.add(segments);
                }
                if (flag != 0) {
                    break;
                }
            }

            // Each pass takes the head of the first pending list as the reference and gathers
            // every list whose head matches it. The first list always matches, so pending shrinks
            // on each pass and the loop ends. Example: heads h1, h1' and h2, with h1' matching h1,
            // give one pass that handles two lists together, then a pass with h2 alone that does
            // nothing.
            while (!pending.isEmpty()) {
                List entries = new ArrayList(pending.size());
                L first = null;
                List matched = new ArrayList(pending.size());
                if (flag != 0) {
                    return;
                }
                for (int index = 0; index < pending.size(); ++index) {
                    CA segments = (CA) pending.get(index);
                    L head = segments.A(0);

                    if (flag != 0) {
                        break;
                    }

                    if (first == null) {
                        first = head;
                        matched.add(segments);
                        entries.add(context.L().A(segments));
                        if (flag == 0) {
                            continue;
                        }
                    }

                    // Heads match if they are equal, or if they share an equal cell, the same I()
                    // and, when I() is non-null, F() values for which E holds.
                    if (first.equals(head) ||
                            first.A().equals(head.A()) &&
                                    first.I() == head.I() &&
                                    (first.I() == null || first.F().E(head.F()))) {
                        entries.add(context.L().A(segments));
                        matched.add(segments);
                    }

                    if (flag != 0) {
                        break;
                    }
                }

                // A single matched list needs no joint handling, so the tree is built only for two
                // or more.
                if (entries.size() > 1) {
                    // process the entries breadth first
                    a queue = new a();
                    // Nodes are taken from the front and their children, returned by B(), are
                    // passed to queue.A; the loop ends once the queue is empty.
                    queue.add(new i(entries, 0, ordering));
                    while (!queue.isEmpty()) {
                        a children = ((i) queue.remove(0)).B();
                        if (children.size() > 0) {
                            queue.A(children);
                            if (flag != 0) {
                                return;
                            }
                        }
                    }
                }

                if (pending.size() == matched.size()) {
                    pending.clear();
                    if (flag != 0) {
                        return;
                    }
                }

                pending.removeAll(matched);
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Charges B().J().F().M() only for layouts outside a non-empty layout list of the current
     * group. Example: with group layouts {x}, B(x) is 0.0 and B(y) is that penalty; with no group,
     * or an empty list, every layout costs 0.0.
     */
    protected double B(L layout) {
        // only layouts outside of the current group's layouts count
        boolean z = currentGroup != null && !currentGroup.layoutList.isEmpty() &&
                !currentGroup.addedLayouts.contains(layout);
        return z ? B().J().F().M() : 0.0;
    }

    /**
     * Appends the current group's layouts in the order they were added, so the list passed in also
     * offers the group's shared layouts.
     */
    protected void A(List list) {
        if (grouping) {
            if (currentGroup != null) {
                list.addAll(currentGroup.layoutList);
            }
        }
    }

    /**
     * For each original layout of the routed edge, it compares the path stored for the layout in
     * use with that layout's F(). When they differ, a copy of the original takes the stored path
     * and replaces the current layout in the group; otherwise the current layout joins the group.
     */
    private void rebuildGroupBends(AA context) {
        int flag = IA.ະ;
        // let the edge's segments follow the paths stored for the current group
        CA segments = context.I().A(context.D());
        if (segments == null) {
            return;
        }
        ArrayList originals = new ArrayList(segments.D());
        HashMap currentByOriginal = new HashMap();
        // Fills originals in segment order and maps each original to the layout currently standing
        // in for it.
        collectGroupEdges(context, originals, currentByOriginal);
        int index = 0;
        while (index < originals.size()) {
            L original = (L) originals.get(index);
            L current = (L) currentByOriginal.get(original);
            // Looks up the stored entry either directly or through the copies recorded for this
            // segment list.
            QA stored = findLayoutOf(segments, current);
            U path = stored.M();

            if (!path.E(current.F())) {
                // The copy is recorded against the original so restoreSubstitutedEdges and
                // updateSubstitutes can map it back.
                L copy = new L(original);
                copy.A(path);
                groupCopyToOriginal.put(copy, original);
                currentGroup.removeLayout(current);
                currentGroup.addLayout(copy);
            } else {
                currentGroup.addLayout(current);
            }

            index++;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Asks the EA of the segment list for the layout directly; if nothing is found, it searches
     * the copies recorded for this list for one whose original equals the layout, and returns that
     * copy's entry, or null.
     */
    private QA findLayoutOf(CA segments, L layout) {
        EA info = B().L().A(segments);
        QA result = info.A(layout);
        if (result != null) {
            return result;
        } else {
            for (Iterator iterator = ((List) substitutedEdges.get(segments)).iterator(); iterator.hasNext();) {
                L copy = (L) iterator.next();
                if (groupCopyToOriginal.get(copy).equals(layout)) {
                    return info.A(copy);
                }
            }
        }
        return null;
    }

    /**
     * Collects the original layouts of the routed edge's segments and maps
     * each of them to the layout currently in use.
     */
    private void collectGroupEdges(AA context, List list, HashMap map) {
        int flag = IA.ະ;
        CA segments = context.I().A(context.D());
        if (segments == null) {
            return;
        }
        // A(0.0) is applied to each layout before the skip check, so even skipped layouts are
        // reset. Layouts whose cell satisfies context.D or context.B are left out of both outputs.
        for (int index = 0, count = segments.D(); index < count; ++index) {
            L layout = segments.A(index);
            layout.A(0.0);
            L original;
            M cell = layout.A();
            if (context.D(cell) || context.B(cell)) {
                if (flag != 0) {
                    break;
                }
                continue;
            }
            if (groupCopyToOriginal.containsKey(layout)) {
                original = (L) groupCopyToOriginal.get(layout);
            } else {
                original = layout;
            }

            // Only real copies are recorded in substitutedEdges, lazily creating the list for this
            // segment list.
            if (layout != original) {
                List copies = (List) substitutedEdges.get(segments);
                if (copies == null) {
                    copies = new ArrayList(3);
                    substitutedEdges.put(segments, copies);
                }
                copies.add(layout);
            }

            // The map links original to the layout in use, and the list keeps the originals in
            // segment order.
            map.put(original, layout);
            list.add(original);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * The target list is checked first, then the source list; a cell missing both attributes
     * yields false.
     */
    private boolean isInGroupList(M cell, Y node) {
        List list = getTargetGroupList(cell);
        if (list != null && list.contains(node)) {
            return true;
        } else {
            list = getSourceGroupList(cell);
            return list != null && list.contains(node);
        }
    }

    /**
     * Returns null when the cell has no such attribute; callers treat null as empty.
     */
    private List getSourceGroupList(M cell) {
        return (List) cell.A(G.H);
    }

    private List getTargetGroupList(M cell) {
        return (List) cell.A(G.I);
    }

    /**
     * Delegates to the wrapped descriptor, but reports the group-wide value for E().
     */
    private class GroupedEdgeLayout extends v {
        /**
         * The descriptor whose values are forwarded, except E().
         */
        private final v wrapped;
        private final boolean reversed;
        private final EdgeGroup group;

        /**
         * The group is looked up when the wrapper is built, so the group map must already be
         * registered; grouped edges find a non-null group there.
         */
        GroupedEdgeLayout(v descriptor, H edge, boolean reversed) {
            this.wrapped = descriptor;
            this.reversed = reversed;
            group = (EdgeGroup) GroupRouter.this.A().B().getDataProvider(IA.ເ).get(edge);
        }

        /**
         * Every member of a group reports the same value, which stays 0.0 until C(AA) has
         * processed the group.
         */
        public double E() {
            return group.maxCost;
        }

        /**
         * Reversed edges report the wrapped E() here, swapping the two values back to the edge's
         * current direction.
         */
        public double G() {
            return reversed ? wrapped.E() : wrapped.G();
        }

        /**
         * The remaining getters and setters forward to the wrapped descriptor, so the setters
         * change that shared descriptor.
         */
        public double D() {
            return wrapped.D();
        }

        public double C() {
            return wrapped.C();
        }

        public byte B() {
            return wrapped.B();
        }

        public F F() {
            return wrapped.F();
        }

        public void B(double d) {
            wrapped.B(d);
        }

        public void C(double d) {
            wrapped.C(d);
        }

        public void A(byte b) {
            wrapped.A(b);
        }

        public void A(F f) {
            wrapped.A(f);
        }
    }

    /**
     * Just a data object to correlate edges.
     */
    static final class EdgeGroup {
        /**
         * The node the group is attached to; with key and reversed it forms the identity used by
         * equals and hashCode.
         */
        private final Y edge;
        private final Object key;
        private final boolean reversed;
        /**
         * Member edges in insertion order; they take no part in equality.
         */
        private final ArrayList edges;
        /**
         * The set rejects duplicates while layoutList keeps their order; the add and remove
         * methods keep the two in step.
         */
        private final HashSet addedLayouts;
        private final List layoutList;

        /**
         * Set at the end of C(AA) so later contexts skip the group.
         */
        private boolean processed;
        /**
         * Largest member cost from C(AA), read by GroupedEdgeLayout.E().
         */
        private double maxCost;

        EdgeGroup(Y node, Object key, boolean reversed) {
            this.edge = node;
            this.key = key;
            this.reversed = reversed;
            edges = new ArrayList(5);
            addedLayouts = new HashSet();
            layoutList = new a();
        }

        /**
         * A layout that is already present is ignored and false is returned.
         */
        public boolean addLayout(L layout) {
            boolean added = addedLayouts.add(layout);
            if (added) {
                layoutList.add(layout);
            }
            return added;
        }

        /**
         * Returns false and changes nothing when the layout is not in the group.
         */
        public boolean removeLayout(L layout) {
            boolean removed = addedLayouts.remove(layout);
            if (removed) {
                layoutList.remove(layout);
            }
            return removed;
        }

        public ArrayList getEdges() {
            return edges;
        }

        /**
         * Groups built separately for the same node, id and side are equal, which lets install
         * merge them and lets D(AA) keep its caches across members.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EdgeGroup other = (EdgeGroup) o;

            if (reversed != other.reversed) return false;
            if (key != null ? !key.equals(other.key) : other.key != null)
                return false;

            if (edge != null ? !edge.equals(other.edge) : other.edge != null)
                return false;

            return true;
        }

        /**
         * Combines the same three fields as equals, so equal groups hash alike in the HashMap and
         * HashSet.
         */
        public int hashCode() {
            int result = (edge != null ? edge.hashCode() : 0);
            result = 31 * result + (key != null ? key.hashCode() : 0);
            result = 31 * result + (reversed ? 1 : 0);
            return result;
        }
    }
}
