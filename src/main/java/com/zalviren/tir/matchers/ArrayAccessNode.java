package com.zalviren.tir.matchers;

import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Objects;

/**
 * Base class of steps with an array operand and an index operand, printed as `(array)[index]`.
 */
public abstract class ArrayAccessNode extends Step {

  protected Step left;
  protected Step right;

  protected ArrayAccessNode(ExprKind exprKind, Step left, Step right) {
    // The step's type is the component type of the array's type. `left` must be non-null.
    super(exprKind, componentType(left));
    this.left = left;
    this.right = right;
  }

  private static TypeTerm componentType(Step array) {
    assert array.getType().isRawTerm() : "Array access requires array argument";
    return array.getType().arguments()[0];
  }

  public final Step getArray() {
    return left;
  }

  public final void setArray(Step left) {
    this.left = left;
  }

  public final Step getIndex() {
    return right;
  }

  public final void setIndex(Step right) {
    this.right = right;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  //
  // equals/isEqual/hashCode
  //
  @Override
  public boolean equalsWith(Object o, EqualityChecker checker) {
    // `super.equalsWith` returns false unless `o` has the same class, so the casts only run on
    // `ArrayAccessNode` instances.
    if (super.equalsWith(o, checker) && checker.check(left, ((ArrayAccessNode) o).left) && checker
      .check(right, ((ArrayAccessNode) o).right)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashDepth(int i) {
    if (i == 0)
      return super.hashDepth(i);
    // Each level lowers the depth by one. At depth 0 only the type is hashed.
    return Objects.hash(super.hashDepth(i), left.hashDepth(i - 1), right.hashDepth(i - 1));
  }

  //
  // toString
  //
  protected final String formatAccess() {
    final StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append("(").append(left.describe()).append(")");
    sb.append("[");
    // An immediate index prints as its raw value, as in "(#4)[2]". Otherwise it prints as an id,
    // as in "(#4)[#5]".
    if (right instanceof ImmediateExpr) {
      sb.append(((ImmediateExpr) right).getRawValue());
    } else {
      sb.append(right.describe());
    }
    sb.append("]");
    return sb.toString();
  }
}
