/*
 * Builds two small test programs and checks how they are written as JSON, printed, copied and
 * rewritten. calcTest and mockedCollaboratorTest each build a fresh Tir through a TirBuilder that
 * shares one resolver, and every test starts from its own fresh build, so in-place rewrites never
 * leak between tests. The helper step reads one entry of a JSON dump, and printed renders each
 * top-level step as one line. Copies are checked against the original by object identity, JSON
 * equality and printed text, which shows that copies are deep and that their step references are
 * remapped.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.utils.ParameterCounter;
import com.zalviren.tir.utils.PrettyPrinter;
import com.zalviren.tir.utils.StepTransformer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** Writing a built test as JSON, printing it, copying it and rewriting an operand in place. */
class TirWriteCopyTest {
    /**
     * Both builders and the lambda body resolve classes and methods through this one resolver, so
     * every executable comes from the same class loader.
     */
    private final TypeResolver2 resolver = new TypeResolver2(Calc.class.getClassLoader());
    /**
     * The constructor and the add and shifted calls are looked up on this term by name and
     * descriptor.
     */
    private final ClassTypeTerm calcType = TypeTerm.forClassTerm(Calc.class, false);

    /** new Calc(), 1, 2, calc.add(1, 2), 3, assertEquals(3, act). */
    private Tir calcTest(Step... extra) {
        // The steps get the ids #1 to #6 in the order they are added: the construction, 1, 2, the
        // add call, 3 and the assertion. The act is the add call, #4.
        TirBuilder builder = TirBuilder.create(MetaInfo.create(resolver));
        Invocation calc = builder.constructByDescriptor(calcType, "()V");
        Step one = builder.createInt(1);
        Step two = builder.createInt(2);
        Invocation act = builder.invokeInstanceByDescriptor(calcType, "add", "(II)I", calc, one, two);
        builder.assertEqualsWithoutDelta(builder.createInt(3), act, "sum");
        // Extra steps are added after the assertion, so a single extra step lands at index 6. The
        // lambda test relies on this.
        Arrays.stream(extra).forEach(builder::addStep);
        return builder.buildFromActSteps(List.of(act));
    }

    /**
     * mock(Offset), 5, 10, when(offset.offset(5)).thenReturn(10), when(offset.offset(isA(int))).thenReturn(10),
     * new Calc(offset), calc.shifted(5), 15, assertEquals(15, act); an @Autowired field and a class annotation.
     */
    private Tir mockedCollaboratorTest() throws NoSuchMethodException {
        // The steps run #1 mock, #2 five, #3 ten, #4 and #5 the two stubs, #6 the construction, #7
        // the shifted call, #8 fifteen and #9 the assertion. The act is #7.
        TirBuilder builder = TirBuilder.create(MetaInfo.create(resolver));
        Step offsetMock = builder.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        ImmediateExpr five = builder.createInt(5);
        Step ten = builder.createInt(10);
        ResolvedExecutable offset = ResolvedExecutable.forDeclaring(Calc.Offset.class.getMethod("offset", int.class));
        List<AbstractMatcher> fiveOnly = new ArrayList<>(List.of(new ImmediateMatcher(five)));
        List<AbstractAnswer> returnsTen = new ArrayList<>(List.of(new ReturnAnswer(ten)));
        builder.mockInstanceMethod(offset, offsetMock, fiveOnly, returnsTen);
        // This second stub matches any int. In the dump its two flags show as isVarArgs false and
        // isNullObserved true.
        builder.mockInstanceMethodAnswer(offset, offsetMock, List.of(new IsAMatcher(TypeUtils2.intType, false, true)),
                new ReturnAnswer(ten));
        Invocation calc = builder.constructByDescriptor(calcType, "(Lcom/zalviren/tir/Calc$Offset;)V", offsetMock);
        Invocation act = builder.invokeInstanceByDescriptor(calcType, "shifted", "(I)I", calc, five);
        builder.assertEqualsWithoutDelta(builder.createInt(15), act, "shifted");
        // The field and the class annotation show up in the dump under "fields" and
        // "classAnnotations", not as steps.
        builder.getOrCreateField(TypeTerm.forClass(Calc.Offset.class), "offset", List.of(Annotation2.autowired()));
        builder.addAnnotations(List.of(Annotation2.dirtiesContextAfterEachMethod()));
        return builder.buildFromActSteps(List.of(act));
    }

    /**
     * The index is zero-based while the ids are one-based, so index 1 is the step with id "#2".
     */
    private static JSONObject step(JSONObject dump, int index) {
        return (JSONObject) ((JSONArray) dump.get("steps")).get(index);
    }

    /**
     * Operands are printed inline inside the step that uses them, so the act call also appears
     * within the assertion's line.
     */
    private static List<String> printed(Tir tir) {
        return tir.getStepList().getChildren().stream().map(PrettyPrinter::visit).collect(Collectors.toList());
    }

    @Test
    void jsonOfTheCalculatorTestHasVersionStepsOperandsAndAct() {
        JSONObject dump = JSONDump.toJson(calcTest());

        assertEquals(4, dump.get("version"));
        assertEquals(List.of("constructor", "immediate", "immediate", "instanceMethod", "immediate", "assertEquals"),
                ((JSONArray) dump.get("steps")).stream().map(s -> ((JSONObject) s).get("kind")).collect(Collectors.toList()));
        assertEquals(List.of("#1", "#2", "#3", "#4", "#5", "#6"),
                ((JSONArray) dump.get("steps")).stream().map(s -> ((JSONObject) s).get("id")).collect(Collectors.toList()));
        assertEquals(1, step(dump, 1).get("value"));
        assertEquals("int", step(dump, 1).get("type"));
        JSONObject add = step(dump, 3);
        assertEquals("add", add.get("name"));
        assertEquals("(II)I", add.get("descriptor"));
        assertEquals("#1", add.get("this"));
        assertEquals(List.of("#2", "#3"), add.get("arguments"));
        JSONObject check = step(dump, 5);
        // The expected value #5 was added after the act #4, so the ids are not in operand order.
        assertEquals("#5", check.get("expected"));
        assertEquals("#4", check.get("actual"));
        assertEquals("sum", check.get("message"));
        assertEquals(List.of("#4"), dump.get("act"));
        // mutType names the act's method, here add with descriptor (II)I.
        JSONObject mut = (JSONObject) dump.get("mutType");
        assertEquals("add", mut.get("name"));
        assertEquals("(II)I", mut.get("descriptor"));
    }

    @Test
    void theSkeletonAndExplicitActFlagsCanBeClearedAgain() {
        Tir tir = calcTest();
        tir.setPartial(true);
        tir.setExplicitAct(true);
        // Setting the partial flag shows in the dump as "skeleton" true. Clearing both flags must
        // turn "skeleton" and "invarianceAsserted" back to false.
        assertEquals(true, JSONDump.toJson(tir).get("skeleton"));
        tir.setPartial(false);
        tir.setExplicitAct(false);
        JSONObject dump = JSONDump.toJson(tir);
        assertEquals(false, dump.get("skeleton"));
        assertEquals(false, dump.get("invarianceAsserted"));
    }

    @Test
    void aCopyHasItsOwnDependencyInjectionsAndTheActMethodOfItsActSteps() {
        Tir tir = calcTest();
        // Both copying routes are tried. The original still holds one injection, so neither copy
        // shares the original's list.
        for (Tir copy : List.of(tir.withSteps(tir.getStepList().getChildren()), tir.copy())) {
            copy.getDependencyInjections().add(new EmptyAttributeValue());
        }
        assertEquals(1, tir.getDependencyInjections().size());

        Invocation construction = (Invocation) tir.getStepList().getChildren().get(0);
        // withActSteps takes the act method from the act steps it is given. Passing the
        // construction makes the constructor the act method.
        assertEquals(construction.getExecutable(), tir.withActSteps(List.of(construction)).getActMethod());
    }

    @Test
    void jsonOfAMockedCollaboratorHasItsStubbedAnswerAndMatchers() throws Exception {
        JSONObject dump = JSONDump.toJson(mockedCollaboratorTest());

        assertEquals("mockInstance", step(dump, 0).get("kind"));
        assertEquals(Calc.Offset.class.getName(), step(dump, 0).get("class"));

        // Index 3 is the first stub. Its receiver is the mock #1, its matcher refers to the five
        // step #2, and its answer returns the ten step #3.
        JSONObject byValue = step(dump, 3);
        assertEquals("mockInstanceMethod", byValue.get("kind"));
        assertEquals("offset", byValue.get("name"));
        assertEquals("(I)I", byValue.get("descriptor"));
        assertEquals("#1", byValue.get("this"));
        JSONObject immediate = (JSONObject) ((JSONArray) byValue.get("when")).get(0);
        assertEquals("immediate", immediate.get("kind"));
        assertEquals("#2", immediate.get("step"));
        JSONObject returns = (JSONObject) ((JSONArray) byValue.get("actions")).get(0);
        assertEquals("return", returns.get("kind"));
        assertEquals("#3", returns.get("step"));

        // The isA stub reuses the same ten step #3 as its answer instead of creating a new one.
        JSONObject isa = (JSONObject) ((JSONArray) step(dump, 4).get("when")).get(0);
        assertEquals("isa", isa.get("kind"));
        assertEquals("int", isa.get("class"));
        assertEquals(false, isa.get("isVarArgs"));
        assertEquals(true, isa.get("isNullObserved"));
        assertEquals(List.of("#3"), ((JSONArray) step(dump, 4).get("actions")).stream()
                .map(a -> ((JSONObject) a).get("step")).collect(Collectors.toList()));

        assertEquals(List.of("#1"), step(dump, 5).get("arguments"));
        // The mock setup adds five steps before the construction, so the act moves to #7.
        assertEquals(List.of("#7"), dump.get("act"));
        assertEquals("shifted", ((JSONObject) dump.get("mutType")).get("name"));
        JSONObject field = (JSONObject) ((JSONArray) dump.get("fields")).get(0);
        assertEquals("offset", field.get("fieldName"));
        assertEquals(Calc.Offset.class.getName(), ((JSONObject) field.get("fieldType")).get("class"));
        assertEquals("AUTOWIRED", ((JSONObject) ((JSONArray) field.get("fieldAnnotations")).get(0)).get("tag"));
        assertEquals("DIRTIES_CONTEXT", ((JSONObject) ((JSONArray) dump.get("classAnnotations")).get(0)).get("tag"));
    }

    @Test
    void printedLinesAndTheFrameOfToString() throws Exception {
        Tir tir = calcTest();
        String calc = "com.zalviren.tir.Calc()";
        assertEquals(List.of(calc, "1", "2", calc + ".add(1, 2)", "3", "assertEquals(3, " + calc + ".add(1, 2))"),
                printed(tir));
        // A stubbed call prints without its matcher arguments, as when(mock(...)).offset().
        assertEquals("when(mock(com.zalviren.tir.Calc$Offset)).offset()", printed(mockedCollaboratorTest()).get(3));

        // toString frames the act description and the indented steps with begin and end markers,
        // one per platform line.
        String nl = System.lineSeparator();
        String steps = tir.getStepList().getChildren().stream().map(s -> "  " + s).collect(Collectors.joining(nl));
        assertEquals("== begin tir ==" + nl + "Act:" + nl + "  [" + tir.getSingleActStep().describe() + "]" + nl
                + "Steps:" + nl + steps + nl + "== end tir ==", tir.toString());
    }

    @Test
    void copyGivesNewStepsWithTheSameJson() throws Exception {
        // Every copied step must be a new object, yet the JSON must match, because the ids follow
        // position and not identity. The act index must also point at the copy's own act step.
        for (Tir tir : List.of(calcTest(), mockedCollaboratorTest())) {
            Tir copy = tir.copy();

            assertNotSame(tir, copy);
            List<Step> steps = tir.getStepList().getChildren();
            List<Step> copied = copy.getStepList().getChildren();
            assertEquals(steps.size(), copied.size());
            for (int i = 0; i < steps.size(); i++) {
                assertNotSame(steps.get(i), copied.get(i));
            }
            assertSame(copied.get(tir.getActIndex()), copy.getSingleActStep());
            assertEquals(JSONDump.toJson(tir), JSONDump.toJson(copy));
            copy.validate();
        }

        // A lambda is copied with a new body and new parameters, and prints the same.
        ResolvedExecutable offset = ResolvedExecutable.fromInvocation(
                resolver.resolveMethod(resolver.resolveClass(Calc.Offset.class.getName()), "offset", "(I)I", List.of()));
        ArgumentExpr value = new ArgumentExpr(TypeUtils2.intType);
        // The lambda body takes the ArgumentExpr as its parameter and calls Calc.twice on it. That
        // call becomes the body's last step.
        TirBuilder3 body = TirBuilder3.createFromNodes(List.of(value), resolver, offset);
        body.invokeStaticByName(Calc.class, "twice", "(I)I", value);
        LambdaExpr lambda = body.build();
        // The lambda was added as an extra step, so it sits at index 6 of the copied test.
        LambdaExpr copied = (LambdaExpr) calcTest(lambda).copy().getStepList().getChildren().get(6);
        assertNotSame(lambda.getParameters().get(0), copied.getParameters().get(0));
        assertNotSame(lambda.getLastStep(), copied.getLastStep());
        // The copied body must use the copied parameter, not the original one. Otherwise the copy
        // would still point into the original lambda.
        assertSame(copied.getParameters().get(0), copied.getLastStep().children().get(0));
        assertEquals(PrettyPrinter.visit((Step) lambda), PrettyPrinter.visit((Step) copied));
    }

    @Test
    void aCopierThatAddsAStepPlacesItAfterItsOperand() {
        // Visiting the receiver first and then registering the cast puts the cast right after the
        // construction. That gives seven steps, and the act moves to index 4.
        Tir casted = StepTransformer.transformPlan(calcTest(), new StepTransformer.StepCopier() {
            @Override
            public Step visitInstanceMethod(InstanceMethodExpr call) {
                Step receiver = visit(call.getTarget());
                Step cast = registerNode(getBuilder().cast(receiver.getType(), receiver));
                return getBuilder().invokeInstanceAssignable(call.getExecutable(), cast,
                        Arrays.asList(mapStepArray(call.getArguments())), call.isStaticCall());
            }
        });

        String calc = "com.zalviren.tir.Calc()";
        String cast = "(com.zalviren.tir.Calc)" + calc;
        assertEquals(List.of(calc, cast, "1", "2", cast + ".add(1, 2)", "3", "assertEquals(3, " + cast + ".add(1, 2))"),
                printed(casted));
        // The act reference follows the rebuilt call rather than the original add step.
        assertSame(casted.getStepList().getChildren().get(4), casted.getSingleActStep());
    }

    @Test
    void rewriteReplacesAnOperandAndAStubbedAnswerInPlace() throws Exception {
        Tir tir = calcTest();
        Tir copy = tir.copy();
        List<Step> steps = tir.getStepList().getChildren();

        // The step 2 is replaced by the step 1 exactly once, in the add arguments. The assertion
        // refers to the act, not to the step 2. The copy made earlier keeps #2 and #3, which shows
        // it did not share operands with the original.
        assertEquals(1, ParameterCounter.countReplacements(tir.getStepList(), steps.get(2), steps.get(1)));
        assertEquals(List.of("#2", "#2"), step(JSONDump.toJson(tir), 3).get("arguments"));
        assertEquals("com.zalviren.tir.Calc().add(1, 1)", PrettyPrinter.visit(tir.getSingleActStep()));
        assertEquals(List.of("#2", "#3"), step(JSONDump.toJson(copy), 3).get("arguments"));

        Tir mocked = mockedCollaboratorTest();
        List<Step> mockSteps = mocked.getStepList().getChildren();
        // The ten step is replaced by the five step in both ReturnAnswers, making two
        // replacements. After this, both stubs return #2.
        assertEquals(2, ParameterCounter.countReplacements(mocked.getStepList(), mockSteps.get(2), mockSteps.get(1)));
        JSONObject dump = JSONDump.toJson(mocked);
        for (int stub : new int[] {3, 4}) {
            assertEquals("#2", ((JSONObject) ((JSONArray) step(dump, stub).get("actions")).get(0)).get("step"));
        }
    }
}
