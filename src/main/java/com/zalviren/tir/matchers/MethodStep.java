/*
 * Models a stubbed method call: a resolved executable, an optional target, one argument matcher
 * per parameter and one or more answers that say what the stub does. validate checks these against
 * the executable's parameter and return types, throwing TirException with a corrective message at
 * the first problem. Two equality notions exist: equalsWith and hashDepth go through the
 * EqualityChecker and also compare the step type, while equals and hashCode use the plain equals
 * of each field. Ordering among stubs of the same kind compares the executable, then matchers,
 * then answers.
 */
package com.zalviren.tir.matchers;

import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.TirException;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThenAnswer;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Base class of steps that stub a method call with argument matchers and mock actions.
 */
public abstract class MethodStep extends Step {

  protected ResolvedExecutable executable;
  protected List<AbstractMatcher> matchers;
  protected List<AbstractAnswer> actions;
  /**
   * Target of the stubbed call; may be `null`.
   */
  @Nullable
  protected Step target;

  protected MethodStep(
      ExprKind exprKind,
      ResolvedExecutable executable,
      @Nullable Step target,
      List<AbstractMatcher> matchers,
      List<AbstractAnswer> actions) {
    super(exprKind, executable.getReturnType());
    this.executable = executable;
    this.matchers = matchers;
    this.actions = actions;
    this.target = target;
  }

  public final ResolvedExecutable getMockExpression() {
    return executable;
  }

  public final List<AbstractMatcher> getMatchers() {
    return matchers;
  }

  public final List<AbstractAnswer> getAnswers() {
    return actions;
  }

  public Step getTarget() {
    return target;
  }

  /**
   * Stubs report themselves as immediate, as TypedStep leaves do.
   */
  @Override
  public boolean isImmediate() {
    return true;
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  //
  // equals/isEqual/hashCode
  //
  @Override
  public final boolean equalsWith(Object o, EqualityChecker checker) {
    if (super.equalsWith(o, checker) && Objects.equals(executable, ((MethodStep) o).executable)
        && SymbolUtils.nullSafeEquals(target, ((MethodStep) o).target, checker)
        && SymbolUtils.elementsEqual(matchers, ((MethodStep) o).matchers, checker)
        && SymbolUtils.elementsEqual(actions, ((MethodStep) o).actions, checker)) {
      return true;
    }
    return false;
  }

  @Override
  public final int hashDepth(int i) {
    // At depth 0 only the executable is hashed; deeper levels add the target (0 when null) and
    // both lists one level shallower.
    if (i == 0)
      return Objects.hash(executable);
    return Objects.hash(
        executable,
        (target == null) ? 0 : target.hashDepth(i - 1),
        SymbolUtils.computeHashCode(matchers, i - 1),
        SymbolUtils.computeHashCode(actions, i - 1));
  }

  /**
   * Compares class, executable, matchers, answers and target with their own equals, ignoring the
   * step type and the forced, exceptional and returned flags; hashCode uses the same four fields,
   * so equal stubs hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    MethodStep that = (MethodStep) o;
    return executable.equals(that.executable)
        && matchers.equals(that.matchers)
        && actions.equals(that.actions)
        && Objects.equals(target, that.target);
  }

  @Override
  public int hashCode() {
    return Objects.hash(executable, matchers, actions, target);
  }

  @Override
  public void validate() {
    // Checks run in a fixed order and stop at the first failure; for example a method taking (int,
    // String) with a single matcher fails this count check before types or answers are looked at.
    if (matchers.size() != executable.getParameterTypes().length) {
      throw new TirException(
          "Mocked call: the number of provided argument matchers "
              + "does not match the number of method parameters. "
              + "Add exactly one argument matcher per method parameter.");
    }
    // Runs after the count check, so each matcher is paired with the parameter at the same
    // position; a matcher's type must be assignable to that parameter's type.
    if (!StreamUtils.zip(matchers, Arrays.asList(executable.getParameterTypes()))
        .allMatch(
            matcherAndParameterType ->
                TypeUtils2.isAssignable(
                    matcherAndParameterType.first.getType(), matcherAndParameterType.second))) {
      throw new TirException(
          "Mocked call: the provided argument matchers do not have "
              + "the expected type. Make sure that each method parameter is assignable "
              + "from the corresponding argument matcher");
    }
    if (actions.isEmpty()) {
      throw new TirException(
          "Mocked call: no mock actions defined. Add at least one action such "
              + "as return, throw, do nothing or call real method.");
    }
    // Do-nothing answers need a void method, while return and then answers need a non-void one;
    // other answer kinds pass these checks for any return type.
    if (actions.stream().anyMatch(v -> v instanceof DoNothingAnswer)
        && !executable.getReturnType().equals(TypeUtils2.voidType)) {
      throw new TirException("Mocked method: a do-nothing mock action requested for a non-void method. "
              + "Every mock action for a mocked call to a non-void method must specify "
              + "either a return value or an exception thrown or call the real method "
              + "(for spies only).");
    }
    if (actions.stream().anyMatch(v -> v instanceof ReturnAnswer)
        && executable.getReturnType().equals(TypeUtils2.voidType)) {
      throw new TirException(
          "Mocked method: a return-value mock action requested "
              + "for a void method. Every mock action for a mocked call to a void method must "
              + "either do nothing, throw an exception or call the real method (for spies only).");
    }
    if (actions.stream().anyMatch(v -> v instanceof ThenAnswer)
        && executable.getReturnType().equals(TypeUtils2.voidType)) {
      throw new TirException(
              "Mocked method: an then-answer mock action requested "
                      + "for a void method. Every mock action for a mocked call to a void method must "
                      + "either do nothing, throw an exception or call the real method (for spies only).");
    }
  }

  protected final String describeMatchers() {
    // Builds, for example, ".when(foo(m1, m2)).then(a1)" from the method name and the toString of
    // each matcher and answer.
    StringBuilder sb = new StringBuilder();
    sb.append(".when(");
    sb.append(executable.getName());
    sb.append("(");
    sb.append(matchers.stream().map(Object::toString).collect(Collectors.joining(", ")));
    sb.append(")");
    sb.append(")");

    sb.append(".then(");
    sb.append(actions.stream().map(Object::toString).collect(Collectors.joining(", ")));
    sb.append(")");

    return sb.toString();
  }

  //
  // compareTo
  //
  @Override
  protected final int compareSameKind(Step otherStep) {
    // Each later list comparison runs only when earlier ones tie; all of this precedes the type
    // and operand stages of Step.compareWith.
    MethodStep other = (MethodStep) otherStep;

    int m = MatcherOrdering.compareInvocations(executable, other.executable);
    if (m != 0)
      return m;
    m = MatcherOrdering.compareInvocationMatcherLists(matchers, other.matchers);
    if (m != 0)
      return m;
    return MatcherOrdering.compareAnswerLists(actions, other.actions);
  }
}
