package com.zalviren.tir.utils;

import com.zalviren.cover.logging.LogUtils;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expression.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Collects the edges between expressions (Expression -> Expression mapping) in forward and
 * backward edge maps, and computes a closure over them.
 */
public final class GraphClosure {
  private static final Logger log = LogUtils.getLogger(GraphClosure.class);

  /**
   * Adds an edge between from and to in the edges list.
   *
   * Creates an empty list if there are no current edges.
   */
  private static void addEdge(Expression from, Expression to,
                              HashMap<Expression, Set<Expression>> edges) {
    // A null map means that direction is not wanted, so the edge is skipped.
    if (edges == null) {
      return;
    }
    if (!edges.containsKey(from)) {
      // Create the edge set lazily.
      edges.put(from, new HashSet<>());
    }
    edges.get(from).add(to);
  }

  /**
   * Adds an edge from parent to child in the forward edge list and from child to parent in
   * the backward edge list.
   */
  public static void addBidirectionalEdge(Expression parent, Expression child,
                                          HashMap<Expression, Set<Expression>> forward,
                                          HashMap<Expression, Set<Expression>> backward) {
    addEdge(parent, child, forward);
    addEdge(child, parent, backward);
  }

  /**
   * Records the edges of the trees rooted at the given expressions.
   */
  public static void propagate(Collection<Expression> roots, HashMap<Expression,
                                                                     Set<Expression>> forward,
                               HashMap<Expression, Set<Expression>> backward) {
    EdgeRecorder recorder = new EdgeRecorder(forward, backward);
    for (Expression expr : roots) {
      TreeRewriter.rewrite(expr, recorder);
    }
  }

  /**
   * Visits the subtree generating all edges from each subexpression.
   */
  static final class EdgeRecorder extends TreeRewriter.TreeVisitorBase {
    private HashMap<Expression, Set<Expression>> forward;
    private HashMap<Expression, Set<Expression>> backward;

    EdgeRecorder(HashMap<Expression, Set<Expression>> forward,
                 HashMap<Expression, Set<Expression>> backward) {
      this.forward = forward;
      this.backward = backward;
    }

    @Override
    public final void onVisit(Expression parent, Expression child) {
      addBidirectionalEdge(parent, child, this.forward, this.backward);
    }
  }

  /**
   * Copies the forward edge sets and merges each node's set into the sets of the nodes
   * linked to it by backward edges, until no set changes.
   */
  public static HashMap<Expression, Set<Expression>> closure(
    HashMap<Expression, Set<Expression>> forward,
    HashMap<Expression, Set<Expression>> backward) {
    HashMap<Expression, Set<Expression>> reachability = new HashMap<>();
    // Copy the forward edge sets.
    for (Map.Entry<Expression, Set<Expression>> edges : forward.entrySet()) {
      reachability.put(edges.getKey(), new HashSet<>(edges.getValue()));
    }
    // Propagate along backward edges until nothing changes.
    Set<Expression> boundary = new HashSet<>(reachability.keySet());
    // This is a worklist fixpoint: a node is queued again only when its set grows, so the loop
    // ends once no set gains an element.
    while (!boundary.isEmpty()) {
      Expression edge = boundary.iterator().next();
      boundary.remove(edge);
      if (backward.get(edge) != null) {
        Set<Expression> lhs = reachability.get(edge);
        for (Expression rhs_key : backward.get(edge)) {
          // A backward neighbour with no forward edges has no entry in reachability, so rhs is
          // null here and addAll throws.
          Set<Expression> rhs = reachability.get(rhs_key);
          int cardinality = rhs.size();
          rhs.addAll(lhs);
          if (cardinality < rhs.size()) {
            // Cardinality changed, add rhs to boundary ...
            boundary.add(rhs_key);
          }
        }
      }
    }
    return reachability;
  }

  public static List<Expression> pruneUnreachable(List<Expression> roots) {
    final HashMap<Expression, Set<Expression>> backward = new HashMap<>();
    // Only backward edges are needed to tell whether a node has a parent; forward edges are
    // skipped by passing null.
    propagate(roots, null, backward);
    return retainReachable(roots, backward);
  }

  private static List<Expression> retainReachable(List<Expression> roots,
                                                  HashMap<Expression, Set<Expression>> backward) {
    final List<Expression> filtered = new ArrayList<>();
    for (Expression expr : roots) {
      // Drop constants that are not the child of any node.
      if (expr instanceof ConstantExpression && !backward.containsKey(expr)) {
        continue;
      }
      filtered.add(expr);
    }
    return filtered;
  }
}
