package com.zalviren.cover.commons.naming;

import java.util.HashSet;
import java.util.Set;

/** A scope of names, in which each name is given out once. */
public final class NameScope {
  private final Set<String> used = new HashSet<>();

  /**
   * Returns {@code base} if it is not yet used in this scope, otherwise {@code base} followed by the
   * smallest number from 2 up that makes it unused; the result counts as used from then on.
   */
  public final String freshName(final String base) {
    String name = base;
    // Example: with "x" and "x2" used, freshName("x") tries "x2" and then returns "x3".
    for (int i = 2; used.contains(name); i++) {
      name = base + i;
    }
    used.add(name);
    return name;
  }
}
