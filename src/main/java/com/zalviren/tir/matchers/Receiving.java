/*
 * Gives operand holders a text form of their target: the target step's identifier, or "null" when
 * absent, wrapped in parentheses by describeReceiver.
 */
package com.zalviren.tir.matchers;

import java.util.Objects;

/**
 * Something holding an operand step.
 */
public interface Receiving {
  Step getTarget();

  default String formatTarget() {
    StringBuilder sb = new StringBuilder();
    if (Objects.nonNull(getTarget())) {
      sb.append(getTarget().describe());
    } else {
      sb.append("null");
    }
    return sb.toString();
  }

  default String describeReceiver() {
    return "(" + formatTarget() + ")";
  }
}
