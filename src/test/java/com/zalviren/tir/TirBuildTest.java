/*
 * Tests for building a Tir from recorded steps: the step list, the act step, method and index,
 * validation refusals, the ARRANGE, ACT and ASSERT sections, and the dependency graph. Also
 * covered are lambda bodies built with TirBuilder3, the quality JSON of a TestCase, and the
 * comparison of TirBuilder2 step blocks. Most tests call recordCalcTest, which sets the shared
 * fields to a fresh builder and the steps of new Calc().add(1, 2) checked against 3. Tests then
 * pass act to buildFromActSteps, or arrange the same steps into a Tir by hand to reach validate.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.quality.NoSpringUnitTestResult;
import com.zalviren.tir.quality.SkeletonResult;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class TirBuildTest {
    private final TypeResolver2 resolver = new TypeResolver2(Calc.class.getClassLoader());
    private final ClassTypeTerm calcType = TypeTerm.forClassTerm(Calc.class, false);

    /**
     * Set by recordCalcTest; each call replaces all of them, so a test that records twice sees
     * only the second recording afterwards.
     */
    private TirBuilder builder;
    private Invocation calc;
    private Step one;
    private Step two;
    private Invocation act;
    private Step three;
    private Step check;

    /** Records new Calc(), 1, 2, calc.add(1, 2), 3, assertEquals(3, act). */
    private void recordCalcTest() {
        // A new builder each time keeps steps from an earlier recording out of the next Tir.
        builder = TirBuilder.create(MetaInfo.create(resolver));
        calc = builder.constructByDescriptor(calcType, "()V");
        one = builder.createInt(1);
        two = builder.createInt(2);
        act = builder.invokeInstanceByDescriptor(calcType, "add", "(II)I", calc, one, two);
        three = builder.createInt(3);
        check = builder.assertEqualsWithoutDelta(three, act, "sum");
    }

    @Test
    void buildGivesTheRecordedStepsActStepAndActMethod() {
        recordCalcTest();
        // The list passed here marks which recorded steps form the act.
        Tir tir = builder.buildFromActSteps(List.of(act));

        // The step list keeps the recording order.
        assertEquals(List.of(calc, one, two, act, three, check), tir.getStepList().getChildren());
        assertEquals(List.of(act), tir.getActSteps());
        assertSame(act, tir.getSingleActStep());
        assertEquals("add", tir.getActMethod().getName());
        assertEquals(Calc.class, tir.getActMethod().getDefiningType().getRawClass());
        // The act index is act's 0-based position in the list: calc 0, one 1, two 2, act 3.
        assertEquals(3, tir.getActIndex());
    }

    @Test
    void validateRefusesLateOperandsMocksAfterTheActAndDuplicateReferences() {
        recordCalcTest();
        // calc is placed after act, so act's receiver is not yet known when validate walks the
        // list. The constructor itself accepts this order; only validate refuses it.
        Tir late = new Tir(new TirTestClass(), List.of(one, two, act, calc, three, check), List.of(act), null,
                MetaInfo.create(resolver));
        assertRefused(late, "Unknown operand step " + calc.describe() + " in " + act.describe());

        // After two also lists one as a cause, validate reports one as a duplicate reference.
        two.addCause(one);
        Tir duplicate = new Tir(new TirTestClass(), List.of(calc, one, two, act, three, check), List.of(act), null,
                MetaInfo.create(resolver));
        assertRefused(duplicate, "Duplicate step reference " + one.describe());

        // Records again because two was changed above; the new fields give a clean base for the
        // mock case.
        recordCalcTest();
        // This mock is recorded after the act step.
        builder.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        // Unlike validate, buildFromActSteps raises IllegalStateException, with the TirException
        // as its cause.
        IllegalStateException failed =
                assertThrows(IllegalStateException.class, () -> builder.buildFromActSteps(List.of(act)));
        assertTrue(failed.getCause() instanceof TirException);
        assertTrue(failed.getCause().getMessage().startsWith("Step 'mockInstance' may not appear after 'act' step."),
                failed.getCause().getMessage());
    }

    private static void assertRefused(Tir tir, String message) {
        TirException refused = assertThrows(TirException.class, tir::validate);
        // The message must be the expected text followed by a newline, so further detail may
        // follow it.
        assertTrue(refused.getMessage().startsWith(message + "\n"), refused.getMessage());
    }

    @Test
    void sectionsAndDependentsOfTheBuiltTest() {
        recordCalcTest();
        Tir tir = builder.buildFromActSteps(List.of(act));

        // Steps before act form ARRANGE, act alone forms ACT, and the steps after it form ASSERT.
        List<PhaseSteps> sections = tir.getSteps().getSections();
        assertEquals(List.of(PhaseSteps.Phase.ARRANGE, PhaseSteps.Phase.ACT, PhaseSteps.Phase.ASSERT),
                sections.stream().map(PhaseSteps::getPhase).collect(Collectors.toList()));
        assertEquals(List.of(calc, one, two), sections.get(0).getSteps().getChildren());
        assertEquals(List.of(act), sections.get(1).getSteps().getChildren());
        assertEquals(List.of(three, check), sections.get(2).getSteps().getChildren());

        DependencyGraph graph = tir.getDependencyGraph();
        // A step's dependents are the steps that use it directly: act uses calc, check uses act,
        // and nothing uses check.
        assertEquals(Set.of(act), graph.getDependents(calc));
        assertEquals(Set.of(check), graph.getDependents(act));
        assertEquals(Set.of(), graph.getDependents(check));
    }

    @Test
    void lambdaBodyBuiltWithTirBuilder3() {
        ResolvedExecutable offset = ResolvedExecutable.fromInvocation(
                resolver.resolveMethod(resolver.resolveClass(Calc.Offset.class.getName()), "offset", "(I)I", List.of()));
        ArgumentExpr value = new ArgumentExpr(TypeUtils2.intType);
        // value is passed in as the lambda's parameter node, so body steps may use it as an
        // operand.
        TirBuilder3 body = TirBuilder3.createFromNodes(List.of(value), resolver, offset);
        Invocation twice = body.invokeStaticByName(Calc.class, "twice", "(I)I", value);
        LambdaExpr lambda = body.build();

        assertEquals(List.of(value), lambda.getParameters());
        // getChildren gives the body steps, while children() below gives an empty list for this
        // lambda.
        assertEquals(List.of(twice), lambda.getChildren());
        // The last body step, twice, is the lambda's result.
        assertSame(twice, lambda.getLastStep());
        assertEquals(List.of(), lambda.children());
        // After build, the body builder refuses further steps.
        assertThrows(IllegalStateException.class, () -> body.createInt(1));

        recordCalcTest();
        builder.addStep(lambda);
        // The lambda is appended after the six recorded steps, so it sits at index 6.
        assertSame(lambda, builder.buildFromActSteps(List.of(act)).getStepList().getChildren().get(6));
    }

    @Test
    void lambdaMayReturnASubtypeOfTheFunctionalReturnType() {
        // Source.next returns Number, while the body below ends with an Integer from
        // Integer.valueOf(3).
        ResolvedExecutable next = ResolvedExecutable.fromInvocation(
                resolver.resolveMethod(resolver.resolveClass(Calc.Source.class.getName()), "next", "()Ljava/lang/Number;", List.of()));
        // create takes no parameter nodes, matching next's empty parameter list.
        TirBuilder3 body = TirBuilder3.create(resolver, next);
        body.invokeStaticByName(Integer.class, "valueOf", "(I)Ljava/lang/Integer;", body.createInt(3));
        LambdaExpr lambda = body.build();

        recordCalcTest();
        builder.addStep(lambda);
        // validate passes, so a body result whose type is a subtype of the functional return type
        // is accepted.
        builder.buildFromActSteps(List.of(act)).validate();
    }

    @Test
    void testCaseWithAQualityLabelGivesItsJson() {
        recordCalcTest();
        TestCase testCase = new TestCase(builder.buildFromActSteps(List.of(act)), new SkeletonResult());
        // A SkeletonResult gives a JSON object with the single key quality.
        assertEquals("{\"quality\":\"skeleton\"}", testCase.qualityRating.toJson().toJSONString());

        JSONObject noSpring = new TestCase(testCase.getTir(), new NoSpringUnitTestResult(new UnexpectedMessage("no bean")))
                .qualityRating.toJson();
        assertEquals("noSpringUnitTest", noSpring.get("quality"));
        // The reason is a nested object that carries the message given to UnexpectedMessage.
        assertEquals("no bean", ((JSONObject) noSpring.get("reason")).get("message"));
    }

    @Test
    void stepBlocksOfDifferentLengthsAreNotTheSame() {
        TirBuilder2 shorter = TirBuilder2.create(resolver);
        Step a = shorter.createInt(1);
        TirBuilder2 longer = TirBuilder2.create(resolver);
        Step b = longer.createInt(1);
        longer.createInt(2);
        // Both blocks start with the int 1, but the longer one has a second step, so they are not
        // the same.
        assertFalse(shorter.buildNode(a).hasSameSteps(longer.buildNode(b)));
    }
}
