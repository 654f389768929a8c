/*
 * Tests that steps built by TirBuilder either pass validate or are refused with a specific
 * TirException message, and how Step.compare orders assertions that carry no message. Each test
 * builds steps on the shared builder, then calls validate directly or through refusal and checks
 * the message text. The mock test starts from a stubbed call that passes and changes one input at
 * a time, so each refusal shows which single rule fails.
 */
package com.zalviren.tir.matchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.Calc;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.TirException;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThenAnswer;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules that Step.validate and MethodStep.validate check on steps made by the builder, and their order. */
class StepValidationTest {
    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so every test gets
     * its own builder and resolver.
     */
    private final TirBuilder builder =
        TirBuilder.create(MetaInfo.create(new TypeResolver2(getClass().getClassLoader())));

    /**
     * getMethod sees only public methods, inherited ones included, and throws
     * NoSuchMethodException when no method matches the name and parameter types.
     */
    static ResolvedExecutable method(Class<?> owner, String name, Class<?>... parameters) throws NoSuchMethodException {
        return ResolvedExecutable.forDeclaring(owner.getMethod(name, parameters));
    }

    /**
     * Fails the test unless validate throws a TirException or a subclass of it, and hands back its
     * message for exact or prefix checks.
     */
    static String refusal(Step step) {
        return assertThrows(TirException.class, step::validate).getMessage();
    }

    @Test
    void aNullOperandIsRefusedExceptAnAssertInvokesStaticReceiver() throws Exception {
        Step calc = builder.construct(ResolvedExecutable.forDeclaring(Calc.class.getConstructor()), List.of());
        ResolvedExecutable add = method(Calc.class, "add", int.class, int.class);
        // The second argument of add is null, so validate must refuse the call, and the expected
        // text embeds the call's own describe output.
        Step call = builder.invokeInstanceWith(add, calc, builder.createInt(1), null);
        assertEquals("Operand step must not be null in " + call.describe(), refusal(call));

        ResolvedExecutable twice = method(Calc.class, "twice", int.class);
        // A null receiver with a non-null argument list validates without throwing.
        builder.assertInvoke(twice, null, List.of(builder.createInt(2))).validate();
        // Arrays.asList is used because List.of throws NullPointerException on a null element
        // before the builder is reached.
        Step nullArgument = builder.assertInvoke(twice, null, Arrays.asList((Step) null));
        assertEquals("Operand step must not be null in " + nullArgument.describe(), refusal(nullArgument));
    }

    @Test
    void assertionsWithoutAMessageStillOrder() {
        Step one = builder.createInt(1);
        TypeTerm integer = TypeTerm.forClass(Integer.class);
        // Two checks built from the same inputs with no message must compare equal, so a null
        // message must not break compare.
        Step unnamedCheck = builder.assertInstanceOf(integer, one, null, false);
        assertEquals(0, Step.compare(unnamedCheck, builder.assertInstanceOf(integer, one, null, false)));
        // An unnamed check must sort before one whose message is "named".
        assertTrue(Step.compare(unnamedCheck, builder.assertInstanceOf(integer, one, "named", false)) < 0);
        Step unnamedEquals = builder.assertEqualsWithoutDelta(one, one, null);
        assertEquals(0, Step.compare(unnamedEquals, builder.assertEqualsWithoutDelta(one, one, null)));
    }

    @Test
    void aStubbedCallMustFitTheMethodsParametersAndReturnType() throws Exception {
        // offset takes one int and, going by the do-nothing refusal below, does not return void;
        // one int matcher with one return answer is the baseline that validates.
        Step offsetMock = builder.mockInstance(TypeUtils2.typeTermOf(Calc.Offset.class));
        ResolvedExecutable offset = method(Calc.Offset.class, "offset", int.class);
        List<AbstractMatcher> anyInt = List.of(new AnyInstanceMatcher(TypeUtils2.intType, false));
        List<AbstractAnswer> returnsThree = List.of(new ReturnAnswer(builder.createInt(3)));
        builder.mockInstanceMethod(offset, offsetMock, anyInt, returnsThree).validate();

        // Zero matchers for a method with one parameter.
        assertTrue(refusal(builder.mockInstanceMethod(offset, offsetMock, List.of(), returnsThree))
            .startsWith("Mocked call: the number of provided argument matchers does not match"));
        // A string-literal matcher where an int parameter is expected.
        List<AbstractMatcher> aString = List.of(new ImmediateMatcher(builder.stringLiteral("3")));
        assertTrue(refusal(builder.mockInstanceMethod(offset, offsetMock, aString, returnsThree))
            .startsWith("Mocked call: the provided argument matchers do not have the expected type"));
        // An empty answer list.
        assertTrue(refusal(builder.mockInstanceMethod(offset, offsetMock, anyInt, List.of()))
            .startsWith("Mocked call: no mock actions defined"));
        assertTrue(refusal(builder.mockInstanceMethod(offset, offsetMock, anyInt, List.of(new DoNothingAnswer())))
            .startsWith("Mocked method: a do-nothing mock action requested for a non-void method"));

        Step runnableMock = builder.mockInstance(TypeUtils2.typeTermOf(Runnable.class));
        ResolvedExecutable run = method(Runnable.class, "run");
        // Runnable.run is void and takes no parameters, so no matchers and a do-nothing answer
        // validate.
        builder.mockInstanceMethod(run, runnableMock, List.of(), List.of(new DoNothingAnswer())).validate();
        assertTrue(refusal(builder.mockInstanceMethod(run, runnableMock, List.of(), returnsThree))
            .startsWith("Mocked method: a return-value mock action requested for a void method"));
        // A then-answer is refused for a void method, just like a return answer.
        List<AbstractAnswer> then = List.of(new ThenAnswer(null, builder.createInt(1)));
        assertTrue(refusal(builder.mockInstanceMethod(run, runnableMock, List.of(), then))
            .startsWith("Mocked method: an then-answer mock action requested for a void method"));
    }
}
