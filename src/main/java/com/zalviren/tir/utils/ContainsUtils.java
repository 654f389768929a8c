package com.zalviren.tir.utils;

import com.zalviren.tir.matchers.Step;

public final class ContainsUtils {
  /**
   * @param rhs Step to look for
   * @return True if rhs is among the steps of the subtree of lhs
   */
  public static boolean contains2(Step lhs, Step rhs) {
    // Membership follows the subtree collection's contains, which is equality-based for standard
    // collections.
    return lhs.reachableSteps().contains(rhs);
  }
}
