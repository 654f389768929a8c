package com.zalviren.tir.matchers;

import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.ImmediateExpr;

/**
 * Something holding a value step, printed as a literal when the step is immediate.
 */
public interface Assigning {
  Step getValue();

  default String describeValue() {
    // A step of immediate kind must be an `ImmediateExpr`, or this cast fails. Other steps print
    // as their id.
    if (getValue().getKind().equals(ExprKind.immediate)) {
      return ((ImmediateExpr) getValue()).valueLiteral();
    } else {
      return getValue().describe().toString();
    }
  }
}
