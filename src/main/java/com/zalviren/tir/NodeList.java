/*
 * Gives any container of Step children a set of default operations built only on getChildren:
 * typed filtering, flattening that descends into lambda expressions, visitor dispatch, lookup by
 * kind, iteration and size.
 */
package com.zalviren.tir;

import com.google.common.collect.ImmutableList;

import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.matchers.Step;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface NodeList extends Iterable<Step> {

  List<Step> getChildren();

  /**
   * Tests the runtime class of each child, so instances of subclasses of klass are kept too.
   */
  default <T extends Step> List<T> getChildrenOfType(final Class<T> klass) {
    return getChildren().stream()
        .filter(child -> klass.isAssignableFrom(child.getClass()))
        .map(klass::cast)
        .collect(Collectors.toList());
  }

  /**
   * For a lambda child the order is its parameters, then its body's descendants, then the lambda
   * itself. Any other child is added as is, and nothing but a lambda is descended into.
   */
  default ImmutableList<Step> getAllDescendants() {
    List<Step> descendants = new ArrayList<>();
    for(Step child: getChildren()) {
      if (child instanceof LambdaExpr) {
        Iterable<Step> lambdaBodyDescendants = ((LambdaExpr) child).getAllDescendants();
        descendants.addAll(((LambdaExpr) child).getParameters());
        lambdaBodyDescendants.forEach(descendants::add);
      }
      descendants.add(child);
    }
    return ImmutableList.copyOf(descendants);
  }

  /**
   * Each child accepts the visitor first, and that result is handed back to onStep together with
   * the child.
   */
  default <TRet, State> void visit(StackedVisitor<TRet, State> visitor) {
    for(Step child: getChildren()) {
      visitor.onStep(child, child.accept(visitor));
    }
  }

  /**
   * Looks at direct children only and returns the first match in list order, or empty if none
   * matches.
   */
  default Optional<Step> findByKind(final ExprKind stepKind) {
    return stream()
        .filter(step -> step.getKind().equals(stepKind))
        .findFirst();
  }

  @Override
  default Iterator<Step> iterator() {
    return getChildren().iterator();
  }

  default boolean isEmpty() {
    return getChildren().isEmpty();
  }

  default int size2() {
    return getChildren().size();
  }

  default Stream<Step> stream() {
    return getChildren().stream();
  }
}
