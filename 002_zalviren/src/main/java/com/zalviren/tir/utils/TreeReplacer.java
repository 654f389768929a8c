/*
 * Swaps one child expression for another, either under a single node or under each top-level step
 * of a program, by running NodeReplacingVisitor through the rewriter.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.TirProgram;
import com.zalviren.tir.expression.Expression;

public final class TreeReplacer {
    static final class NodeReplacingVisitor implements TreeRewriter.TreeVisitor {
        private final Expression from;
        private final Expression to;

        public NodeReplacingVisitor(Expression from, Expression to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public final Expression visit(Expression parent, Expression child) {
            // Identity comparison: only the exact from instance is replaced, not an equal copy;
            // null tells the rewriter to keep the child.
            if (child == from) {
                return to;
            }
            return null;
        }
    }

    public static void replace(Expression tree, Expression from, Expression to) {
        TreeRewriter.rewrite(tree, new NodeReplacingVisitor(from, to));
    }
    public static void replaceAll(TirProgram program, Expression from, Expression to) {
        NodeReplacingVisitor visitor = new NodeReplacingVisitor(from, to);
        // One rewriter serves all the steps, since it holds no state beyond the visitor.
        TreeRewriter.ChildRewriter rewriter = new TreeRewriter.ChildRewriter(visitor);
        for (Expression step : program.getSteps()) {
            step.accept(rewriter);
        }
    }
}
