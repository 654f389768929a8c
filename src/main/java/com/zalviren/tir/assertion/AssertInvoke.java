/*
 * Represents a method call made inside an assertion, built on Invocation from a resolved
 * executable, a receiver and an argument list. The child list puts the receiver first, followed by
 * the arguments in order, so visitors reach the receiver before any argument. validate checks only
 * the arguments for nulls, and toString falls back to the executable's receiver type when there is
 * no target.
 */
package com.zalviren.tir.assertion;

import com.zalviren.tir.TirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.MethodWhitelist;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents a method invocation inside an assert statement. For example, in
 *
 * assertTrue(set.contains(val))
 *
 * {@code set.contains(val)} is the invocation.
 */
public final class AssertInvoke extends Invocation implements Nested, Receiving {

  public AssertInvoke(
      ResolvedExecutable resolvedExecutable,
      List<Step> arguments,
      Step receiver) {

    super(ExprKind.assertInvoke, resolvedExecutable, receiver, arguments);
  }

  @Override
  public final List<Step> children() {
    // Stream.of(receiver) keeps the receiver in the list even when it is null, because
    // Collectors.toList accepts null elements.
    return Stream.concat(
            Stream.of(receiver),
            arguments.stream())
        .collect(Collectors.toList());
  }

  @Override
  public final void setReceiver(Step receiver) {
    super.setReceiver(receiver);
  }

  @Override
  public final <T> T accept(TirVisitor<T> tv) {
    return tv.visit2(this);
  }

  @Override
  public final boolean isPure() {
    return !MethodWhitelist.isWhitelisted(executable.getSignatureInfo());
  }

  @Override
  public final void validate() {
    // A single null argument makes the step invalid and raises TirException with the step's
    // description; the receiver is not checked here.
    if (arguments
        .stream()
        .anyMatch(Objects::isNull)) {
      throw new TirException("Operand step must not be null in " +
          describe());
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    // Without a target, the text starts with the spec of the executable's receiver type instead of
    // a described receiver, then continues with .name(arguments).
    if (Objects.nonNull(getTarget())) {
      sb.append(describeReceiver());
    } else {
      sb.append(getExecutable()
          .getReceiverType()
          .toSpec());
    }
    sb.append(".")
        .append(getExecutable().getName())
        .append("(")
        .append(argumentsString())
        .append(")");
    return sb.toString();
  }
}
