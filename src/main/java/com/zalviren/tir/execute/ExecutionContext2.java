/*
 * Holds the mutable state of one TIR run. This covers the mocker backend, the mock setup, the
 * values per step, the act invocations, the outcome fields the step executor fills in, and the
 * static and construction mocks to close afterwards. The constructor prepares the backend for the
 * type that defines the first act step. toResult hands these fields to an ExecutionResult, passing
 * the maps and sets themselves rather than copies.
 */
package com.zalviren.tir.execute;

import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.MockedConstruction;
import com.zalviren.tir.Tir;
import com.zalviren.tir.execute.mocking.MockSetup;
import com.zalviren.tir.mocking.Mocker;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ExecutionContext2 {
    public final Mocker backend;
    public final MockSetup coverage;

    // Return value by location.
    public final Map<Step, Object> values;

    public final Set<Invocation> stepsSet;
    public final Set<Step> failedAssertionSet;
    public ClassLoader classLoader;
    // filled in during execution
    public Object returnValue;
    public Throwable thrown;

    public Throwable arrangeThrowable;
    public Step failingStep;
    public Exception executorException;
    public boolean actCalled;
    public boolean success;
    // resources to be closed after execution:
    public final List<IMockedStatic<?>> mockedStatics = new ArrayList<>();
    public final List<MockedConstruction> mockedConstructions = new ArrayList<>();
    /**
     * Copied from the runtime's null-pointer flag once the steps have run.
     */
    public boolean nullPointerCaught = false;

    public ExecutionContext2(Tir tir, Mocker backend, boolean isMultiAssertion) {
        this.backend = backend;
        // Requires at least one act step; get(0) on an empty act list throws before anything runs.
        this.backend.mockitoFor(tir.getActSteps().get(0).getExecutable().getDefiningType());
        this.coverage = new MockSetup(tir);
        this.values = new LinkedHashMap<>();
        // The LinkedHashSet keeps act steps in TIR order, and getCapturedValues relies on that
        // when it reads the first one.
        this.stepsSet = new LinkedHashSet<>(tir.getActSteps());
        // null when assertion failures are not recorded; ExecutionResult turns null into an empty
        // set.
        this.failedAssertionSet = isMultiAssertion ? new LinkedHashSet<>() : null;
        // success starts true and is cleared on failure; runSteps stops after the first step that
        // leaves it false.
        this.success = true;
        this.actCalled = false;
    }

    public final ExecutionResult toResult() {
        return new ExecutionResult(
            this.values, this.stepsSet,
            this.failedAssertionSet,
            this.returnValue, this.thrown, this.arrangeThrowable,
            this.failingStep, this.executorException, this.actCalled, this.success, this.nullPointerCaught);
    }

}
