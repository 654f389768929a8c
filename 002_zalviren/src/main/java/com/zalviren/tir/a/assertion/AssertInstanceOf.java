package com.zalviren.tir.a.assertion;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Addressable;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/**
 * Asserts that an instance is, or with negation is not, of the resolved type, printed as
 * assertTrue or assertFalse.
 */
public final class AssertInstanceOf extends Expression implements Addressable {
  /** The expression producing the instance to test. */
  private Expression instance;
  /** The optional message that is displayed when the assertion fails. */
  private String message;
  /** If set, the expected instance check is negated (assertFalse). */
  private final boolean negated;

  /**
   * Creates an assertion test whether the provided instance is of the expected type.
   *
   * @param type The resolved type of the assertion expression.
   * @param instance The expression producing the instance to test.
   * @param message The optional message displayed when the assertion failed.
   * @param negated Set, if the assertion expects false (assertFalse).
   */
  public AssertInstanceOf(
      final ResolvedType type,
      final Expression instance,
      final String message,
      final boolean negated) {
    super(ExpressionKind.assertInstanceOf, type);
    this.instance = instance;
    // The message is optional and may be null; toString then prints "null".
    this.message = message;
    this.negated = negated;
  }

  /**
   * Retrieves the expression producing the instance within the assertion.
   *
   * @return The expression representing the instance to test.
   */
  public final Expression getInstance() {
    return instance;
  }

  /**
   * Sets the expression producing the instance within the assertion.
   *
   * @param instance The expression representing the instance to test.
   */
  public final void setInstance(final Expression instance) {
    this.instance = instance;
  }

  /**
   * Sets the message that appears when the assertion has failed.
   *
   * @param message The message that is displayed.
   */
  public final void setMessage(final String message) {
    this.message = message;
  }

  /**
   * Retrieves the message that appears when the assertion has failed.
   *
   * @return The message that is displayed.
   */
  public final String getMessage() {
    return message;
  }

  /**
   * Indicates whether the asserted instance is negated.
   *
   * @return True, if it is negated.
   */
  public final boolean isNegated() {
    return negated;
  }

  @Override
  public final Expression[] getOperands() {
    return new Expression[] {instance};
  }

  @Override
  public final boolean isWrite() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean sameAs(final Object o) {
    if (!super.sameAs(o)) {
      return false;
    }
    final AssertInstanceOf other = (AssertInstanceOf) o;
    if (!instance.sameAs(other.instance)) {
      return false;
    }
    // The message is left out of both comparison and hashing, so assertions that differ only in
    // message count as the same.
    if (negated != other.negated) {
      return false;
    }
    return true;
  }

  @Override
  public final int contentHash() {
    // Negation is hashed so that contentHash stays consistent with sameAs.
    return Objects.hash(super.contentHash(), instance.contentHash(), negated);
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    if (negated) {
      builder.append("assertFalse(");
    } else {
      builder.append("assertTrue(");
    }
    builder.append(instance.getIdentity());
    builder.append(" instanceof ");
    builder.append(getType());
    builder.append(", ");
    builder.append("message: ");
    builder.append(message);
    builder.append(")");
    return builder.toString();
  }
}
