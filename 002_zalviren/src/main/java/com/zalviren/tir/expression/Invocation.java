/*
 * Abstract call expression typed by the resolved member's return type, holding that member, an
 * argument list and a target that may be null; comparison, hashing and printing handle the
 * missing-target case explicitly.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.resolve.ResolvedMember;
import com.zalviren.util.TirUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Call to a method or constructor, with an optional target. */
public abstract class Invocation extends Expression {

  protected ResolvedMember method;
  protected final List<Expression> arguments;
  protected Expression target;

  protected Invocation(ExpressionKind kind, ResolvedMember method,
                       Expression target, List<Expression> arguments) {
    super(kind, method.getReturnType());

    this.method = method;
    this.arguments = arguments;
    this.target = target;
  }

  public ResolvedMember getMethod() {
    return method;
  }

  public final List<Expression> getArguments() {
    return arguments;
  }

  public final Expression getTarget() {
    return this.target;
  }

  public final boolean hasTarget() {
    return target != null;
  }

  protected void setTarget(Expression newTarget) {
    this.target = newTarget;
  }

  @Override
  public final boolean sameAs(Object other) {
    // Targets match when both are null or when this target is structurally the same as the
    // other's; the casts are reached only after super.sameAs's same-class check.
    return super.sameAs(other)
        && Objects.equals(method, ((Invocation) other).method)
        && ((target == null && ((Invocation) other).target == null)
              || (target != null && target.sameAs(((Invocation) other).target)))
        && TirUtil.equalLists(arguments, ((Invocation) other).arguments);
  }

  @Override
  public final int contentHash() {
    // A null target contributes 0 to the hash, matching the both-null case in sameAs.
    return Objects.hash(
        method,
        target == null ? 0 : target.contentHash(),
        TirUtil.hashList(arguments));
  }

  protected final String describeArguments() {
    // Null arguments print as INVALID instead of failing, e.g. [#1, null, #3] gives "#1, INVALID,
    // #3".
    return arguments.stream().map(arg ->
        arg == null ? "INVALID" : arg.getIdentity().toString())
            .collect(Collectors.joining(", "));
  }
}
