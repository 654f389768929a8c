/*
 * Static comparators give a deterministic order to resolved executables, matcher lists, answer
 * lists, type terms, nullable strings and booleans, each returning a negative, zero or positive
 * int. The list comparators build on one another: invocation-matcher and answer lists compare
 * argument lists through compareMatcherLists, which uses Step.compareWith. reorderSizeAssertions
 * first closes a dependency graph over the given steps transitively. It then repeatedly moves an
 * assertEquals on a Collection or Map size() call in front of the first earlier assertion whose
 * dependencies include that same object.
 */
package com.zalviren.tir.matchers;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.utils.GraphUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class MatcherOrdering {
  private static final Logger LOG = Loggers.getLogger(MatcherOrdering.class);

  /**
   * Orders by declaring class name, then method name, then parameter count, then each parameter
   * type name in turn; the loop can index twoTypes safely because equal counts were confirmed just
   * before.
   */
  public static int compareInvocations(ResolvedExecutable one, ResolvedExecutable two) {
    int result;
    if ((result = one.getExecutable().getDeclaringClass().getName().compareTo(two.getExecutable().getDeclaringClass().getName())) != 0) {
      return result;
    }
    if ((result = one.getExecutable().getName().compareTo(two.getExecutable().getName())) != 0) {
      return result;
    }
    if ((result = one.getExecutable().getParameterCount() - two.getExecutable().getParameterCount()) != 0) {
      return result;
    }
    Class<?>[] oneTypes = one.getExecutable().getParameterTypes();
    Class<?>[] twoTypes = two.getExecutable().getParameterTypes();
    for (int i = 0; i < oneTypes.length; i++) {
      if ((result = oneTypes[i].getName().compareTo(twoTypes[i].getName())) != 0) {
        return result;
      }
    }
    return 0;
  }

  /**
   * A shorter list sorts first regardless of content; equal-length lists are decided by the first
   * pair whose compareWith is non-zero, and two empty lists compare 0.
   */
  public static int compareMatcherLists(List<Step> oneList, List<Step> twoList) {
    if (oneList.size() != twoList.size()) {
      if (oneList.size() < twoList.size()) {
        return -1;
      }
      return 1;
    }

    for (int i = 0; i < oneList.size(); i++) {
      int result;

      if ((result = oneList.get(i).compareWith(twoList.get(i))) != 0) {
        return result;
      }
    }
    return 0;
  }

  /**
   * Unlike compareMatcherLists, the size difference itself is returned; matchers at the same index
   * are compared only through getArguments, so two lists each holding one matcher with no argument
   * steps compare 0.
   */
  public static int compareInvocationMatcherLists(List<AbstractMatcher> invocationMatchersOne, List<AbstractMatcher> invocationMatchersTwo) {
    if (invocationMatchersOne.size() != invocationMatchersTwo.size()) {
      return invocationMatchersOne.size() - invocationMatchersTwo.size();
    }

    for (int i = 0; i < invocationMatchersOne.size(); i++) {
      int result;
      if ((result = compareMatcherLists(invocationMatchersOne.get(i).getArguments(), invocationMatchersTwo.get(i).getArguments())) != 0) {
        return result;
      }
    }

    return 0;
  }

  /**
   * Same scheme applied to answers: size difference first, then argument steps pairwise.
   */
  public static int compareAnswerLists(List<AbstractAnswer> answersOne, List<AbstractAnswer> answersTwo) {
    if (answersOne.size() != answersTwo.size()) {
      return answersOne.size() - answersTwo.size();
    }

    for (int i = 0; i < answersOne.size(); i++) {
      int result;
      if ((result = compareMatcherLists(answersOne.get(i).getArguments(), answersTwo.get(i).getArguments())) != 0) {
        return result;
      }
    }
    return 0;
  }

  public static int compareByMethodName(ClassTypeTerm one, ClassTypeTerm two) {
    return one.getRawClass().getName().compareTo(two.getRawClass().getName());
  }

  /**
   * null sorts before every non-null string and two nulls compare 0, so compareTo is never called
   * on null.
   */
  public static int compareNullableStrings(String one, String two) {
    if (one == null) {
      return two == null ? 0 : -1;
    }

    if (two == null) {
      return 1;
    }

    return one.compareTo(two);
  }

  /**
   * false sorts before true, matching Boolean.compare.
   */
  public static int compareBooleans(boolean one, boolean two) {
    if (one) {
      if (!two) {
        return 1;
      }
    } else {
      if (two) {
        return -1;
      }
    }

    return 0;
  }

  /**
   * Moves size assertions (i.e. 'assertEquals(1, oList.size())') in front of earlier steps that depend on the
   * same collection or map, unless those earlier steps refer to objects to be repeated.
   *
   * @param instructionList The list of assertion steps, reordered in place
   * @param objectsToRepeat The list of objects to be repeated
   * @param steps           The steps from which the dependency edges are built
   */
  public static void reorderSizeAssertions(ArrayList<Step> instructionList, List<Step> objectsToRepeat, List<Step> steps) {
    // Evaluated only when the JVM runs with assertions enabled.
    assert (instructionList.stream().allMatch(Nested.class::isInstance)) : "Non-assertion step detected";

    // Instruction steps whose children contain any object to repeat; no size assertion is ever
    // moved in front of one of these.
    List<Step> repeated = instructionList.stream().filter((step) -> objectsToRepeat.stream().anyMatch(otr -> step.children().contains(otr))).collect(Collectors.toList());

    Map<Step, Set<Step>> edges = new LinkedHashMap<>();
    GraphUtils.buildEdges(steps, edges, null);

    // collapse all links in the edges
    for (Step step : edges.keySet()) {
      // we track the changes made in a round, and continue as long as we're making progress
      boolean converged = false;
      // Adds to each step's set the sets of the steps it already reaches until a round adds
      // nothing; e.g. with A->{B} and B->{C}, A becomes {B, C} and the next round changes nothing.
      // put on an existing key is not a structural change, so the keySet iteration stays valid.
      while (!converged) {
        converged = true;

        Set<Step> newArgs = new LinkedHashSet<>(edges.get(step));
        for (Step arg : edges.get(step)) {
          // collect now any other args our args reference
          if (edges.get(arg) != null && !newArgs.containsAll(edges.get(arg))) {
            newArgs.addAll(edges.get(arg));
            converged = false;
          }
        }
        edges.put(step, newArgs);
      }
    }

    // Caches the size() call each instruction asserts on, or empty; Collectors.toMap throws
    // IllegalStateException if instructionList holds the same step twice.
    final Map<Step, Optional<InstanceMethodExpr>> assertionStepToSizeCallMap = instructionList.stream().collect(Collectors.toMap(Function.identity(), MatcherOrdering::findSizeCall));
    boolean done = false;
    // the search position is kept across rounds
    int i = 0;
    // i is not reset between rounds, so after a move the scan resumes where the size assertion was
    // inserted.
    int positionOfSizeAssert = 0;

    do {
      done = true;

      for (; i < instructionList.size() - 1; i++) {
        for (int j = i + 1; j < instructionList.size(); j++) {
          // A move is needed when step i is not repeated, has edges that include the object whose
          // size step j asserts, and is not itself a size assertion on that same object.
          if (!repeated.contains(instructionList.get(i)) && edges.get(instructionList.get(i)) != null && assertionStepToSizeCallMap.get(instructionList.get(j)).isPresent() && edges.get(instructionList.get(i)).contains(assertionStepToSizeCallMap.get(instructionList.get(j)).get().getTarget())
              && (!assertionStepToSizeCallMap.get(instructionList.get(i)).isPresent() || !assertionStepToSizeCallMap.get(instructionList.get(i)).get().getTarget().equals(assertionStepToSizeCallMap.get(instructionList.get(j)).get().getTarget()))) {
            positionOfSizeAssert = j;
            LOG.debug("moving collection size assertion [{}]{}, in front of [{}]{}", j, instructionList.get(j), i, instructionList.get(i));
            done = false;
            break;
          }
        }

        if (!done) {

          break;
        }
      }

      if (!done) {
        // Since j is greater than i, removing j leaves index i unchanged. Example: in [A, B, S],
        // with S asserting list.size() and A's closure containing list, i=0 and j=2 match, giving
        // [S, A, B].
        instructionList.add(i, instructionList.remove(positionOfSizeAssert));
      }
    } while (!done);
  }

  /**
   * Returns the right-hand side of an AssertEquals when it is a method named size whose defining
   * type is assignable to Collection or Map; anything else yields empty.
   */
  private static Optional<InstanceMethodExpr> findSizeCall(Step step) {
    if (!(step instanceof AssertEquals)) {
      return Optional.empty();
    }

    AssertEquals assertEquals = (AssertEquals) step;
    if (!(assertEquals.getRight() instanceof InstanceMethodExpr)) {
      return Optional.empty();
    }

    InstanceMethodExpr sizeCall = (InstanceMethodExpr) assertEquals.getRight();

    if (!((Collection.class.isAssignableFrom(sizeCall.getExecutable().getDefiningType().getRawClass()) || Map.class.isAssignableFrom(sizeCall.getExecutable().getDefiningType().getRawClass())) && "size".equals(sizeCall.getExecutable().getName()))) {
      return Optional.empty();
    }

    return Optional.of(sizeCall);
  }
}
