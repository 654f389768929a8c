package com.zalviren.tir.utils;

import com.zalviren.tir.Tir;
import com.zalviren.tir.matchers.Step;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Computes all references that another Step has
 */
public final class ReferenceCollector {

    /**
     * Returns every other descendant of the test's step list that contains the given step, in
     * traversal order with no duplicates; the result is empty if none do.
     */
    public static Set<Step> collect(Step step, Tir test) {
        LinkedHashSet<Step> references = new LinkedHashSet<>();
        Iterator<Step> iterator = test.getStepList().getAllDescendants().iterator();

        while (iterator.hasNext()) {
            Step s = iterator.next();
            if (s != step && ContainsUtils.contains2(s, step)) {
                references.add(s);
            }
        }

        return references;
    }
}
