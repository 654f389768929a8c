/*
 * Tests for what can be learned from a built Tir beyond its sections: which steps an assertion
 * reaches, which steps use a value, and the call, parameter and type each value feeds. They also
 * cover which calls count as the close of an AutoCloseable, and that the reactor and transaction
 * helpers refuse to work without their libraries. Each test records steps on a TirBuilder backed
 * by a TypeResolver2 over Calc's class loader, builds a Tir from its act steps, and then queries
 * the helpers with steps and that Tir.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.adt.Triple;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.mocking.TransactionHandler;
import com.zalviren.tir.reactor.ReactorTestFactory;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.utils.CloseCalls;
import com.zalviren.tir.utils.ReferenceCollector;
import com.zalviren.util.MethodSignature;
import java.io.StringReader;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import org.junit.jupiter.api.Test;

/** Structure analysis beyond sections and dependents (TirBuildTest). */
class StructureAnalysisTest {
    private final TypeResolver2 resolver = new TypeResolver2(Calc.class.getClassLoader());
    /**
     * Built once per test instance; JUnit makes a new instance for each test method, so no test
     * sees another's state.
     */
    private final ClassTypeTerm calcType = TypeTerm.forClassTerm(Calc.class, false);

    /**
     * Traced: the stub makes offset(5) answer 7, so shifted(5) = 5 + 7 = 12, which is the value
     * the check expects.
     */
    @Test
    void callSiteOfEachStepOfAMockedTest() {
        // offset = mock(Offset); when(offset.offset(anyInt())).thenReturn(7); new Calc(offset).shifted(5) == 12
        TirBuilder builder = TirBuilder.create(MetaInfo.create(resolver));
        // The mock is recorded before the stub and the constructor call, because both refer to
        // this step as an operand.
        Step offset = builder.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        Step seven = builder.createInt(7);
        // Looks up Offset.offset by name and descriptor, so the stub names the exact interface
        // method.
        ResolvedExecutable offsetMethod = ResolvedExecutable.fromInvocation(resolver.resolveMethod(
                resolver.resolveClass(Calc.Offset.class.getName()), "offset", "(I)I", List.of()));
        // The single matcher accepts any int, and the answer returns the step seven, whatever
        // argument shifted passes on.
        builder.mockInstanceMethodAnswer(offsetMethod, offset,
                List.of(new AnyInstanceMatcher(TypeUtils2.intType, false)), new ReturnAnswer(seven));
        // The descriptor picks the one-argument constructor rather than the no-argument one.
        Invocation calc = builder.constructByDescriptor(calcType, "(Lcom/zalviren/tir/Calc$Offset;)V", offset);
        Step five = builder.createInt(5);
        Invocation act = builder.invokeInstanceByDescriptor(calcType, "shifted", "(I)I", calc, five);
        Step twelve = builder.createInt(12);
        Step check = builder.assertEqualsWithoutDelta(twelve, act, "shifted");
        Tir tir = builder.buildFromActSteps(List.of(act));

        // Reachability follows operands: check uses twelve and act, act uses calc and five, and
        // calc uses offset. Nothing uses seven or the stub as an operand, so neither is in the
        // set.
        assertEquals(Set.of(check, twelve, act, calc, five, offset), check.reachableSteps());
        // Set equality ignores order, so this line also checks that iteration starts with the step
        // reachableSteps was called on.
        assertSame(check, check.reachableSteps().iterator().next());
        // Collects the steps that use five directly or through another step, in recording order:
        // act takes five as an argument, and check takes act.
        assertEquals(List.of(act, check), List.copyOf(ReferenceCollector.collect(five, tir)));

        // five is the argument bound to shifted's parameter value, of type int.
        assertCallSite(SymbolUtils.resolveSource(five, tir), "shifted", "(I)I", "value", TypeUtils2.intType);
        // offset is passed to the constructor; the act call reaches it only through its receiver
        assertCallSite(SymbolUtils.resolveSource(offset, tir), "<init>", "(Lcom/zalviren/tir/Calc$Offset;)V",
                "offset", TypeTerm.forClass(Calc.Offset.class));
        // a value a stub returns: the stubbed method and its return type, no parameter
        assertCallSite(SymbolUtils.resolveSource(seven, tir), "offset", "(I)I", null, TypeUtils2.intType);
    }

    @Test
    void elementOfAnArrayLiteralResolvesToTheCallTheArrayIsPassedTo() {
        // String.format("%s", new Object[] {"x"}): "x" is typed by the array's element type, Object
        TirBuilder builder = TirBuilder.create(MetaInfo.create(resolver));
        Step pattern = builder.stringLiteral("%s");
        Step x = builder.stringLiteral("x");
        // The array's element type is given as Object, although its only element is a String
        // literal.
        Step array = builder.arrayLiteralOf(TypeUtils2.objectType, x);
        Invocation act = builder.invokeStaticByName(String.class, "format",
                "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;", pattern, array);
        Tir tir = builder.buildFromActSteps(List.of(act));

        // The triple holds the called method's signature, the parameter name and the type the
        // value is used at.
        Triple<MethodSignature, String, TypeTerm> element = SymbolUtils.resolveSource(x, tir);
        assertEquals("format", element.first.methodName);
        // The element is typed by the array's element type, not by its own String type.
        assertEquals(TypeUtils2.objectType, element.third);
        // The array itself resolves to the format call, with the type Object[].
        assertEquals(TypeTerm.forClass(Object[].class), SymbolUtils.resolveSource(array, tir).third);
    }

    @Test
    void closeCallIsTheNoArgumentCloseOfAnAutoCloseable() {
        TirBuilder builder = TirBuilder.create(MetaInfo.create(resolver));
        ClassTypeTerm readerType = TypeTerm.forClassTerm(StringReader.class, false);
        // The reader is created from a String literal step and used below as the receiver of both
        // close and read.
        Invocation reader = builder.constructByDescriptor(readerType, "(Ljava/lang/String;)V", builder.stringLiteral("x"));
        Invocation close = builder.invokeInstanceByDescriptor(readerType, "close", "()V", reader);
        Invocation read = builder.invokeInstanceByDescriptor(readerType, "read", "()I", reader);
        // a Handler has close()V but is not AutoCloseable
        ClassTypeTerm handlerType = TypeTerm.forClassTerm(ConsoleHandler.class, false);
        Invocation handlerClose = builder.invokeInstanceByDescriptor(handlerType, "close", "()V",
                builder.constructByDescriptor(handlerType, "()V"));

        // A close()V call on a StringReader is found as its own close call.
        assertEquals(Optional.of(close), CloseCalls.findClose(close));
        // A different method on the same receiver gives no close call.
        assertEquals(Optional.empty(), CloseCalls.findClose(read));
        assertEquals(Optional.empty(), CloseCalls.findClose(handlerClose));
        // The construction step is not a close call, even though a close on that reader was
        // recorded.
        assertEquals(Optional.empty(), CloseCalls.findClose(reader));
    }

    @Test
    void withoutReactorTestAndSpringTheFactoryFailsAndNoTransactionIsMade() {
        // neither reactor-test nor Spring is on the test class path
        BaseException noReactor = assertThrows(BaseException.class, () -> new ReactorTestFactory(resolver));
        assertInstanceOf(ClassNotFoundException.class, noReactor.getCause());
        // The cause's message is passed as the failure text, so a mismatch shows which class was
        // missing.
        assertTrue(noReactor.getCause().getMessage().contains("reactor.test.StepVerifier"), noReactor.getCause().getMessage());

        // Given a TRANSACTIONAL annotation and an ApplicationContext wrapping a plain Object,
        // create gives null instead of throwing.
        assertNull(TransactionHandler.create(new ApplicationContext(new Object()),
                new IsolatedTypes(Calc.class.getClassLoader()), List.of(new Annotation2(AnnotationKind.TRANSACTIONAL))));
    }

    /**
     * parameter is null for a value returned by a stub, as in the seven case above.
     */
    private static void assertCallSite(Triple<MethodSignature, String, TypeTerm> site, String method, String descriptor,
            String parameter, TypeTerm type) {
        assertEquals(method, site.first.methodName);
        assertEquals(descriptor, site.first.descriptor);
        assertEquals(parameter, site.second);
        assertEquals(type, site.third);
    }
}
