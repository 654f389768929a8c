/*
 * Reorders a test's steps so that each step sits closer to its target: the first other step for
 * which ContainsUtils.contains2 holds. Each instance pairs a step list with its cost, the summed
 * distance from every step to its target. moveSteps greedily builds cheaper instances by moving
 * one step to just before its target, when no step in between conflicts under a predicate. reorder
 * runs a narrow pass first, keeps it if validator accepts, and otherwise returns a wider pass.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.Tir;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.util.MethodSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.BiFunction;
import java.util.function.Predicate;

public class TestStepReorderer {

    private List<Step> steps;
    /**
     * Computed once in the constructor from steps; moveSteps compares it to decide whether a move
     * pays off.
     */
    private Integer cost;

    private TestStepReorderer(List<Step> steps) {
        this.steps = steps;
        this.cost = countMisplaced(steps);
    }

    private TestStepReorderer moveSteps(Predicate<Step> instCheck) {
        TestStepReorderer top = this;
        int moveFrom = 0;
        while (moveFrom < top.steps.size()) {
            int moveTo = indexOfStep(top.steps.get(moveFrom), top.steps);
            if (moveTo != -1 && moveTo != moveFrom + 1 /* already there */) {
                assert moveFrom < moveTo : "Target should come after the step to move";
                assert moveTo < top.steps.size() : "Target should be within given test case steps";

                // Move the step right before its target if sound
                TestStepReorderer candidate;
                if (moveFrom != moveTo - 1 /* no need to move */) {
                    Step toMove = top.steps.get(moveFrom);
                    // Return current order if any step within the interval disqualifies a move
                    if (top.steps.subList(moveFrom + 1, moveTo).stream().anyMatch(s -> {
                        // Two steps conflict when the first matches instCheck and the second is
                        // stateful or also matches. The test runs both ways round, so a matching
                        // step never crosses a stateful step or another matching one.
                        BiFunction<Step, Step, Boolean> conflict =
                            (i1, i2) -> (instCheck.test(i1) && (i2.isStateful() || instCheck.test(i2)));
                        return conflict.apply(toMove, s) || conflict.apply(s, toMove);
                    })) {
                        candidate = top;
                    } else {
                        // Example: [S0, S1, S2, S3] with moveFrom 0 and moveTo 3 gives [S1, S2,
                        // S0, S3].
                        List<Step> newSteps = new ArrayList<>(top.steps.size());
                        newSteps.addAll(top.steps.subList(0, moveFrom));
                        newSteps.addAll(top.steps.subList(moveFrom + 1, moveTo));
                        newSteps.add(toMove);
                        newSteps.addAll(top.steps.subList(moveTo, top.steps.size()));
                        candidate = new TestStepReorderer(newSteps);
                    }
                } else {
                    candidate = top;
                }
                // Keep checking from the same position only if the move lowered the cost
                if (candidate.cost >= top.cost) {
                    moveFrom++;
                } else {
                    // moveFrom stays the same, so the step that has shifted into this position is
                    // examined next; each adopted move strictly lowers the cost.
                    top = candidate;
                }
            } else {
                moveFrom++;
            }
        }
        return top;
    }

    private static int indexOfStep(Step toFind, Iterable<Step> steps) {
        int i = 0;
        for (Step s : steps) {
            // The identity check skips the step itself; the index counts every step, including the
            // one being searched for.
            if (s != toFind && ContainsUtils.contains2(s, toFind)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static int countMisplaced(List<Step> steps) {
        int misplaced = 0;
        for (ListIterator<Step> stepItr = steps.listIterator(); stepItr.hasNext();) {
            int idx = stepItr.nextIndex();
            Step step = stepItr.next();
            int pos = indexOfStep(step, steps);
            if (pos != -1) {
                // Adds the distance from each step to its target; a target before the step adds a
                // negative amount. Example: a step at 0 with its target at 3 adds 3, and adds 1
                // once it is moved to index 2.
                misplaced += pos - idx;
            }
        }
        return misplaced;
    }

    public static Tir reorder(Tir input,
            Predicate<MethodSignature> applicableMocks,
            Predicate<Tir> validator) {
        // First pass: writes that are not invocations
        Predicate<Step> writeGen = inst -> !(inst instanceof Invocation) && inst.hasSideEffects();

        TestStepReorderer originalOrder = new TestStepReorderer(input.getStepList().getChildren());
        TestStepReorderer writesOnly = originalOrder.moveSteps(writeGen);

        if (writesOnly.cost >= originalOrder.cost) {
            // No reduction
            return input;
        }
        // validator sees only the first-pass result; the second-pass result below is returned
        // without it.
        Tir reArranged = input.withSteps(writesOnly.steps);
        if (validator.test(reArranged)) {
            // Return early: greedy success
            return reArranged;
        }

        // Second pass: writes and instance method calls not accepted by applicableMocks
        Predicate<Step> callPredicate = inst -> {
            // Instance calls count only when applicableMocks rejects their signature, built from
            // the declaring class name, method name and descriptor. Any other step counts when it
            // has side effects, invocations included.
            if (inst instanceof InstanceMethodExpr) {
                InstanceMethodExpr call = (InstanceMethodExpr) inst;
                return !applicableMocks.test(new MethodSignature(
                    call.getExecutable().getExecutable().getDeclaringClass().getName(),
                    call.getExecutable().getName(), call.getExecutable().getDescriptor()));
            }
            return inst.hasSideEffects();
        };
        // Starts again from the original order, not from the first-pass result.
        TestStepReorderer writesAndCalls = originalOrder.moveSteps(callPredicate);

        return input.withSteps(writesAndCalls.steps);
    }
}
