package com.zalviren.tir.a.assertion;

import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Addressable;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.List;
import java.util.Objects;

/**
 * Expresses an assertion that is performed by invoking a method, optionally on a target.
 */
public final class AssertInvoke extends Invocation implements Addressable, Receiver {
  /**
   * Creates an assertion invocation.
   *
   * @param method The invoked assertion method.
   * @param arguments The argument list of the invoked method.
   * @param target The expression the method is invoked on, may be {@code null}.
   */
  public AssertInvoke(
      final ResolvedMember method, final List<Expression> arguments, final Expression target) {
    super(ExpressionKind.assertInvoke, method, target, arguments);
  }

  @Override
  public final Expression[] getOperands() {
    // Slot 0 always holds the target, even when null, so arguments start at index 1.
    final Expression[] operands = new Expression[1 + arguments.size()];
    operands[0] = target;
    int i = 0;
    for (final Expression argument : arguments) {
      // The pre-increment skips slot 0, e.g. two arguments fill slots 1 and 2.
      operands[++i] = argument;
    }
    return operands;
  }

  @Override
  public final void setTarget(Expression target) {
    super.setTarget(target);
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final void validate() {
    // Only arguments are checked for null; the target may be null for a static assertion call.
    if (arguments.stream().anyMatch(Objects::isNull)) {
      throw new InvalidTirException("Operand step must not be null in " + getIdentity());
    }
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    if (Objects.nonNull(getTarget())) {
      builder.append(describeTargetParenthesized());
    } else {
      // Without a target, the call prints as a static call on the declaring type.
      builder.append(getMethod().getDeclaringType());
    }
    builder.append(".");
    builder.append(getMethod().getName());
    builder.append("(");
    builder.append(describeArguments());
    builder.append(")");
    return builder.toString();
  }
}
