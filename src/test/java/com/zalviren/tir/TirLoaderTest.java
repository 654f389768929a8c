/*
 * Round-trip tests for the JSON form of a Tir: each builds a Tir, writes it with JSONDump.toJson,
 * reads the text back with TirLoader.loadString and writes the loaded Tir again. The two strings
 * must match. Identity checks then show that references in the loaded Tir point at the loaded step
 * objects themselves, not at separate copies. A final test edits the dumped JSON so that a step
 * names an operand no step carries, and expects the load to be refused.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** A test written by JSONDump loads back with TirLoader into a validated Tir. */
class TirLoaderTest {
    private static final ClassTypeTerm CALC = TypeTerm.forClassTerm(Calc.class, false);
    private final TypeResolver2 resolver = new TypeResolver2(Calc.class.getClassLoader());

    /** new Calc().add(1, 2) with assertEquals(3, act). */
    private Tir calculatorTest() {
        // Java evaluates arguments left to right before the call, so the int steps 1 and 2 are
        // recorded before act, and 3 before the assertion; the order is calc, 1, 2, act, 3,
        // assertion.
        TirBuilder b = TirBuilder.create(MetaInfo.create(resolver));
        Invocation calc = b.constructByDescriptor(CALC, "()V");
        Invocation act = b.invokeInstanceByDescriptor(CALC, "add", "(II)I", calc, b.createInt(1), b.createInt(2));
        b.assertEqualsWithoutDelta(b.createInt(3), act, "sum");
        return b.buildFromActSteps(List.of(act));
    }

    /**
     * new Calc(offset).shifted(10), offset mocked: offset(any int) returns 5; offset(10) returns 6, then
     * throws; offset(isA int) returns 7. Calc's construction is mocked too, offset(10) is verified once,
     * the act does not throw, a generic constructor is called by reflection, and the test class has a
     * base class.
     */
    private Tir mockedCollaboratorTest() throws NoSuchMethodException {
        // Resolved from the reflected method rather than through the resolver, as the other tests
        // do.
        ResolvedExecutable offset = ResolvedExecutable.forDeclaring(Calc.Offset.class.getMethod("offset", int.class));
        TirBuilder b = TirBuilder.create(MetaInfo.create(resolver));
        // Recording order here is the mock (0), ten (1), 5 (2), the first stub (3), 6 (4), the
        // exception construction (5) and the second stub (6). The answer steps are made as
        // arguments, before their stub.
        MockInstanceStatement mock = b.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        ImmediateExpr ten = b.createInt(10);
        b.mockInstanceMethodAnswer(offset, mock, List.of(new AnyInstanceMatcher(TypeUtils2.intType, false)),
                new ReturnAnswer(b.createInt(5)));
        // ten is shared: the matcher here, the act below and the verify all refer to the same
        // step.
        b.mockInstanceMethod(offset, mock, List.of(new ImmediateMatcher(ten)),
                List.of(new ReturnAnswer(b.createInt(6)),
                        new ThrowAnswer(b.constructByDescriptor(
                                TypeTerm.forClassTerm(IllegalStateException.class, false), "()V"))));
        b.mockInstanceMethodAnswer(offset, mock, List.of(new IsAMatcher(TypeUtils2.intType, false, true)),
                new ReturnAnswer(b.createInt(7)));
        Invocation calc = b.constructByDescriptor(CALC, "(Lcom/zalviren/tir/Calc$Offset;)V", mock);
        Invocation act = b.invokeInstanceByDescriptor(CALC, "shifted", "(I)I", calc, ten);
        b.assertEqualsWithoutDelta(b.createInt(16), act, "shifted");
        // These steps are recorded after the act, and buildFromActSteps still accepts them.
        b.mockConstruction(CALC);
        b.verify(offset, mock, List.of(new ImmediateMatcher(ten)), 1);
        b.assertDoesNotThrow(act);
        // The generic constructor is resolved by its erased descriptor, which takes Object, with a
        // list naming String passed to resolveConstructor.
        b.reflectiveConstruct(ResolvedExecutable.fromInvocation(resolver.resolveConstructor(
                resolver.resolveClass(Calc.Tagged.class.getName()), "(Ljava/lang/Object;)V",
                List.of(resolver.resolveClass(String.class.getName())))), List.of(b.stringLiteral("tag")));
        b.setBaseClass(new ClassName("com.zalviren.tir", "Calc$Base"));
        return b.buildFromActSteps(List.of(act));
    }

    @Test
    void calculatorTestLoadsBackToTheSameJson() {
        // The dump is turned into text first, so the comparison below is between two strings.
        String json = JSONDump.toJson(calculatorTest()).toJSONString();

        Tir loaded = TirLoader.loadString(json, resolver);

        // Writing the loaded Tir gives the same string, so the load kept everything the dump
        // records.
        assertEquals(json, JSONDump.toJson(loaded).toJSONString());
        // Step 3 is the act, by the recording order in calculatorTest.
        assertSame(loaded.getStepList().getChildren().get(3), loaded.getSingleActStep());
    }

    @Test
    void mockedCollaboratorWithStubbedAnswersLoadsBackToTheSameJson() throws Exception {
        String json = JSONDump.toJson(mockedCollaboratorTest()).toJSONString();

        Tir loaded = TirLoader.loadString(json, resolver);

        assertEquals(json, JSONDump.toJson(loaded).toJSONString());
        // The base class name set in mockedCollaboratorTest comes back from the load.
        assertEquals("Calc$Base", loaded.getDeclarations().getBaseClass().get().getClassName());
        List<Step> steps = loaded.getStepList().getChildren();
        // Index 6 is the stub of offset(10), by the recording order in mockedCollaboratorTest.
        MockInstanceMethodStatement stub = (MockInstanceMethodStatement) steps.get(6);
        assertSame(steps.get(0), stub.getTarget());
        assertSame(steps.get(1), ((ImmediateMatcher) stub.getMatchers().get(0)).invocationMatcher);
        // The second answer's value is the same object as step 5, the exception construction.
        assertSame(steps.get(5), ((ThrowAnswer) stub.getAnswers().get(1)).value);
    }

    @Test
    void typeArgumentsOfTheMockTheMatchersAndTheActMethodSurviveTheLoad() {
        // A List typed with a String argument, so the checks below can see whether the type
        // argument survives the load.
        TypeTerm strings = TypeTerm.fromSpec(resolver.resolveGeneric(List.class.getName(),
                List.of(resolver.resolveClass(String.class.getName()))));
        TirBuilder b = TirBuilder.create(MetaInfo.create(resolver));
        MockInstanceStatement list = b.mockInstance(strings);
        // The two addAll overloads share a name and differ only by descriptor.
        b.mockInstanceMethodAnswer(listMethod(strings, "addAll", "(ILjava/util/Collection;)Z"), list,
                List.of(new AnyInstanceMatcher(TypeUtils2.intType, false), new IsAMatcher(strings, false, false)),
                new ReturnAnswer(b.createBoolean(true)));
        b.mockInstanceMethodAnswer(listMethod(strings, "addAll", "(Ljava/util/Collection;)Z"), list,
                List.of(new AnyInstanceMatcher(strings, true)), new ReturnAnswer(b.createBoolean(false)));
        Invocation act = b.invokeInstanceByDescriptor(strings, "subList", "(II)Ljava/util/List;", list,
                b.createInt(0), b.createInt(0));
        String json = JSONDump.toJson(b.buildFromActSteps(List.of(act))).toJSONString();

        Tir loaded = TirLoader.loadString(json, resolver);

        // Steps are the mock (0), the true literal (1), then this first stub (2).
        MockInstanceMethodStatement stub = (MockInstanceMethodStatement) loaded.getStepList().getChildren().get(2);
        // The isA matcher's type still carries its String argument after the load.
        assertEquals(strings, ((IsAMatcher) stub.getMatchers().get(1)).type);
        assertEquals(json, JSONDump.toJson(loaded).toJSONString());
    }

    private ResolvedExecutable listMethod(TypeTerm owner, String name, String descriptor) {
        // Resolves against the owner's spec, so the owner's type arguments go into the lookup.
        return ResolvedExecutable.fromInvocation(resolver.resolveMethod(owner.toSpec(), name, descriptor, List.of()));
    }

    @Test
    void unknownOperandIsRefused() {
        JSONObject json = JSONDump.toJson(calculatorTest());
        // Step 3 of calculatorTest is the act.
        JSONObject act = (JSONObject) ((JSONArray) json.get("steps")).get(3);
        // Replaces the act's receiver with a reference that no step in the dump carries.
        act.put("this", "#99");

        TirRuntimeException refused =
                assertThrows(TirRuntimeException.class, () -> TirLoader.loadString(json.toJSONString(), resolver));
        // The loader wraps the AssertionError raised for the unknown operand in a
        // TirRuntimeException.
        assertInstanceOf(AssertionError.class, refused.getCause());
    }
}
