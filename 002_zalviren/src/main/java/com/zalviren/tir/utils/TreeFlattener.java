/*
 * Returns, in visit order, each child expression that TreeRewriter.rewrite hands to the visitor
 * for the given node; the visitor returns null, so the tree is left unchanged.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.expression.Expression;

import java.util.ArrayList;
import java.util.List;

public final class TreeFlattener {
    public static List<Expression> flatten(Expression tree) {
        final ArrayList<Expression> results = new ArrayList<>();
        TreeRewriter.rewrite(tree, (parent, node) -> {
            results.add(node);
            return null;
        });
        return results;
    }
}
