/*
 * Represents a lambda as a step typed by the invocation's receiver type, holding its parameters, a
 * body block and the resolved method it implements. Construction and setBlock both run
 * validateBlock, whose assertions check that a returned parameter implies a parameter-only body,
 * that a non-void result fits the return type, and that body steps use only parameters or other
 * body steps. children reports what the body uses from outside, while getChildren reports the body
 * itself.
 */
package com.zalviren.tir.expr;

import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.NodeList;
import com.zalviren.tir.RecursiveFilterable;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.types.TypeUtils2;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class LambdaExpr extends Step implements NodeList {
  private RecursiveFilterable block;
  private final ImmutableList<ArgumentExpr> parameters;
  private final ResolvedExecutable invocation;

  public LambdaExpr(RecursiveFilterable block, List<ArgumentExpr> parameters,
                    ResolvedExecutable invocation) {
    super(ExprKind.anonymousFunction, invocation.getReceiverType());
    this.invocation = invocation;
    this.block = block;
    // ImmutableList.copyOf snapshots the parameters and rejects null elements with a
    // NullPointerException.
    this.parameters = ImmutableList.copyOf(parameters);
    validateBlock();
  }

  /**
   * All checks are Java assertions, so they run only with assertions enabled; an empty body skips
   * every check.
   */
  private void validateBlock() {
    if (block.isEmpty()) {
      return;
    }
    Step result = getLastStep();
    // If the last step is itself a parameter, every body step must be a parameter too.
    if (parameters.contains(result)) {
      assert parameters.containsAll(getChildren())
          : "If the lambda returns a parameter then it should have no side effects.";
    }
    if (isVoidReturn()) {
      return;
    }
    assert TypeUtils2.isAssignable(result.getType(), this.invocation.getReturnType())
        : "The result step's return type for a lambda expression must be consistent with the "
            + "lambda's return type.\n"
            + "Return type in body: " + result.getType() + "\n"
            + "Return type of lambda: " + getType();
    // Collects the inputs of every body step, then removes parameters and body steps; whatever
    // remains comes from outside the lambda.
    List<Step> escapees =
        getChildren().stream()
            .flatMap(e -> e.children().stream())
            .collect(Collectors.toList());
    escapees.removeAll(parameters);
    escapees.removeAll(getChildren());
    assert escapees.isEmpty()
        : "It is unsupported for a lambda to use steps that are outside the lambda body that "
            + "aren't the parameters of the lambda. Remaining steps:" + escapees;
  }

  public final boolean isVoidReturn() {
    return this.invocation.getReturnType().equals(TypeUtils2.voidType);
  }

  /**
   * Replacing the body reruns validation against the existing parameters and invocation.
   */
  public final void setBlock(StepBlock block) {
    this.block = block;
    validateBlock();
  }

  public final Step getLastStep() {
    assert !block.isEmpty() : "Cannot get the last step if the Block is empty";
    // The last body step is the lambda's result for non-void invocations.
    return getChildren().get(getChildren().size() - 1);
  }

  public final ImmutableList<ArgumentExpr> getParameters() {
    return parameters;
  }

  @Override
  public final List<Step> getChildren() {
    return block.getChildren();
  }

  public final RecursiveFilterable getBlock() {
    return block;
  }

  /** Steps used by the body that are neither body steps nor parameters. */
  @Override
  public List<Step> children() {
    // The local set, which shadows the field name, holds body steps plus parameters; children not
    // in it are kept once each, in first-use order. For a body [s1 = f(p, c)] with parameter p the
    // result is [c].
    LinkedHashSet<Step> parameters = new LinkedHashSet<>(block.getChildren());
    parameters.addAll(this.parameters);
    return block.getChildren().stream()
        .flatMap(e -> e.children().stream())
        .distinct()
        .filter(o -> { if (!parameters.contains(o)) return true; else return false; })
        .collect(Collectors.toList());
  }

  public final ResolvedExecutable getInvocation() {
    return invocation;
  }

  @Override
  public final boolean isPure() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean equalsWith(Object that, Matcher.EqualityChecker equalityChecker) {
    return super.equalsWith(that, equalityChecker)
           && Objects.equals(this.invocation, ((LambdaExpr) that).invocation)
           && equalityChecker.listsEqual(this.parameters, ((LambdaExpr) that).parameters)
           && equalityChecker.listsEqual(this.block.getChildren(), ((LambdaExpr) that).block.getChildren());
  }

  @Override
  public final int hashDepth(final int depth) {
    // Depth 0 uses only the base hash; deeper levels add parameters and body hashed one level
    // lower, plus the invocation's own hashCode.
    return depth == 0
        ? super.hashDepth(depth)
        : Objects.hash(
        super.hashDepth(depth),
        SymbolUtils.computeHashCode(this.parameters, depth - 1),
        SymbolUtils.computeHashCode(this.block.getChildren(), depth - 1),
        invocation.hashCode());
  }

  @Override
  public String toString() {
    final String parameterString = parameters.stream()
        .map(ArgumentExpr::toString)
        .collect(Collectors.joining(", "));
    final String lambdaBodyString = block.getChildren().stream()
        .map(Object::toString)
        .collect(Collectors.joining("; "));
    // For a non-void lambda the body text is followed by a return of the last step's description,
    // e.g. (a) -> {s1; s2; return <s2 described>; }.
    return describe()
        + ": (" + parameterString + ") -> {"
        + lambdaBodyString
        + (isVoidReturn() ? "" : "; return " + getLastStep().describe())
        + "; }";
  }
}
