/*
 * Models a static method call as an Invocation with no receiver step, so its children are just the
 * arguments. It flags forName and valueOf calls by method name and receiver type, and counts as
 * side-effecting unless MethodWhitelist accepts its signature.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.types.TypeUtils2;

import java.util.List;

public final class StaticMethodExpr extends Invocation {
  public StaticMethodExpr(ResolvedExecutable resolvedExecutable, List<Step> arguments) {
    super(ExprKind.staticMethod, resolvedExecutable, null, arguments);
  }

  /**
   * Get the children of this node, {@code null}s are allowed.
   */
  @Override
  public final List<Step> children() {
    return arguments;
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  public final boolean isForNameCall() {
    // Checks only that the receiver is a class term and the name is forName, not which class
    // declares it.
    return TypeUtils2.isClassTerm((TypeTerm) executable.getReceiverType())
           && executable.getName().equals("forName");
  }

  public final boolean isValueOfCall() {
    // The JVM descriptor prefix means exactly one String parameter: valueOf(String) matches, while
    // valueOf(int), with descriptor (I)..., does not.
    return executable.getReceiverType().isClassTerm()
        && executable.getName().equals("valueOf")
        && executable.getDescriptor().startsWith("(Ljava/lang/String;)");
  }

  @Override
  public final boolean hasSideEffects() {
    return !MethodWhitelist
        .isWhitelisted(executable.getSignatureInfo());
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append(executable.getReceiverType()).append('.').append(executable.getName());
    sb.append('(').append(argumentsString()).append(')');
    return sb.toString();
  }
}
