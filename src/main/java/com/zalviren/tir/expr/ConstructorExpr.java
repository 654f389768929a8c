/*
 * Models a constructor call as an Invocation with no receiver, so its children are only the
 * argument steps. toString prints what TypeUtils2.getPackageName returns for the defining type,
 * then the arguments in parentheses.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.types.TypeUtils2;

import java.util.List;

public class ConstructorExpr extends Invocation {
  public ConstructorExpr(ResolvedExecutable executable, List<Step> arguments) {
    // The receiver is null because a constructor call has none.
    super(ExprKind.constructor, executable, null, arguments);
  }

  @Override
  public List<Step> children() {
    return arguments;
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append(TypeUtils2.getPackageName(executable.getDefiningType()));
    sb.append('(').append(argumentsString()).append(')');
    return sb.toString();
  }
}
