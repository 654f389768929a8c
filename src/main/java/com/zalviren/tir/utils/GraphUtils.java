package com.zalviren.tir.utils;

import com.zalviren.tir.matchers.Step;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Helper methods for building edges in a directed graph of steps,
 * and propagating a property in those edges.
 */
public final class GraphUtils {

    private static void addEdge(Step from, Step to, Map<Step, Set<Step>> edges) {
        if (!edges.containsKey(from)) {
            edges.put(from, new LinkedHashSet<Step>());
        }
        edges.get(from).add(to);
    }

    /**
     * Each referenced step yields a forward edge in uses and a reverse edge in usedBy; either map
     * may be null to skip it. A step referenced twice gets one edge, since the edge sets are sets.
     */
    public static void buildEdges(
        Collection<Step> vertices,
        @Nullable Map<Step, Set<Step>> uses,
        @Nullable Map<Step, Set<Step>> usedBy
    ) {
        for (Step step : vertices) {
            for (Step referent : step.children()) {
                if (uses != null) {
                    addEdge(step, referent, uses);
                }
                if (usedBy != null) {
                    addEdge(referent, step, usedBy);
                }
            }
        }
    }

    /**
     * Propagates the property represented by initialClosure through
     * the edges to obtain a new mapping from vertices to the property where
     * each vertex also receives the mappings of every vertex that has an
     * edge to it, transitively.
     */
    public static Map<Step, Set<Step>> propagateClosure(
        Map<Step, Set<Step>> initialClosure,
        Map<Step, Set<Step>> edges
    ) {
        Map<Step, Set<Step>> closure = new LinkedHashMap<>();

        for (Map.Entry<Step, Set<Step>> entry : initialClosure.entrySet()) {
            // we clone the set, as it might alias others
            closure.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }

        // Every key starts on the worklist so its initial set is pushed at least once. For
        // example, with edges a->b and b->c, a's set reaches b and then c.
        Set<Step> worklist = new LinkedHashSet<>(closure.keySet());
        // Push each vertex's set along its edges until no set grows any more
        while (!worklist.isEmpty()) {
            Step next = worklist.iterator().next();
            worklist.remove(next);
            Set<Step> successors = edges.get(next);
            if (successors == null) {
                // this point can be reached because we initialise the worklist with all closure keys
                // but, some elements may not be relevant to any edges considered here
                continue;
            }

            Set<Step> replaceWith = closure.get(next);
            for (Step successor : edges.get(next)) {
                // Every successor must already be a key of initialClosure, otherwise this is null
                // and addAll throws.
                Set<Step> toReplace = closure.get(successor);
                int oldSize = toReplace.size();
                toReplace.addAll(replaceWith);
                // A successor is queued again only when its set grew, so the loop ends once no set
                // changes.
                if (oldSize < toReplace.size()) {
                    worklist.add(successor);
                }
            }
        }

        return closure;
    }

}
