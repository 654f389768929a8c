package com.zalviren.tir.utils;

import com.zalviren.tir.TirProgram;
import com.zalviren.tir.expr.InstanceMethodExpression;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.util.MethodSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * Reorders test steps so each step lands right before the first step that depends on it, when the
 * move is sound.
 */
public class TestStepReorderer {

    private List<Expression> steps;
    /**
     * The sum, over all steps, of how far each step sits before its first dependent. Lower means
     * dependencies are closer together.
     */
    private Integer cost;

    private TestStepReorderer(List<Expression> steps) {
        this.steps = steps;
        this.cost = countMisplaced(steps);
    }

    private TestStepReorderer moveSteps(Predicate<Expression> instCheck) {
        TestStepReorderer top = this;
        int moveFrom = 0;
        while (moveFrom < top.steps.size()) {
            int moveTo = indexOfStep(top.steps.get(moveFrom), top.steps);
            // A step already directly before its dependent, or with no dependent, stays where it
            // is.
            if (moveTo != -1 && moveTo != moveFrom + 1 /* already there */) {
                assert moveFrom < moveTo : "Target should come after the step to move";
                assert moveTo < top.steps.size() : "Target should be within given test case steps";

                // Move the step right before its target if sound
                TestStepReorderer candidate;
                if (moveFrom != moveTo - 1 /* no need to move */) {
                    Expression toMove = top.steps.get(moveFrom);
                    // Return current order if any step within the interval disqualifies a move
                    if (top.steps.subList(moveFrom + 1, moveTo).stream().anyMatch(s -> {
                        BiFunction<Expression, Expression, Boolean> conflict =
                            (i1, i2) -> (instCheck.test(i1) && (i2.isRead() || instCheck.test(i2)));
                        return conflict.apply(toMove, s) || conflict.apply(s, toMove);
                    })) {
                        candidate = top;
                    } else {
                        List<Expression> newSteps = new ArrayList<>(top.steps.size());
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
                    top = candidate;
                }
            } else {
                moveFrom++;
            }
        }
        return top;
    }

    /**
     * Returns the index of the first step that depends on toFind, or -1 if none does.
     */
    private static int indexOfStep(Expression toFind, Iterable<Expression> steps) {
        int i = 0;
        for (Expression s : steps) {
            if (ContainsUtils.contains2(s, toFind)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private static int countMisplaced(List<Expression> steps) {
        int misplaced = 0;
        for (ListIterator<Expression> stepItr = steps.listIterator(); stepItr.hasNext();) {
            int idx = stepItr.nextIndex();
            Expression step = stepItr.next();
            int pos = indexOfStep(step, steps);
            if (pos != -1) {
                // The distance to the first dependent; e.g. a step at index 1 whose first
                // dependent is at index 4 adds 3.
                misplaced += pos - idx;
            }
        }
        return misplaced;
    }

    /**
     * Returns input unchanged when the first pass brings no cost reduction. The second pass's
     * result is returned without checking it against validator or comparing its cost.
     */
    public static TirProgram reorder(TirProgram input,
            Predicate<MethodSignature> applicableMocks,
            Predicate<TirProgram> validator) {
        // First pass: writes that are not invocations
        Predicate<Expression> writeGen = inst -> !(inst instanceof Invocation) && inst.isWrite();

        TestStepReorderer originalOrder = new TestStepReorderer(input.getSteps());
        TestStepReorderer writesOnly = originalOrder.moveSteps(writeGen);

        if (writesOnly.cost >= originalOrder.cost) {
            // No reduction
            return input;
        }
        TirProgram reArranged = input.withSteps(writesOnly.steps);
        if (validator.test(reArranged)) {
            // Return early: greedy success
            return reArranged;
        }

        // Second pass: writes and instance method calls not accepted by applicableMocks
        Predicate<Expression> callPredicate = inst -> {
            if (inst instanceof InstanceMethodExpression) {
                InstanceMethodExpression call = (InstanceMethodExpression) inst;
                return !applicableMocks.test(new MethodSignature(
                    call.getMethod().getOwner().getDeclaringClass().getName(),
                    call.getMethod().getName(), call.getMethod().getDescriptor()));
            }
            return inst.isWrite();
        };
        // Starts again from the original order, not from the first pass's result.
        TestStepReorderer writesAndCalls = originalOrder.moveSteps(callPredicate);

        return input.withSteps(writesAndCalls.steps);
    }
}
