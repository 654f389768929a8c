/*
 * Models a method call on a receiver step as an Invocation of kind instanceMethod. Children list
 * the receiver first, then the arguments, and the call counts as side-effecting unless
 * MethodWhitelist accepts its signature.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InstanceMethodExpr extends Invocation implements Receiving {
  /**
   * Set only through the four-argument constructor; the three-argument one passes false.
   */
  private final boolean staticCall;

  public InstanceMethodExpr(
      ResolvedExecutable executable,
      Step receiver,
      List<Step> arguments
  ) {
    this(executable, receiver, arguments, false);
  }

  public InstanceMethodExpr(
      ResolvedExecutable executable,
      Step receiver,
      List<Step> arguments,
      boolean isStaticCall
  ) {
    super(ExprKind.instanceMethod, executable, receiver, arguments);
    this.staticCall = isStaticCall;
  }

  /**
   * Get the children of this node, {@code null}s are allowed.
   */
  @Override
  public List<Step> children() {
    // Builds a new list on each call, e.g. r.m(a, b) gives [r, a, b]; a null receiver stays in
    // place as the first entry.
    return Stream.concat(Stream.of(receiver), arguments.stream())
        .collect(Collectors.toList());
  }

  @Override
  public final void setReceiver(Step step) {
    super.setReceiver(step);
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    // Dispatches to visit2 rather than visit, so visitors handle instance calls in that overload.
    return visitor.visit2(this);
  }

  @Override
  public final boolean hasSideEffects() {
    return !MethodWhitelist
        .isWhitelisted(executable.getSignatureInfo());
  }

  public boolean isStaticCall() {
    return staticCall;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append(describeReceiver()).append('.').append(executable.getName());
    sb.append('(').append(argumentsString()).append(')');
    return sb.toString();
  }
}
