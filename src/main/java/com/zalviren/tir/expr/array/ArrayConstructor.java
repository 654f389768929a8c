package com.zalviren.tir.expr.array;

import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.TirVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Expression node for "new T[size]"; the single operand is the size of the outermost dimension.
 */
public class ArrayConstructor extends Step {

  /** The size expression of the constructed array. */
  private Step dimension;

  /** Constructs array constructor for {@code type} and {@code size} with type inference. */
  public ArrayConstructor(final ArrayTypeTerm type, final Step size) {
    super(ExprKind.arrayConstructor, type);
    // The type must be raw and at least one array level deep; checked only when assertions are
    // enabled.
    assert type.isRawTerm() && type.toSpec().splitArrayDepth().second > 0
        : "Array constructor requires an array type";
    this.dimension = size;
  }

  public final Step getDimension() {
    return dimension;
  }

  public final void setDimension(Step value) {
    this.dimension = value;
  }

  @Override
  public List<Step> children() {
    return Collections.singletonList(dimension);
  }

  /** Returns false, for array constructors are never leaves. */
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
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  /**
   * Relies on super.equalsWith having confirmed obj is an ArrayConstructor before the cast.
   */
  @Override
  public final boolean equalsWith(final Object obj, final Matcher.EqualityChecker checker) {
    return super.equalsWith(obj, checker)
        && checker.check(dimension, ((ArrayConstructor) obj).dimension);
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
    // Level 0 hashes only this node; each further level mixes in the dimension's hash one level
    // shallower, e.g. index 2 reaches the size's children.
    return index == 0
        ? super.hashDepth(index)
        : Objects.hash(super.hashDepth(index), dimension.hashDepth(index - 1));
  }

  public String toString() {
    StringBuilder result = new StringBuilder();
    appendTo(result);
    result.append("new ").append(getType().toString());
    // Drop the closing bracket of the type so the size goes inside it
    result.replace(result.length() - 1, result.length(), "");
    if (this.dimension instanceof ImmediateExpr) {
      result.append(((ImmediateExpr) dimension).getRawValue());
    } else {
      result.append(dimension.describe());
    }
    result.append("]");
    return result.toString();
  }
}
