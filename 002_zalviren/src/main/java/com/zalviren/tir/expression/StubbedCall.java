/*
 * Abstract mocked-call expression: a resolved member, a mock target that may be null, one argument
 * matcher per parameter, and the actions to run when the call matches. It is typed by the member's
 * return type and always reports itself as terminal. validate enforces the rules that tie matchers
 * and actions to the member's signature. sameAs and contentHash compare structurally, with the
 * target compared via sameAs, while equals and hashCode compare the same parts with plain equals.
 * describe renders the stub as a when/then chain.
 */
package com.zalviren.tir.expression;

import com.zalviren.cover.util.ListUtil;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.mock.action.ArgumentMatcher;
import com.zalviren.tir.mock.action.DoNothingAction;
import com.zalviren.tir.mock.action.MockAction;
import com.zalviren.tir.mock.action.ReturnAction;
import com.zalviren.tir.resolve.ResolvedMember;
import com.zalviren.util.TirUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** A mocked call: argument matchers and the mock actions to perform. */
public abstract class StubbedCall extends Expression {

  protected final ResolvedMember method;
  protected List<ArgumentMatcher> matchers;
  protected List<MockAction> actions;
  protected Expression target;

  protected StubbedCall(ExpressionKind kind, ResolvedMember method,
                        Expression target, List<ArgumentMatcher> matchers,
                        List<MockAction> actions) {
    super(kind, method.getReturnType());
    this.method = method;
    this.matchers = matchers;
    this.actions = actions;
    this.target = target;
  }

  public final ResolvedMember getMethod() {
    return method;
  }

  public final List<ArgumentMatcher> getMatchers() {
    return matchers;
  }

  public final List<MockAction> getActions() {
    return actions;
  }

  /**
   * The target may be null, which comparison and hashing both handle.
   */
  public final Expression getMockTarget() {
    return target;
  }

  @Override
  public final boolean isTerminal() {
    return true;
  }

  @Override
  public void validate() {
    // The count is checked first, so the following type check pairs every matcher with exactly one
    // parameter; e.g. a two-parameter method given one matcher fails here.
    if (matchers.size() != method.getParameterTypes().length) {
      throw new InvalidTirException(
          "Mocked call: the number of provided argument matchers does not match the "
              + "number of method parameters. "
              + "Add exactly one argument matcher per method parameter.");
    }
    // pairs each matcher with the parameter type at the same position
    if (!ListUtil.zip(matchers, Arrays.asList(method.getParameterTypes())).stream()
        .allMatch(pair -> pair.second.isAssignableFrom(pair.first.getType()))) {
      throw new InvalidTirException(
          "Mocked call: the provided argument matchers do not have the expected type. "
              + "Make sure that each method parameter is assignable from the corresponding "
              + "argument matcher");
    }
    if (actions.isEmpty()) {
      throw new InvalidTirException("Mocked call: no mock actions defined. "
          + "Add at least one action such as return, throw, do nothing or call real method.");
    }
    // The return type decides which actions are allowed: do-nothing only on void members,
    // return-value only on non-void ones. A single offending action anywhere in the list rejects
    // the whole call.
    if (actions.stream().anyMatch(action -> action instanceof DoNothingAction) &&
        !method.getReturnType().isVoid()) {
      throw new InvalidTirException(
          "Mocked method: a do-nothing mock action requested for a non-void method. "
              + "Every mock action for a mocked call to a non-void method must specify either a "
              + "return value or an exception thrown or call the real method (for spies only).");
    }
    if (actions.stream().anyMatch(action -> action instanceof ReturnAction) &&
        method.getReturnType().isVoid()) {
      throw new InvalidTirException("Mocked method: a return-value mock action requested for a "
          + "void method. "
          + "Every mock action for a mocked call to a void method "
          + "must either do nothing, throw an exception or call the real method (for spies only).");
    }
  }

  @Override
  public final boolean sameAs(Object other) {
    // The casts are reached only after super.sameAs's same-class check; a null target matches only
    // another null target.
    return super.sameAs(other)
        && Objects.equals(method, ((StubbedCall) other).method)
        && ((target == null && ((StubbedCall) other).target == null)
              || (target != null && target.sameAs(((StubbedCall) other).target)))
        && TirUtil.equalLists(matchers, ((StubbedCall) other).matchers)
        && TirUtil.equalLists(actions, ((StubbedCall) other).actions);
  }

  @Override
  public final int contentHash() {
    return Objects.hash(
        method,
        target == null ? 0 : target.contentHash(),
        TirUtil.hashList(matchers),
        TirUtil.hashList(actions));
  }

  @Override
  public boolean equals(Object obj) {
    // Unlike sameAs, this compares the target with equals rather than structurally, and the lists
    // with their own equals, so equals and sameAs can disagree.
    if (this == obj) { return true; }
    if (obj == null || getClass() != obj.getClass()) { return false; }
    StubbedCall other = (StubbedCall) obj;

    return method.equals(other.method)
        && matchers.equals(other.matchers)
        && actions.equals(other.actions)
        && Objects.equals(target, other.target);
  }

  @Override
  public int hashCode() {
    // Hashes the same four parts that equals compares, keeping the equals/hashCode contract.
    return Objects.hash(method, matchers, actions, target);
  }

  protected final String describe() {
    // E.g. a method named size with no matchers and one action printing as A gives
    // ".when(size()).then(A)"; matchers and actions are printed with their toString and joined by
    // commas.
    return new StringBuilder()
        .append(".when(")
        .append(method.getName())
        .append("(")
        .append(matchers.stream().map(Object::toString).collect(Collectors.joining(", ")))
        .append(")")
        .append(")")
        .append(".then(")
        .append(actions.stream().map(Object::toString).collect(Collectors.joining(", ")))
        .append(")")
        .toString();
  }
}
