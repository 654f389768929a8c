/*
 * The outcome of one TIR run: the values per step, the act invocations, the failed assertions, and
 * what the act returned or threw. It also holds any failure that happened before the act or inside
 * the executor. The main constructor asserts that these fields agree with each other. The query
 * methods and toString derive the act's outcome from actCalled and thrown.
 */
package com.zalviren.tir.execute;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ExecutionResult {
    public final Map<Step, Object> valuesByLocation;
    public final Set<Step> failedAssertions;
    @Nullable
    public final Object returnValue;
    @Nullable
    public final Throwable thrown;
    @Nullable
    public final Throwable arrangeThrowable;
    @Nullable
    public final Step failingStep;
    @Nullable
    public final Exception executorException;
    public final boolean actCalled;
    public final boolean sandboxed;
    private final boolean succeeded;
    private final Set<Invocation> steps;

    public ExecutionResult(Map<Step, Object> valuesByLocation, Set<Invocation> steps,
            @Nullable Set<Step> failedAsserts, @Nullable Object returnValue, @Nullable Throwable thrown, @Nullable Throwable arrangeThrowable,
            @Nullable Step failingStep, @Nullable Exception executorException, boolean actCalled, boolean succeeded,
            boolean sandboxed) {
        this.valuesByLocation = valuesByLocation;
        this.steps = steps;
        // Lets callers iterate failedAssertions without a null check, even when assertion
        // recording was off.
        this.failedAssertions = failedAsserts == null ? Collections.<Step>emptySet() : failedAsserts;
        this.returnValue = returnValue;
        this.thrown = thrown;
        this.arrangeThrowable = arrangeThrowable;
        this.failingStep = failingStep;
        this.executorException = executorException;
        this.actCalled = actCalled;
        this.succeeded = succeeded;
        this.sandboxed = sandboxed;
        // When assertions are enabled, actCalled must equal "returned or threw", so a thrown value
        // without an act call fails here. A success also requires an act call and no arrange
        // throwable, failing step or executor exception.
        assert this.actCalled == (returnsNormally() || throwsMut()) : "Executor inconsistency - act called = " + actCalled
                + ", but act returns normally = " + returnsNormally() + " and act throws = " + throwsMut();
        assert !this.actCalled || returnsNormally() != throwsMut() : "Executor inconsistency - act called, and returns normally == throws";
        assert !this.succeeded || !hasArrangeThrowable() : "Executor inconsistency - success, but arrange throws";
        assert !this.succeeded || this.actCalled : "Executor inconsistency - success, but act not called";
        assert !this.succeeded || failingStep == null : "Executor inconsistency - success, but failing step";
        assert !this.succeeded || executorException == null : "Executor inconsistency - success, but executor exception";
    }

    /**
     * Builds the result for a failure before execution. All collections are empty, the act was not
     * called and nothing succeeded. This passes the consistency checks because thrown is null and
     * actCalled is false.
     */
    public ExecutionResult(BaseException arrangeThrowable) {
        this(Collections.<Step, Object>emptyMap(), Collections.<Invocation>emptySet(), Collections.<Step>emptySet(),
                null, null, arrangeThrowable, null, null, false, false, false);
    }

    public final boolean hasArrangeThrowable() {
        return this.arrangeThrowable != null;
    }

    public final boolean returnsNormally() {
        // Requires actCalled as well as a null thrown, since a null thrown alone also holds when
        // the act never ran.
        return this.actCalled && this.thrown == null;
    }

    public final boolean throwsMut() {
        return this.thrown != null;
    }

    public final boolean isSucceeded() {
        return this.succeeded;
    }

    @Nullable
    public final List<Object> getCapturedValues() {
        // Returns null when the act was not reached or there is no act step. Otherwise it maps
        // each argument step of the first act invocation to its recorded value, in argument order,
        // giving null for an argument with no entry.
        if (!this.actCalled || this.steps.isEmpty()) {
            return null;
        }
        return this.steps.iterator().next().getArguments().stream().map((Step s) -> this.valuesByLocation.get(s))
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // The checks run in priority order: executor error first, then arrange failure, then the
        // act outcome. The arrange message uses '?' when no failing step was recorded. For the act
        // outcome, the number of failed assertions is appended, for example "mut returns '3', 2
        // assertions fail".
        if (executorException != null) {
            return String.format("executor throws '%s'", executorException);
        }
        if (hasArrangeThrowable()) {
            return String.format("arrange step '%s' throws '%s'", failingStep == null ? "?" : failingStep.describe(),
                String.valueOf(arrangeThrowable));
        }
        assert this.actCalled : "Expected act step to have been called";
        final String returnValString;
        if (returnsNormally()) {
            returnValString = String.format("mut returns '%s'", this.returnValue);
        } else {
            assert throwsMut() : "Expected act step to have thrown an exception";
            returnValString = String.format("mut throws '%s'", this.thrown);
        }
        if (failedAssertions.isEmpty()) {
            return returnValString;
        }
        return String.format("%s, %d assertions fail", returnValString, failedAssertions.size());
    }
}
