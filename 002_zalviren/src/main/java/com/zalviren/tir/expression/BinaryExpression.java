/*
 * Base for two-operand expressions: the result type comes from the left operand, either operand
 * can be replaced in place, and comparison, hashing and printing all cover both operands.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ExpressionKind;

import java.util.Objects;

/** Expression over a left and a right operand.
 *
 * <p>Its type is the element type of the left operand's type. */
public abstract class BinaryExpression extends Expression {

  protected Expression left;
  protected Expression right;

  protected BinaryExpression(ExpressionKind kind, Expression left, Expression right) {
    // Left is read before any field is set, so it must be non-null; a later setLeft does not
    // recompute the type.
    super(kind, left.getType().getElementType());

    this.left = left;
    this.right = right;
  }

  public final Expression getLeft() {
    return left;
  }

  public final void setLeft(Expression newLeft) {
    this.left = newLeft;
  }

  public final Expression getRight() {
    return right;
  }

  public final void setRight(Expression newRight) {
    this.right = newRight;
  }

  @Override
  public boolean sameAs(Object other) {
    // The casts run only after super.sameAs has confirmed that other has the same class.
    return super.sameAs(other)
        && left.sameAs(((BinaryExpression) other).left)
        && right.sameAs(((BinaryExpression) other).right);
  }

  @Override
  public int contentHash() {
    return Objects.hash(
        super.contentHash(),
        left.contentHash(),
        right.contentHash());
  }

  protected final String describeOperands() {
    final StringBuilder sb = new StringBuilder()
        .append(getIdentity())
        .append(": ")
        .append("(")
        .append(left.getIdentity())
        .append(")")
        .append("[");

    // A constant right operand prints its raw value and anything else its identity, e.g. "#4:
    // (#2)[7]" or "#4: (#2)[#3]".
    if (right instanceof ConstantExpression) {
      sb.append(((ConstantExpression) right).getRawValue());
    } else {
      sb.append(right.getIdentity());
    }

    return sb.append("]").toString();
  }
}
