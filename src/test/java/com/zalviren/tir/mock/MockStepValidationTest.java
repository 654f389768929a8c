/*
 * Builds mock-method steps and checks which ones validate accepts; each refusal is a TirException
 * whose message prefix names the broken rule. An instance stub needs a mock receiver, an instance
 * method that receiver can take, and a spy when the answer calls the real method. A static stub
 * needs a mockStatic step and a static method. In these cases building each step succeeds and only
 * validate refuses.
 */
package com.zalviren.tir.mock;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.Calc;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.TirException;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules the mock-method steps check of their target and method. */
class MockStepValidationTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test starts with
     * its own builder and steps.
     */
    private final TirBuilder builder =
        TirBuilder.create(MetaInfo.create(new TypeResolver2(getClass().getClassLoader())));
    private final AbstractMatcher anyInt = new AnyInstanceMatcher(TypeUtils2.intType, false);

    private static ResolvedExecutable method(String name, Class<?>... parameters) throws NoSuchMethodException {
        return ResolvedExecutable.forDeclaring(Calc.class.getMethod(name, parameters));
    }

    /**
     * Runs validate and returns the refusal text; if validate does not throw, assertThrows fails
     * the test instead.
     */
    private static String refusal(Step step) {
        return assertThrows(TirException.class, step::validate).getMessage();
    }

    @Test
    void aStubbedInstanceMethodNeedsAMockOfItsReceiver() throws Exception {
        ResolvedExecutable add = method("add", int.class, int.class);
        List<AbstractMatcher> anyTwo = List.of(anyInt, anyInt);
        List<AbstractAnswer> returnsOne = List.of(new ReturnAnswer(builder.createInt(1)));
        // A real Calc from its no-argument constructor, used below as the wrong kind of receiver
        // and then wrapped in a spy.
        Step calc = builder.construct(ResolvedExecutable.forDeclaring(Calc.class.getConstructor()), List.of());
        Step calcMock = builder.mockInstance(TypeUtils2.typeTermOf(Calc.class));
        builder.mockInstanceMethod(add, calcMock, anyTwo, returnsOne).validate();

        assertTrue(refusal(builder.mockInstanceMethod(add, calc, anyTwo, returnsOne))
            .startsWith("Mocked instance method: the instance is not of expected type"));
        // twice is static (the second test stubs it through mockStaticMethod), so it cannot be
        // stubbed on an instance mock.
        assertTrue(refusal(builder.mockInstanceMethod(method("twice", int.class), calcMock, List.of(anyInt), returnsOne))
            .startsWith("Mocked instance method: the method to be mocked is not an instance method"));
        // offset belongs to Calc.Offset, not to Calc, so a Calc mock cannot receive it even though
        // it is an instance method.
        ResolvedExecutable offset = ResolvedExecutable.forDeclaring(Calc.Offset.class.getMethod("offset", int.class));
        assertTrue(refusal(builder.mockInstanceMethod(offset, calcMock, List.of(anyInt), returnsOne))
            .startsWith("Mocked instance method: the method cannot be called on the provided instance"));

        List<AbstractAnswer> callsReal = List.of(new CallRealMethodAnswer());
        assertTrue(refusal(builder.mockInstanceMethod(add, calcMock, anyTwo, callsReal))
            .startsWith("Mocked instance method: call-real-method action used on a non-spy instance"));
        // The same answers pass once the receiver is a spy of the real Calc.
        builder.mockInstanceMethod(add, builder.spy(calc), anyTwo, callsReal).validate();
    }

    @Test
    void aStubbedStaticMethodNeedsAStaticMockAndAStaticMethod() throws Exception {
        ResolvedExecutable twice = method("twice", int.class);
        List<AbstractAnswer> returnsOne = List.of(new ReturnAnswer(builder.createInt(1)));
        Step calcStatic = builder.mockStatic(TypeUtils2.typeTermOf(Calc.class));
        builder.mockStaticMethod(twice, calcStatic, List.of(anyInt), returnsOne).validate();

        Step calcMock = builder.mockInstance(TypeUtils2.typeTermOf(Calc.class));
        // An instance mock of the same class is not a static mock target.
        assertTrue(refusal(builder.mockStaticMethod(twice, calcMock, List.of(anyInt), returnsOne))
            .startsWith("Mocked static method: this_ step is not a mocked class"));
        assertTrue(refusal(builder.mockStaticMethod(method("add", int.class, int.class), calcStatic, List.of(anyInt, anyInt), returnsOne))
            .startsWith("Mocked static method: the method to be mocked is not a static method"));
    }
}
