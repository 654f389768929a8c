/*
 * Tests how Executor runs a Tir built in memory against a Mocker for Calc. It checks the return
 * value, the failing step, failed assertions, thrown and arrange exceptions, instance and static
 * mocks and verification counts. calculatorTest and staticMockTest take the expected or verified
 * value as a parameter, so one program shape can be made to pass or fail. assertClosed finds the
 * static mock handle among the recorded values to show that the run closed it. The last two tests
 * call execute with the final flag set, then turn the Mocker's recorded mock calls back into
 * matchers with ParameterBuilder.
 */
package com.zalviren.tir.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.methodutil.ParameterBuilder;
import com.zalviren.tir.Calc;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.execute.Executor.RecordMode;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.MockStaticStatement;
import com.zalviren.tir.mocking.Mocker;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.types.TypeUtils2;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.exceptions.base.MockitoException;

/** A built test runs in-process against a Mocker and gives an ExecutionResult. */
class ExecutorTest {
    /**
     * Class term for Calc, the owner used for every construction and call made by descriptor.
     */
    private static final ClassTypeTerm CALC = TypeTerm.forClassTerm(Calc.class, false);

    private static TirBuilder builder() {
        return TirBuilder.create(MetaInfo.create(new TypeResolver2(ExecutorTest.class.getClassLoader())));
    }

    private static ResolvedExecutable method(Class<?> owner, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        return ResolvedExecutable.forDeclaring(owner.getMethod(name, parameters));
    }

    /**
     * Same call shape as ExecutorRulesTest.run, with a Mocker made for Calc.
     */
    private static ExecutionResult run(Tir tir, boolean recordFailedAssertions) {
        return Executor.execute(tir, -1, Mocker.forClass(Calc.class), RecordMode.FOR_ACT,
                recordFailedAssertions, false, false);
    }

    /** new Calc().add(1, 2) with assertEquals(expected, act). */
    private static Tir calculatorTest(int expected) {
        TirBuilder b = builder();
        Invocation calc = b.constructByDescriptor(CALC, "()V");
        Invocation act = b.invokeInstanceByDescriptor(CALC, "add", "(II)I", calc, b.createInt(1), b.createInt(2));
        // new Calc().add(1, 2) returns 3, so the test passes when expected is 3 and fails the
        // assertion otherwise.
        b.assertEqualsWithoutDelta(b.createInt(expected), act, "sum");
        return b.buildFromActSteps(List.of(act));
    }

    @Test
    void calculatorTestSucceedsWithTheActsReturnValue() {
        ExecutionResult result = run(calculatorTest(3), false);

        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(3, result.returnValue);
        assertTrue(result.actCalled);
        assertNull(result.failingStep);
    }

    @Test
    void wrongExpectedValueFailsAtTheAssertion() {
        Tir tir = calculatorTest(4);
        // The AssertEquals step is found among the top-level steps, so its identity can be
        // compared with failingStep.
        Step assertion = tir.getStepList().getChildren().stream()
                .filter(AssertEquals.class::isInstance).findFirst().orElseThrow();

        ExecutionResult result = run(tir, false);
        assertFalse(result.isSucceeded());
        assertSame(assertion, result.failingStep);
        // The act had already returned before the assertion failed, so its value is still
        // recorded.
        assertEquals(3, result.returnValue);

        // when failed assertions are recorded, the run goes on and collects the assertion instead
        ExecutionResult recorded = run(calculatorTest(4), true);
        assertEquals(1, recorded.failedAssertions.size());
        assertInstanceOf(AssertEquals.class, recorded.failedAssertions.iterator().next());
        assertNull(recorded.failingStep);
    }

    @Test
    void thrownExceptionsAreRecorded() throws Exception {
        // the act throws: recorded as the act's outcome
        TirBuilder b = builder();
        Invocation calc = b.constructByDescriptor(CALC, "()V");
        // Dividing 1 by 0 throws ArithmeticException inside the act.
        Invocation act = b.invokeInstanceByDescriptor(CALC, "divide", "(II)I", calc, b.createInt(1), b.createInt(0));
        ExecutionResult result = run(b.buildFromActSteps(List.of(act)), false);

        assertInstanceOf(ArithmeticException.class, result.thrown);
        assertTrue(result.throwsMut());
        assertNull(result.returnValue);
        // The exception came from the act, not from arrange, so no arrange throwable is set.
        assertFalse(result.hasArrangeThrowable());

        // a set-up call throws: recorded as the arrange failure, and the act never runs
        b = builder();
        calc = b.constructByDescriptor(CALC, "()V");
        // The throwing divide is a set-up step whose result feeds the act's first argument, so it
        // runs before the act and fails arrange.
        Invocation setup = b.invokeInstanceByDescriptor(CALC, "divide", "(II)I", calc, b.createInt(1), b.createInt(0));
        act = b.invokeInstanceByDescriptor(CALC, "add", "(II)I", calc, setup, b.createInt(2));
        result = run(b.buildFromActSteps(List.of(act)), false);

        assertInstanceOf(ArithmeticException.class, result.arrangeThrowable);
        assertSame(setup, result.failingStep);
        assertFalse(result.actCalled);
        assertFalse(result.isSucceeded());
    }

    @Test
    void stubbedAnswerOfAMockedCollaboratorReachesTheClassUnderTest() throws Exception {
        ResolvedExecutable offset = method(Calc.Offset.class, "offset", int.class);
        TirBuilder b = builder();
        MockInstanceStatement mock = b.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        // offset answers 5 for any int, so shifted(10) is expected to give 15.
        b.mockInstanceMethodAnswer(offset, mock, List.of(new AnyInstanceMatcher(TypeUtils2.intType, false)),
                new ReturnAnswer(b.createInt(5)));
        Invocation calc = b.constructByDescriptor(CALC, "(Lcom/zalviren/tir/Calc$Offset;)V", mock);
        Invocation act = b.invokeInstanceByDescriptor(CALC, "shifted", "(I)I", calc, b.createInt(10));
        b.assertEqualsWithoutDelta(b.createInt(15), act, "shifted");
        // the call made to stub offset is not counted, the act's call is
        b.verify(offset, mock, List.of(new AnyInstanceMatcher(TypeUtils2.intType, false)), 1);

        ExecutionResult result = run(b.buildFromActSteps(List.of(act)), false);
        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(15, result.returnValue);
    }

    /** Calc.twice(3) with twice(eq 3) stubbed to answer 7, verified as called once with the given argument. */
    private static Tir staticMockTest(int verified) throws NoSuchMethodException {
        ResolvedExecutable twice = method(Calc.class, "twice", int.class);
        TirBuilder b = builder();
        // The static mock of Calc stays open while the steps run, so calls to twice go to the
        // stub.
        MockStaticStatement mock = b.mockStatic(CALC);
        // ImmediateMatcher(3) matches only the argument 3, so the act's call twice(3) gets the
        // stubbed 7.
        b.mockStaticMethodAnswer(twice, mock, List.of(new ImmediateMatcher(b.createInt(3))),
                new ReturnAnswer(b.createInt(7)));
        Invocation act = b.invokeStatic(twice, List.of(b.createInt(3)));
        // Passing 3 here matches the act's call, and the run succeeds. Passing 4 matches no call,
        // and the run fails verification.
        b.verify(twice, mock, List.of(new ImmediateMatcher(b.createInt(verified))), 1);
        return b.buildFromActSteps(List.of(act));
    }

    @Test
    void verificationCountsOnlyTheCallsWhoseArgumentsMatch() throws Exception {
        // the act calls offset(10) once, so offset(11) was never called
        ResolvedExecutable offset = method(Calc.Offset.class, "offset", int.class);
        TirBuilder b = builder();
        MockInstanceStatement mock = b.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        Invocation calc = b.constructByDescriptor(CALC, "(Lcom/zalviren/tir/Calc$Offset;)V", mock);
        Invocation act = b.invokeInstanceByDescriptor(CALC, "shifted", "(I)I", calc, b.createInt(10));
        // offset(10) was called once by the act, so this check passes.
        b.verify(offset, mock, List.of(new ImmediateMatcher(b.createInt(10))), 1);
        // No call had argument 11, so this check fails the run.
        b.verify(offset, mock, List.of(new ImmediateMatcher(b.createInt(11))), 1);
        assertFalse(run(b.buildFromActSteps(List.of(act)), false).isSucceeded());

        // a static mock: twice(3) was called, twice(4) was not
        assertFalse(run(staticMockTest(4), false).isSucceeded());
    }

    /** The static mock's handle, which the run must have closed (a second close is refused). */
    private static void assertClosed(ExecutionResult result) {
        // The run records the static mock handle as one of its step values, so it is found by type
        // among them.
        IMockedStatic<?> handle = result.valuesByLocation.values().stream()
                .filter(IMockedStatic.class::isInstance).map(IMockedStatic.class::cast).findFirst().orElseThrow();
        assertThrows(MockitoException.class, handle::close);
    }

    @Test
    void staticMockIsMadeOnTheStepsThreadAndClosedAfter() throws Exception {
        // untimed: the steps run on this thread
        ExecutionResult result = run(staticMockTest(3), false);
        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(7, result.returnValue);
        assertClosed(result);
        // With the mock closed, the real twice runs and returns 6.
        assertEquals(6, Calc.twice(3));
        // closed: the class can be mocked again on this thread
        assertEquals(7, run(staticMockTest(3), false).returnValue);

        // timed: the steps run on a worker thread, which makes and closes the mock
        result = Executor.execute(staticMockTest(3), -1, Mocker.forClass(Calc.class), RecordMode.FOR_ACT,
                false, false, false, 10_000);
        // No exception from the executor itself, such as a timeout.
        assertNull(result.executorException);
        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(7, result.returnValue);
        assertClosed(result);
    }

    @Test
    void recordedCallsOnAMockGiveTheMatchersOfItsMethod() throws Exception {
        ResolvedExecutable offset = method(Calc.Offset.class, "offset", int.class);
        TirBuilder b = builder();
        MockInstanceStatement mock = b.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        Invocation calc = b.constructByDescriptor(CALC, "(Lcom/zalviren/tir/Calc$Offset;)V", mock);
        Invocation act = b.invokeInstanceByDescriptor(CALC, "shifted", "(I)I", calc, b.createInt(10));
        Mocker mocker = Mocker.forClass(Calc.class);
        ExecutionResult result = Executor.execute(b.buildFromActSteps(List.of(act)), -1, mocker,
                RecordMode.FOR_ACT, false, false, true);
        assertEquals(10, result.returnValue); // the unstubbed mock answers 0

        // The recorded offset(10) call is turned back into matchers, filtered to the mock instance
        // that the run recorded for the mock step.
        List<AbstractMatcher> matchers = ParameterBuilder.createParametersFromMocks(offset,
                mocker.getInvocationRecorder().getMockMethodInvocations(), result.valuesByLocation.get(mock));
        // The first parameter is matched by value, using the recorded argument 10.
        assertEquals(10, assertInstanceOf(ImmediateMatcher.class, matchers.get(0)).invocationMatcher.getRawValue());
    }

    @Test
    void recordedVarargsCallsGiveOneMatcherPerParameter() throws Exception {
        TirBuilder b = builder();
        MockInstanceStatement mock = b.mockInstance(TypeTerm.forClass(Calc.Labeler.class));
        // The act labelTwice receives the unstubbed Labeler mock, and its calls to the mock are
        // recorded.
        Invocation act = b.invokeStaticByName(Calc.class, "labelTwice",
                "(Lcom/zalviren/tir/Calc$Labeler;)Ljava/lang/String;", mock);
        Mocker mocker = Mocker.forClass(Calc.class);
        ExecutionResult result = Executor.execute(b.buildFromActSteps(List.of(act)), -1, mocker,
                RecordMode.FOR_ACT, false, false, true);

        // label takes an Integer and a String varargs, so the matchers are built per declared
        // parameter rather than per passed argument.
        List<AbstractMatcher> matchers = ParameterBuilder.createParametersFromMocks(
                method(Calc.Labeler.class, "label", Integer.class, String[].class),
                mocker.getInvocationRecorder().getMockMethodInvocations(), result.valuesByLocation.get(mock));
        // The test expects the fixed first argument, 42, to be matched by value, and the varargs
        // parameter to be matched by AnyInstanceMatcher.
        assertEquals(42, assertInstanceOf(ImmediateMatcher.class, matchers.get(0)).invocationMatcher.getRawValue());
        assertInstanceOf(AnyInstanceMatcher.class, matchers.get(1));
    }
}
