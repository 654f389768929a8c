package com.zalviren.tir.expr.array;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.TypeUtils2;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Expression node for "array.length"; always typed as int.
 */
public class ArrayLength extends Step {

  private Step array;

  static {
    Loggers.getLogger(ArrayLength.class);
  }

  public ArrayLength(final Step obj) {
    super(ExprKind.arrayGetLength, TypeUtils2.intType);
    // Only checks that the operand's type is raw, not that it is an array; active only with
    // assertions enabled.
    assert obj.getType().isRawTerm() : "Array length requires array argument";
    this.array = obj;
  }

  public final Step getArray() {
    return array;
  }

  public final void setArray(Step array) {
    this.array = array;
  }

  @Override
  public List<Step> children() {
    return Collections.singletonList(array);
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  @Override
  public final boolean isSimple() {
    return false;
  }

  @Override
  public final boolean isConstant() {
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
  public final boolean equalsWith(final Object obj, final Matcher.EqualityChecker checker) {
    // The cast is valid only because super.equalsWith has already rejected other classes.
    return super.equalsWith(obj, checker) && checker.check(array, ((ArrayLength) obj).array);
  }

  /**
   * Computes the shapeHash code for this matcher.
   *
   * <p>Simple matchers compute an hash code based on their constant value, empty, and leaf matchers
   * delegate to simple matchers, only complex matchers compute a hash code based on the children's
   * hash codes.
   *
   * @return computed shapeHash code
   */
  @Override
  public final int hashDepth(final int index) {
    // Level 0 covers this node alone; deeper levels include the array operand's hash at index - 1.
    return index == 0
        ? super.hashDepth(index)
        : Objects.hash(super.hashDepth(index), array.hashDepth(index - 1));
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    appendTo(result);
    // The array is parenthesised so that compound operands still print as one receiver, e.g.
    // "(a).length".
    result.append("(");
    result.append(array.describe().toString());
    result.append(")");
    result.append(".length");
    return result.toString();
  }
}
