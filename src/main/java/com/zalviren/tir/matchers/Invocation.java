/*
 * Models a call of a resolved executable with an optional receiver and a list of argument steps;
 * the step's type is the executable's return type and follows it when the executable is replaced.
 * Equality and depth-limited hashing cover the executable, receiver and arguments, while ordering
 * among invocations of the same kind defers to MatcherOrdering. The mark methods reuse Step's flag
 * setters but return this invocation so calls can be chained.
 */
package com.zalviren.tir.matchers;

import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Base class of steps that invoke an executable.
 */
public abstract class Invocation extends Step {

  //
  // Variables.
  //

  /**
   * The method being called.
   */
  protected ResolvedExecutable executable;
  /**
   * Passed arguments.
   */
  protected final List<Step> arguments;
  /**
   * The receiving object, or null when there is none.
   */
  protected Step receiver;

  /**
   * The argument list is stored as given, not copied, so later changes by the caller show through
   * getArguments; the count check against the parameter types only runs with assertions enabled.
   */
  protected Invocation(
      final ExprKind exprKind,
      final ResolvedExecutable method,
      final @Nullable Step _receiver,
      List<Step> arguments) {
    super(exprKind, method.getReturnType());
    assert method.getExecutable().getParameterTypes().length == arguments.size() : String.format(
        "Expected the same number of parameter types and arguments,"
            + " but got %d parameter types and %d arguments for"
            + " for %s with executable %s",
        method.getExecutable().getParameterTypes().length,
        arguments.size(),
        method,
        method.getExecutable());
    this.executable = method;
    this.arguments = arguments;
    this.receiver = _receiver;
  }

  /**
   * Returns Invocation rather than Step, so a flag can be set inside a chain that still needs
   * invocation methods.
   */
  public final Invocation markAllFluent() {
    super.markAll();
    return this;
  }

  public final Invocation markForcedFluent() {
    super.markForced();
    return this;
  }

  public final Invocation markExceptionalFluent() {
    super.markExceptional();
    return this;
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  public ResolvedExecutable getExecutable() {
    return executable;
  }

  /**
   * Also reassigns the step type, so getType stays the return type of the current executable.
   */
  public final void setExecutable(ResolvedExecutable exec) {
    this.executable = exec;
    super.info = exec.getReturnType();
  }

  public final List<Step> getArguments() {
    return arguments;
  }

  public final Step getTarget() {
    return receiver;
  }

  public final boolean hasReceiver() {
    return (receiver != null);
  }

  public void setReceiver(Step newReceiver) {
    receiver = newReceiver;
  }

  //
  // equals/isEqual/hashCode
  //
  @Override
  public final boolean equalsWith(Object o, EqualityChecker checker) {
    if (super.equalsWith(o, checker) && Objects.equals(executable, ((Invocation) o).executable)
        && SymbolUtils.nullSafeEquals(receiver, ((Invocation) o).receiver, checker) && SymbolUtils
          .elementsEqual(arguments, ((Invocation) o).arguments, checker)) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashDepth(int i) {
    // At depth 0 only the executable is hashed; deeper levels hash the receiver (0 when absent)
    // and the arguments one level shallower, so deepHashCode's depth 3 reaches operands at depth
    // 2.
    if (i == 0)
      return Objects.hash(executable);
    return Objects.hash(
        executable,
        (receiver == null) ? 0 : receiver.hashDepth(i - 1),
        SymbolUtils.computeHashCode(arguments, i - 1));
  }

  //
  // toString
  //
  protected final String argumentsString() {
    return arguments.stream().map(a -> {
      if (a == null) {
        return "INVALID";
      }
      return a.describe().toString();
    }).collect(Collectors.joining(", "));
  }

  //
  // compareTo
  //
  @Override
  protected final int compareSameKind(Step otherStep) {
    Invocation other = (Invocation) otherStep;
    return MatcherOrdering.compareInvocations(executable, other.executable);
  }

  @Override
  public final Step markReturned() {
    super.markReturned();
    return this;
  }

  @Override
  public final Step markExceptional() {
    super.markExceptional();
    return this;
  }

  @Override
  public Step markForced() {
    super.markForced();
    return this;
  }

  @Override
  public Step markAll() {
    super.markAll();
    return this;
  }
}
