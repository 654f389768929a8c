/*
 * Tests finer rules of Executor by building small Tir programs against RulesSample and checking
 * the ExecutionResult. Each test uses a TirBuilder to add steps and mark one invocation as the
 * act, then calls run. The test reads failingStep, failedAssertions, thrown, returnValue and
 * valuesByLocation. Several tests save steps into one-element arrays from inside lambdas, so they
 * can later check that the result points at that exact step object. Static state on RulesSample,
 * such as total, stays set after a run, and the last test expects a mocked construction to stop
 * working once the run ends.
 */
package com.zalviren.tir.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.assertion.AssertInvoke;
import com.zalviren.tir.assertion.AssertThrows;
import com.zalviren.tir.execute.Executor.RecordMode;
import com.zalviren.tir.expr.CastExpr;
import com.zalviren.tir.field.FieldGet;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mocking.Mocker;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.util.MethodSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Rules of execution beyond ExecutorTest: each check kind, casts, fields, spies, void stubs, mocked constructions. */
class ExecutorRulesTest {
    /**
     * Class term for RulesSample, used as the owner for its construction and for every instance
     * call made by descriptor.
     */
    private static final ClassTypeTerm SAMPLE = TypeTerm.forClassTerm(RulesSample.class, false);

    private static TirBuilder builder() {
        return TirBuilder.create(MetaInfo.create(new TypeResolver2(ExecutorRulesTest.class.getClassLoader())));
    }

    private static ResolvedExecutable method(Class<?> owner, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        // getMethod finds only public methods, including inherited ones, and throws
        // NoSuchMethodException if none matches the name and parameter classes.
        return ResolvedExecutable.forDeclaring(owner.getMethod(name, parameters));
    }

    private static ExecutionResult run(Tir tir, boolean recordFailedAssertions) {
        // The flag passed in decides whether a failed assertion ends the run at that step or is
        // collected into failedAssertions while the run goes on. The tests below check both
        // behaviours.
        return Executor.execute(tir, -1, Mocker.forClass(RulesSample.class), RecordMode.FOR_ACT,
                recordFailedAssertions, false, false);
    }

    /** Builds new RulesSample() followed by the steps the function adds; the function returns the act. */
    private static Tir sampleTest(Function<TirBuilder, Function<Invocation, Invocation>> steps) {
        TirBuilder b = builder();
        // The no-argument constructor step comes first, so every step the function adds can use
        // the sample instance.
        Invocation sample = b.constructByDescriptor(SAMPLE, "()V");
        // The function's returned invocation becomes the single act, and the Tir is built from it.
        return b.buildFromActSteps(List.of(steps.apply(b).apply(sample)));
    }

    @Test
    void eachComparingAssertionFailsOnlyWhenItsCheckFails() {
        // Holds the four assertions expected to fail, so the result can be compared with them as a
        // set.
        Step[] failing = new Step[4];
        Tir tir = sampleTest(b -> sample -> {
            Invocation act = b.invokeInstanceByDescriptor(SAMPLE, "self", "()Lcom/zalviren/tir/execute/RulesSample;", sample);
            b.assertSame(sample, act, "same", false);
            // The last argument inverts the check, as the pairs below show: with true, a passing
            // comparison counts as a failure. Here the act returns the same instance, so the
            // inverted assertSame fails.
            failing[0] = b.assertSame(sample, act, "not same", true);

            Invocation pair = b.invokeInstanceByDescriptor(SAMPLE, "pair", "(II)[I", sample, b.createInt(1), b.createInt(2));
            b.assertArrayEquals(b.arrayLiteralOf(TypeUtils2.intType, b.createInt(1), b.createInt(2)), pair, "equal", false);
            // Comparison is by position, so {2, 1} against the returned {1, 2} fails even without
            // inversion.
            failing[1] = b.assertArrayEquals(b.arrayLiteralOf(TypeUtils2.intType, b.createInt(2), b.createInt(1)), pair,
                    "swapped", false);

            Invocation text = b.invokeInstanceByDescriptor(SAMPLE, "text", "(Ljava/lang/String;)Ljava/lang/Object;", sample,
                    b.stringLiteral("a"));
            b.assertInstanceOf(TypeUtils2.stringType, text, "is a String", false);
            failing[2] = b.assertInstanceOf(TypeUtils2.stringType, text, "is no String", true);

            Invocation count = b.invokeInstanceByDescriptor(SAMPLE, "count", "()I", sample);
            // count is never set, so it reads 0. The inverted check against 7 therefore passes,
            // and the inverted check against 0 on the next line fails.
            b.assertEquals(b.createInt(7), count, "not 7", true);
            failing[3] = b.assertEquals(b.createInt(0), count, "not 0", true);

            b.assertDoesNotThrow(act);
            return act;
        });

        // With recording on, all four failures are collected and no single step is reported as
        // failing.
        ExecutionResult result = run(tir, true);
        assertEquals(Set.of(failing), result.failedAssertions);
        assertNull(result.failingStep);
    }

    @Test
    void throwingAndInvokingAssertionsFailTheRun() throws Exception {
        // the act throws IllegalArgumentException: assertThrows of that class passes ...
        Step[] steps = new Step[1];
        // Each call builds a fresh Tir whose act is check(-1), which throws
        // IllegalArgumentException. The assertion built by the given function is kept in steps[0]
        // and replaced on every call, so it always names the most recent assertion.
        Function<Function<TirBuilder, Function<Invocation, Step>>, Tir> throwingAct = assertion -> sampleTest(b -> sample -> {
            Invocation act = b.invokeInstanceByDescriptor(SAMPLE, "check", "(I)Z", sample, b.createInt(-1));
            steps[0] = assertion.apply(b).apply(act);
            return act;
        });
        // The act's exception is recorded in thrown, and the run still counts as succeeded because
        // assertThrowsOf names its exact class.
        ExecutionResult result = run(throwingAct.apply(b -> act -> b.assertThrowsOf(IllegalArgumentException.class, act)), false);
        assertTrue(result.isSucceeded(), result::toString);
        assertInstanceOf(IllegalArgumentException.class, result.thrown);

        // ... of a superclass fails (the class must match exactly)
        result = run(throwingAct.apply(b -> act -> b.assertThrowsOf(RuntimeException.class, act)), false);
        // steps[0] now holds the assertion from this second build, which is the one the result
        // blames.
        assertInstanceOf(AssertThrows.class, steps[0]);
        assertSame(steps[0], result.failingStep);

        // assertDoesNotThrow fails after a throwing act (it passes after a returning one, above)
        result = run(throwingAct.apply(b -> act -> b.assertDoesNotThrow(act)), true);
        assertInstanceOf(AssertDoesNotThrow.class, steps[0]);
        assertEquals(Set.of(steps[0]), result.failedAssertions);

        // assertInvoke keeps the value of a returning call and fails the run at a throwing call
        ResolvedExecutable check = method(RulesSample.class, "check", int.class);
        AssertInvoke[] invokes = new AssertInvoke[2];
        // Both assertInvoke steps run before the act. check(1) returns true, and check(-1) throws,
        // which stops the run there.
        result = run(sampleTest(b -> sample -> {
            invokes[0] = b.assertInvoke(check, sample, List.of(b.createInt(1)));
            invokes[1] = b.assertInvoke(check, sample, List.of(b.createInt(-1)));
            return b.invokeInstanceByDescriptor(SAMPLE, "count", "()I", sample);
        }), false);
        assertEquals(true, result.valuesByLocation.get(invokes[0]));
        assertSame(invokes[1], result.failingStep);
        // The act, count(), is never reached because the run stopped at the throwing assertInvoke.
        assertFalse(result.actCalled);
    }

    @Test
    void castWidensAConstantToTheParameterType() {
        // Three conversions are checked: int 5 to long 5, char 'A' to int 65, and int 3 to double
        // 3.0.
        CastExpr[] casts = new CastExpr[3];
        ExecutionResult result = run(sampleTest(b -> sample -> {
            casts[0] = b.cast(TypeUtils2.longType, b.createInt(5));
            casts[1] = b.cast(TypeUtils2.intType, b.createChar('A'));
            casts[2] = b.cast(TypeUtils2.doubleType, b.createInt(3));
            // widened takes a long, so it receives the widened constant 5L and returns it
            // unchanged.
            Invocation act = b.invokeInstanceByDescriptor(SAMPLE, "widened", "(J)J", sample, casts[0]);
            b.assertEqualsWithoutDelta(b.createLong(5), casts[0], "long constant");
            return act;
        }), false);

        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(5L, result.returnValue);
        // The recorded value of each cast is the converted value, so 'A' is stored as the int 65.
        assertEquals(65, result.valuesByLocation.get(casts[1]));
        assertEquals(3.0, result.valuesByLocation.get(casts[2]));
    }

    @Test
    void aSetupCallThatInsertsIntoAListInsertsAtItsIndex() {
        ClassTypeTerm list = TypeTerm.forClassTerm(List.class, false);
        TirBuilder b = builder();
        Invocation items = b.constructByDescriptor(TypeTerm.forClassTerm(ArrayList.class, false), "()V");
        b.invokeInstanceByDescriptor(list, "add", "(Ljava/lang/Object;)Z", items, b.stringLiteral("a"));
        // The two-argument add(int, Object) inserts at index 0, which makes the list ["x", "a"].
        // If it appended instead, get(0) would return "a".
        b.invokeInstanceByDescriptor(list, "add", "(ILjava/lang/Object;)V", items, b.createInt(0), b.stringLiteral("x"));
        Invocation act = b.invokeInstanceByDescriptor(list, "get", "(I)Ljava/lang/Object;", items, b.createInt(0));
        // The act get(0) must return "x".
        assertEquals("x", run(b.buildFromActSteps(List.of(act)), false).returnValue);
    }

    @Test
    void aMethodReferenceThrowsWhatTheReferencedMethodThrows() throws Exception {
        TirBuilder b = builder();
        // A reference to the static Integer.parseInt with no receiver, typed as a Function.
        Step parse = b.methodReference(null, MethodSignature.of(Integer.class.getMethod("parseInt", String.class)),
                TypeTerm.forClassTerm(Integer.class, false), TypeTerm.forClassTerm(Function.class, false));
        // parsedOr applies the reference to "x". parseInt throws NumberFormatException, and
        // parsedOr catches it and returns -1, so the act returns normally.
        Invocation act = b.invokeStaticByName(RulesSample.class, "parsedOr",
                "(Ljava/util/function/Function;Ljava/lang/String;)I", parse, b.stringLiteral("x"));
        ExecutionResult result = run(b.buildFromActSteps(List.of(act)), false);
        // No exception escapes the act, because parsedOr catches the NumberFormatException itself.
        assertNull(result.thrown);
        assertEquals(-1, result.returnValue);
    }

    @Test
    void fieldsAreWrittenAndReadThroughTheDeclaringClass() {
        // instance and static fields named through a subclass that inherits them
        ClassTypeTerm child = TypeTerm.forClassTerm(RulesSample.Child.class, false);
        // Array slot, so the lambda in the second part can store its own read here too.
        FieldGet[] get = new FieldGet[1];
        TirBuilder b = builder();
        Invocation sample = b.constructByDescriptor(child, "()V");
        // count and total are declared on RulesSample but named through Child, and the run must
        // still write and read them.
        b.fieldPutByName(child, "count", sample, b.createInt(7));
        get[0] = b.fieldGet(child, sample, "count");
        b.staticFieldPut(child, "total", b.createInt(9));
        StaticFieldGet total = b.staticFieldGet(child, "total", false);
        Invocation act = b.invokeInstanceByDescriptor(SAMPLE, "count", "()I", sample);
        ExecutionResult result = run(b.buildFromActSteps(List.of(act)), false);
        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(7, result.returnValue);
        assertEquals(7, result.valuesByLocation.get(get[0]));
        assertEquals(9, result.valuesByLocation.get(total));
        // The static write stays in effect after the run, so the real field now holds 9.
        assertEquals(9, RulesSample.total);

        // reading a field of null is an arrange failure at that read
        result = run(sampleTest(bb -> s -> {
            // Reading count from a null RulesSample throws NullPointerException during arrange.
            // That read becomes the failing step, and the act is skipped.
            get[0] = bb.fieldGet(SAMPLE, bb.nullOf(RulesSample.class), "count");
            return bb.invokeInstanceByDescriptor(SAMPLE, "count", "()I", s);
        }), false);
        assertInstanceOf(NullPointerException.class, result.arrangeThrowable);
        assertSame(get[0], result.failingStep);
        assertFalse(result.actCalled);
    }

    @Test
    void aSpyFailsTheRunAtTheSpy() {
        SpyInstanceStatement[] spy = new SpyInstanceStatement[1];
        ExecutionResult result = run(sampleTest(b -> sample -> {
            // The test expects a spy step to stop the run at the spy itself, before the act.
            spy[0] = b.spy(sample);
            return b.invokeInstanceByDescriptor(SAMPLE, "count", "()I", sample);
        }), false);
        assertFalse(result.isSucceeded());
        assertSame(spy[0], result.failingStep);
        assertFalse(result.actCalled);
    }

    /** new RulesSample(sink).push(3) with the mocked sink's accept(anyInt) stubbed with the answer, verified once. */
    private static Tir voidStubTest(Function<TirBuilder, AbstractAnswer> answer, Step[] exception) throws Exception {
        // accept(int) of the Sink interface, used both for stubbing and for verifying.
        ResolvedExecutable accept = method(RulesSample.Sink.class, "accept", int.class);
        TirBuilder b = builder();
        MockInstanceStatement sink = b.mockInstance(TypeTerm.forClass(RulesSample.Sink.class));
        // The any-int matcher makes the answer apply to every argument passed to accept.
        b.mockInstanceMethodAnswer(accept, sink, List.of(new AnyInstanceMatcher(TypeUtils2.intType, false)), answer.apply(b));
        Invocation sample = b.constructByDescriptor(SAMPLE, "(Lcom/zalviren/tir/execute/RulesSample$Sink;)V", sink);
        Invocation act = b.invokeInstanceByDescriptor(SAMPLE, "push", "(I)I", sample, b.createInt(3));
        // Checks that the act's push(3) called accept exactly once.
        b.verify(accept, sink, List.of(new AnyInstanceMatcher(TypeUtils2.intType, false)), 1);
        return b.buildFromActSteps(List.of(act));
    }

    @Test
    void voidMethodsAreStubbedToThrowOrToDoNothing() throws Exception {
        Step[] exception = new Step[1];
        // The stub throws the IllegalStateException built by the construction step, which is kept
        // in exception[0]. push(3) passes that exception on from sink.accept.
        ExecutionResult result = run(voidStubTest(b -> new ThrowAnswer(exception[0] =
                b.constructByDescriptor(TypeTerm.forClassTerm(IllegalStateException.class, false), "()V")), exception), false);
        // A throwing act is still a succeeded run, and thrown is the very object recorded for the
        // construction step.
        assertTrue(result.isSucceeded(), result::toString);
        assertSame(result.valuesByLocation.get(exception[0]), result.thrown);

        result = run(voidStubTest(b -> new DoNothingAnswer(), exception), false);
        assertTrue(result.isSucceeded(), result::toString);
        // With DoNothingAnswer, accept returns normally, so push returns its argument, 3.
        assertEquals(3, result.returnValue);
    }

    @Test
    void aMockedConstructionStubsTheInstancesMadeDuringTheRun() throws Exception {
        ResolvedExecutable value = method(RulesSample.Part.class, "value");
        ExecutionResult result = run(sampleTest(b -> sample -> {
            // Part is created inside partValue, so a mocked construction is the only way to stub
            // it. Every Part made during the run answers value() with 42.
            MockConstructionStatement parts = b.mockConstruction(TypeTerm.forClass(RulesSample.Part.class));
            b.mockInstanceMethodAnswer(value, parts, List.of(), new ReturnAnswer(b.createInt(42)));
            return b.invokeInstanceByDescriptor(SAMPLE, "partValue", "()I", sample);
        }), false);
        assertTrue(result.isSucceeded(), result::toString);
        assertEquals(42, result.returnValue);
        // closed after the run
        assertEquals(1, new RulesSample().partValue());
    }
}
