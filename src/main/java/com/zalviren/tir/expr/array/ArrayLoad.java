package com.zalviren.tir.expr.array;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.ArrayAccessNode;
import com.zalviren.tir.matchers.Step;

import java.util.Arrays;
import java.util.List;

/** Defines a node matcher for array load operation outer expressions. */
public final class ArrayLoad extends ArrayAccessNode {

  /**
   * Instantiate array load with array {@code array} and index {@code index}.
   *
   * @param array the array step
   * @param index the index into the array
   */
  public ArrayLoad(final Step array, final Step index) {
    super(ExprKind.arrayLoad, array, index);
  }

  /** Returns the ordered list of operands of {@code this} operation. */
  @Override
  public final List<Step> children() {
    // Operand order is array then index; visitors and hashing depend on that order.
    return Arrays.asList(left, right);
  }

  @Override
  public final boolean isSimple() {
    // Not simple, so a load is never treated like a constant or a plain variable reference.
    return false;
  }

  /**
   * Returns result of invoking accept on visitor specified by this matcher.
   *
   * @param visitor for instruction visitor
   * @param <T> visitor return type
   * @return result of visiting this matcher
   */
  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return formatAccess();
  }
}
