package com.zalviren.tir.expression;

import java.util.Objects;

/** An expression that has a target expression. */
public interface Receiver {
  /** Returns the expression target. */
  Expression getTarget();

  /** Identity of the target expression, or "null" if there is none. */
  default String describeTarget() {
    final StringBuilder sb =
        new StringBuilder();

    // A null target prints as the text "null" rather than failing.
    if (Objects.nonNull(getTarget())) {
      sb.append(getTarget().getIdentity());
    } else {
      sb.append("null");
    }

    return sb.toString();
  }

  /** Same as {@link #describeTarget()}, enclosed in parentheses. */
  default String describeTargetParenthesized() {
    final StringBuilder sb =
        new StringBuilder("(")
            .append(describeTarget())
            .append(")");

    return sb.toString();
  }
}
