/*
 * Runs a TIR's steps in order through a StepExecutor, optionally stopping early, and packs the
 * outcome into an ExecutionResult. Each execute overload builds an ExecutionContext2 and turns on
 * the mocker's invocation recorder when asked or when the TIR has a mocked step. It then calls
 * runSteps and closes the static and construction mocks that the steps registered. The timed
 * overload runs runSteps inside SafeTimedExecutor and records a missing result as an executor
 * exception.
 */
package com.zalviren.tir.execute;

import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.sandbox.control.SandboxControl;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.ExceptionHandler;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.MockedConstruction;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.Mocker;
import com.zalviren.tir.matchers.Step;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;

public final class Executor {
    private static final Logger logger = Loggers.getLogger(Executor.class);

    /**
     * DONT_RECORD installs no access recorder. FOR_ACT installs AccessRecorder.INSTANCE only while
     * act steps run. FOR_ALL installs it for every step.
     */
    public enum RecordMode {
        DONT_RECORD, FOR_ACT, FOR_ALL
    }

    /**
     * Executes the given TIR, recording coverage, all accesses and/or invocations
     * are recorded as requested.
     */
    @CallsUserCodeUnprotected
    public static ExecutionResult execute(Tir tir,
            final int upToStep, final Mocker backend,
            final RecordMode recordMode,
            boolean failedAssertionRecording,
            boolean resetCoverageBetweenSteps,
            final boolean recordInvocations,
            final long executorTimeoutMs) {
        final ExecutionContext2 context = new ExecutionContext2(tir, backend, failedAssertionRecording);
        MockInvocationRecorder invocationRecorder = backend.getInvocationRecorder();
        final boolean hasMockedStep = tir.hasMockedStep();

        try {
            // Invocations must be recorded whenever a step is mocked, even if the caller did not
            // ask for it. The finally block tests the same condition so start and stop stay
            // paired.
            if (recordInvocations || hasMockedStep) {
                invocationRecorder.startRecording();
            }

            CapturingHandler<ExecutionResult> capturingHandler = new CapturingHandler<>();
            // Mockito's static mocks belong to the thread that made them, so the mocks are closed
            // on the thread that runs the steps.
            ExecutionResult executionResult = SafeTimedExecutor.run(executorTimeoutMs, () -> { // -- timeout
                try {
                    return Executor.runSteps(context, tir, upToStep, recordMode, resetCoverageBetweenSteps);
                } finally {
                    context.mockedStatics.forEach(IMockedStatic::close);
                    context.mockedConstructions.forEach(MockedConstruction::close);
                }
            }, capturingHandler, null); // -- catch of Exception
            // runSteps returns a non-null result whenever it completes. A null here means the
            // handler returned its default value of null, with any captured exception left in its
            // error field.
            if (executionResult == null) { // we may have been preempted or timed out
                context.executorException = capturingHandler.error;
                context.success = false;
            }

            // The context is converted again rather than returning executionResult, so the
            // executor exception and cleared success flag set above reach the caller.
            return context.toResult();
        } finally {
            if (recordInvocations || hasMockedStep) {
                invocationRecorder.stopRecording();
            }
        }
    }

    @CallsUserCodeUnprotected
    public static ExecutionResult execute(Tir tir, final int upToStep,
            final Mocker backend, final RecordMode recordMode,
            final boolean recordFailedAssertions, final boolean resetCoverageBetweenSteps,
            final boolean recordInvocations) {
        final ExecutionContext2 context = new ExecutionContext2(tir, backend, recordFailedAssertions);
        MockInvocationRecorder invocationRecorder = backend.getInvocationRecorder();
        final boolean hasMockedStep = tir.hasMockedStep();

        try {
            if (recordInvocations || hasMockedStep) {
                invocationRecorder.startRecording();
            }
            // Runs on the calling thread without a time limit and passes false for coverage reset
            // between steps. Any exception from a step propagates after the finally block has
            // stopped recording and closed the mocks.
            return runSteps(context, tir, upToStep, recordMode, false);
        } finally {
            if (recordInvocations || hasMockedStep) {
                invocationRecorder.stopRecording();
            }
            // close the mocks created during execution
            context.mockedStatics.forEach(IMockedStatic::close);
            context.mockedConstructions.forEach(MockedConstruction::close);
        }
    }

    private static ExecutionResult runSteps(final ExecutionContext2 context, Tir tir,
            final int upToStep, final RecordMode recordMode,
            final boolean resetCoverageBetweenSteps) {
        assert context.backend instanceof Mocker : "Can't cast backend to expected type";
        // upToStep may be negative, meaning all steps, or any value up to the step count; anything
        // larger is rejected before a step runs.
        if (upToStep > tir.getStepList().size2()) {
            throw new IllegalArgumentException(String.format("Can't execute up to step %d in %d-step TIR", upToStep, tir.getStepList().size2()));
        }
        assert SandboxControl.isEnabled() : "The caller must enable sandboxing before calling";
        tir.validate();

        // Clears coverage before the run so it reflects only this execution.
        BlockCoverageRuntime.reset();
        context.classLoader = tir.getLogger().getClassLoader2();

        StepExecutor executor = new StepExecutor(context);
        // The loop below lets remaining+1 steps run. With upToStep 2, steps 0, 1 and 2 run and the
        // fourth breaks out. A negative upToStep sets remaining to the step count, so every step
        // runs.
        int remaining = upToStep < 0 ? tir.getStepList().size2() : upToStep;

        context.coverage.start();
        context.backend.start();

        // The runtime's static flag is cleared before the steps and read into the context after
        // them, so only null pointers caught in this run are reported.
        ThreadStoppingAndExceptionHandlingRuntime.nullPointerCaught = false;
        for (Step step : tir.getStepList()) {
            assert context.success : "Executor inconsistency - executing after failure";
            if (remaining-- >= 0) {
                // An act step gets a coverage reset if requested, and the access recorder unless
                // recording is off. actCalled is set before the step runs, so it stays true even
                // if the step fails. The default context is cleared in finally so a throwing step
                // cannot leave it set.
                if (context.stepsSet.contains(step)) {
                    if (resetCoverageBetweenSteps) {
                        BlockCoverageRuntime.reset();
                    }
                    AccessRecording recorder = recordMode == RecordMode.DONT_RECORD ? null : AccessRecorder.INSTANCE;
                    Mocker.setDefaultContext(recorder);

                    context.actCalled = true;
                    try {
                        step.accept(executor);
                    } finally {
                        Mocker.setDefaultContext(null);
                    }
                } else {
                    if (recordMode == RecordMode.FOR_ALL) {
                        Mocker.setDefaultContext(AccessRecorder.INSTANCE);
                        try {
                            step.accept(executor);
                        } finally {
                            Mocker.setDefaultContext(null);
                        }
                    } else {
                        step.accept(executor);
                    }
                }
                SandboxControl.afterStep();
            } else {
                break;
            }
            // The step executor signals failure by clearing success; the step that did so is
            // recorded, and no later step runs.
            if (!context.success) {
                context.failingStep = step;
                break;
            }
        }

        context.backend.stop();
        context.coverage.finish();
        context.nullPointerCaught = ThreadStoppingAndExceptionHandlingRuntime.nullPointerCaught;

        // When the act never ran and coverage is reset between steps, coverage gathered by the
        // arrange steps is discarded.
        if (resetCoverageBetweenSteps && !context.actCalled) {
            BlockCoverageRuntime.reset();
        }

        return context.toResult();
    }

    /**
     * Captures the MDC context map when the handler is constructed and installs it when run is
     * called. This keeps log lines from the steps carrying the caller's context even when the
     * steps run elsewhere.
     */
    private static final class CapturingHandler<ReturnType> implements ExceptionHandler<ReturnType> {
        @Nullable
        private Exception error = null;

        private final Map<String, String> mdcContext = MDC.getCopyOfContextMap();

        @Override
        public ReturnType run(Callable<ReturnType> action, ReturnType defaultValue) {
            try {
                if (mdcContext != null) {
                    MDC.setContextMap(mdcContext);
                }
                return action.call();
            } catch (ExecutionException e) {
                // unwrap the cause; errors are propagated, exceptions are captured
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                // An Error, whether thrown directly or wrapped in ExecutionException, is rethrown.
                // An Exception is kept in error and the default value is returned instead.
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                if (cause instanceof Exception) {
                    this.error = (Exception) cause;
                }
            } catch (Exception e) {
                this.error = e;
            }
            return defaultValue;
        }
    }
}
