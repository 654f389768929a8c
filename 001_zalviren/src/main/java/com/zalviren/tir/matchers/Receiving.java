package com.zalviren.tir.matchers;

import java.util.Objects;

/**
 * Something holding an operand step.
 */
public interface Receiving {
  Step getOperand();

  default String operandText() {
    StringBuilder sb = new StringBuilder();
    // A missing operand prints as "null" instead of failing.
    if (Objects.nonNull(getOperand())) {
      sb.append(getOperand().getId());
    } else {
      sb.append("null");
    }
    return sb.toString();
  }

  default String parenthesizedOperand() {
    // An operand with id 7 gives "(#7)".
    return "(" + operandText() + ")";
  }
}
