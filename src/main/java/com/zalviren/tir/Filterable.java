package com.zalviren.tir;

import com.zalviren.tir.matchers.Step;

import java.util.function.Predicate;

/**
 * A collection of steps that can be filtered.
 */
public interface Filterable {
  /**
   * Keeps only the steps accepted by the predicate, applied to this collection's own steps.
   */
  void filter2(Predicate<Step> stepFilter);
}
