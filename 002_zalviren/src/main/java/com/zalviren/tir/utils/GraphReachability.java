package com.zalviren.tir.utils;

import com.zalviren.combiner.match.StructuralMatcher;
import com.zalviren.tir.TirProgram;
import com.zalviren.tir.expression.Expression;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Graph traversal helpers over the expressions of a TirProgram.
 */
public final class GraphReachability {

  /**
   * Finds the set of all nodes reachable from 'from' and from the program's act.
   */
  public static Set<Expression> reachableNodes(Expression from, TirProgram program) {
    final Set<Expression> reachable = new HashSet<>();
    final Stack<Expression> stack = new Stack<>();
    // Both the given node and the program act start as roots, and they are marked reachable before
    // traversal.
    stack.add(from);
    stack.add(program.getAct());
    reachable.add(from);
    reachable.add(program.getAct());
    final TreeRewriter.TreeVisitorBase visitor = new TreeRewriter.TreeVisitorBase() {
      @Override
      public final void onVisit(Expression parent, Expression child) {
        // Nodes are marked when pushed, so each is expanded only once even in a cyclic graph.
        if (!reachable.contains(child)) {
          stack.add(child);
          reachable.add(child);
        }
      }
    };
    while (!stack.empty()) {
      final Expression expr = stack.pop();
      TreeRewriter.rewrite(expr, visitor);
    }
    return reachable;
  }

  /**
   * Finds the set of all program steps matching the structure of 'other'
   */
  public static Set<Expression> filterNodes(Expression other, TirProgram program) {
    final Set<Expression> filtered = new HashSet<>();
    for (Expression expr : program.getSteps()) {
      if (StructuralMatcher.matches(expr, other)) {
        filtered.add(expr);
      }
    }
    return filtered;
  }
}
