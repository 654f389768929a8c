/*
 * Models stubbing an instance method on a receiver expression. The method, the receiver (kept in
 * the inherited target field), the argument matchers and the mock actions all go to StubbedCall.
 * getOperands flattens the expressions those parts carry into one array. validate checks the
 * receiver kind, the method kind, type compatibility and the spy-only rule for calling the real
 * method. setInstance can swap the receiver, which leaves the checks to a later validate call.
 */
package com.zalviren.tir.mockstmt;

import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.expression.StubbedCall;
import com.zalviren.tir.mock.action.ArgumentMatcher;
import com.zalviren.tir.mock.action.CallRealMethodAction;
import com.zalviren.tir.mock.action.ImmediateMatcher;
import com.zalviren.tir.mock.action.MockAction;
import com.zalviren.tir.mock.action.ReturnAction;
import com.zalviren.tir.mock.action.ThrowAction;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.ArrayList;
import java.util.List;

/**
 * This Expression represents using a mocked behavior for instance method on a mock instance, a spy
 * instance or an instance field.
 *
 * <p>
 * "this" must have "mockInstance", "spyInstance" or "fieldGet" kind. Otherwise,
 * {@link MockStaticMethodStmt} must be used. Method must be non-static. Method and "this" must have
 * compatible types: the declaring type of the method must be assignable from the type of "this".
 * A call-real-method action may only be used on a spy instance.
 */

public final class MockInstanceMethodStmt extends StubbedCall implements Receiver {

  public MockInstanceMethodStmt(final ResolvedMember method,
                                final Expression thisExpr,
                                final List<ArgumentMatcher> matchers,
                                final List<MockAction> actions) {
    super(ExpressionKind.mockInstanceMethod, method, thisExpr, matchers, actions);
  }

  @Override
  public final Expression[] getOperands() {
    // Order is the receiver first, then each immediate matcher's value in matcher order, then each
    // return or throw action's step in action order; other matchers and actions add nothing.
    // Example: matchers [immediate a, non-immediate m] with actions [return r, call-real c] give
    // [target, a, r].
    final List<Expression> operands = new ArrayList<>();
    operands.add(target);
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
  public final void validate() {
    // Inherited checks run first, then the four below in order; the first that fails throws, so a
    // wrong receiver kind is reported before a non-instance method.
    super.validate();
    if (!target.getOpcode().equals(ExpressionKind.mockInstance)
        && !target.getOpcode().equals(ExpressionKind.spyInstance)
        && !target.getOpcode().equals(ExpressionKind.fieldGet)) {
      throw new InvalidTirException("Mocked instance method: the instance is not of expected type."
          + " The instance must be either a mock instance, spy instance or get-field expression.");
    }
    if (!method.isInstanceMethod()) {
      throw new InvalidTirException("Mocked instance method: the method to be mocked is not an "
          + "instance method. Choose an instance method or use MockStaticMethodStmt instead.");
    }
    if (!method.getDeclaringType().isAssignableFrom(target.getType())) {
      throw new InvalidTirException("Mocked instance method: the method cannot be called on the "
          + "provided instance. Make sure the method and the instance type match.");
    }
    // A get-field receiver passes the kind check above but still fails here if any action calls
    // the real method.
    if (actions.stream().anyMatch(action -> action instanceof CallRealMethodAction) &&
        !target.getOpcode().equals(ExpressionKind.spyInstance)) {
      throw new InvalidTirException("Mocked instance method: call-real-method action used on "
                                    + "a non-spy instance. Either make the instance a spy instance "
                                    + "or use a different mock action.");
    }
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final Expression getTarget() {
    return target;
  }

  public final void setInstance(final Expression instance) {
    // Does not rerun validate, so its checks cover the new receiver only once validate is called
    // again.
    this.target = instance;
  }

  @Override
  public final String toString() {
    return getIdentity() + ": " + describeTargetParenthesized() + super.describe();
  }
}
