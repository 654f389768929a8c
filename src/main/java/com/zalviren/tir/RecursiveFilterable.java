package com.zalviren.tir;

import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.matchers.Step;

import java.util.function.Predicate;

/**
 * The Recursive Filterable interface is a Filterable collection of Steps which is able to descend into any Lambda found
 * in the collection.
 */
public interface RecursiveFilterable extends Filterable, NodeList {
  /**
   * Filters this level first, then descends into the blocks of lambdas that survived the filter,
   * so a removed lambda's body is never visited.
   */
  default void filterRecursively(final Predicate<Step> stepFilter) {
    filter2(stepFilter);
    for (Step step : getChildren()) {
      if (step instanceof LambdaExpr) {
        ((LambdaExpr) step).getBlock().filterRecursively(stepFilter);
      }
    }
  }
}
