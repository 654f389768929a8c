/*
 * Models stubbing a static method. Like the instance variant, it carries a method, argument
 * matchers and mock actions through StubbedCall, but the receiver is fixed to null at
 * construction. getOperands gathers the expressions inside the matchers and actions. validate adds
 * the null-receiver and static-method rules to the inherited checks, and toString names the owner
 * type where the instance variant prints its receiver.
 */
package com.zalviren.tir.mockstmt;

import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.StubbedCall;
import com.zalviren.tir.mock.action.ArgumentMatcher;
import com.zalviren.tir.mock.action.ImmediateMatcher;
import com.zalviren.tir.mock.action.MockAction;
import com.zalviren.tir.mock.action.ReturnAction;
import com.zalviren.tir.mock.action.ThrowAction;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This Expression represents using a mocked behavior for static method.
 *
 * <p>Only static methods can be mocked this way.
 *
 * <p>"this" must be null; and the method must be a static method. Otherwise,
 * {@link MockInstanceMethodStmt} must be used.
 */
public final class MockStaticMethodStmt extends StubbedCall {

  public MockStaticMethodStmt(final ResolvedMember method,
                              final List<ArgumentMatcher> matchers,
                              final List<MockAction> actions) {
    super(ExpressionKind.mockStaticMethod, method, null, matchers, actions);
  }

  @Override
  public final Expression[] getOperands() {
    // No receiver is listed; the array holds immediate matcher values and then return or throw
    // action steps, each in list order, so [immediate a] with [throw e] gives [a, e].
    final List<Expression> operands = new ArrayList<>();
    for (final ArgumentMatcher matcher : matchers) {
      if (matcher instanceof ImmediateMatcher) {
        operands.add(((ImmediateMatcher) matcher).value);
      }
    }
    for (final MockAction action : actions) {
      if (action instanceof ReturnAction) {
        operands.add(((ReturnAction) action).step);
      } else if (action instanceof ThrowAction) {
        operands.add(((ThrowAction) action).step);
      }
    }
    return operands.toArray(new Expression[operands.size()]);
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final void validate() {
    // Inherited checks come first; a receiver that is not null fails before the method's static
    // flag is examined.
    super.validate();
    if (Objects.nonNull(target)) {
      throw new InvalidTirException("Mocked static method: \"this\" must be null.");
    }
    if (!method.isStatic()) {
      throw new InvalidTirException("Mocked static method: the method to be mocked is not a "
          + "static method. Choose a static method or use MockInstanceMethodStmt instead.");
    }
  }

  @Override
  public final String toString() {
    return getIdentity() + ": " + method.getOwnerType().getSimpleName2() + super.describe();
  }
}
