/*
 * Models a reflective constructor call of kind reflectiveConstructor: the constructor and its
 * argument expressions go to Invocation with a null receiver, so getOperands lists only the
 * arguments, in order, and toString prints the declaring type followed by .class.getConstructor
 * and the arguments.
 */
package com.zalviren.tir.reflectstmt;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.List;

public final class ReflectiveConstructorStmt extends Invocation {

  public ReflectiveConstructorStmt(
      final ResolvedMember method, final List<Expression> arguments) {
    super(ExpressionKind.reflectiveConstructor, method, null, arguments);
  }

  @Override
  public final Expression[] getOperands() {
    return arguments.toArray(new Expression[arguments.size()]);
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return getIdentity()
        + ": "
        + getMethod().getDeclaringType()
        + ".class.getConstructor("
        + describeArguments()
        + ")";
  }
}
