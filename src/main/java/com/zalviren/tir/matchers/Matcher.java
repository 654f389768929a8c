package com.zalviren.tir.matchers;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Structural equality and depth-limited hashing.
 */
public interface Matcher {

  /**
   * Equality checker for node pairs.
   */
  final class EqualityChecker {

    // Identity-to-equality cache for steps. {This: {Other: Result, ...}, ...}.
    private final Map<Matcher, Map<Matcher, Boolean>> visited = new IdentityHashMap<>();

    /**
     * Compares two lists.
     *
     * @param lhs Left-hand-side list.
     * @param rhs Right-hand-side list.
     * @return True when both lists' content matches.
     */
    public final boolean listsEqual(List<? extends Matcher> lhs, List<? extends Matcher> rhs) {
      // Lists of different length are never equal. Otherwise elements are compared pairwise, in
      // order.
      if (lhs.size() != rhs.size()) {
        return false;
      }
      for (int i = 0; i < lhs.size(); i++) {
        if (!check(lhs.get(i), rhs.get(i))) {
          return false;
        }
      }
      return true;
    }

    /**
     * Compares two instances.
     *
     * @param first First object to compare.
     * @param second Second object to compare.
     * @return True when both are same, false otherwise.
     */
    public final boolean check(Matcher first, Matcher second) {
      // Results are cached per identity pair for the lifetime of this checker. (a, b) and (b, a)
      // are cached separately.
      return visited
              .computeIfAbsent(first, id -> new IdentityHashMap<>())
              .computeIfAbsent(second, id -> first.equalsWith(second, this));
    }
  }

  /**
   * A fresh checker per call keeps cached results from leaking between unrelated comparisons.
   */
  default boolean isEqual(Object o) {
    return equalsWith(o, new EqualityChecker());
  }

  boolean equalsWith(Object o, EqualityChecker checker);

  default int deepHashCode() {
    // Depth 3 lets the step plus up to three levels of operands below it contribute to the hash.
    return hashDepth(3);
  }

  int hashDepth(int i);
}
