/*
 * Drives TestStepReorderer.reorder, which takes a Tir, a test of which method signatures are
 * mockable, and an acceptance check on a candidate result. A first pass moves steps next to their
 * first dependent and is offered to the check. If the check rejects it, a second pass restarts
 * from the original order, and there an instance call passes another only if both are mockable.
 * The input Tir is not changed.
 */
package com.zalviren.tir.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.tir.Calc;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.util.MethodSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Steps move next to their first dependent when the move is sound. */
class TestStepReordererTest {
    private static final ClassTypeTerm CALC = TypeTerm.forClassTerm(Calc.class, false);

    private static TirBuilder builder() {
        return TirBuilder.create(MetaInfo.create(new TypeResolver2(Calc.class.getClassLoader())));
    }

    /**
     * Looks up a Calc method taking two ints; add and divide both fit.
     */
    private static MethodSignature signature(String name) throws NoSuchMethodException {
        return MethodSignature.of(Calc.class.getMethod(name, int.class, int.class));
    }

    @Test
    void mockCreatedFirstMovesNextToTheActThatUsesIt() {
        TirBuilder b = builder();
        MockInstanceStatement offset = b.mockInstance(TypeTerm.forClass(Calc.Offset.class));
        Step one = b.createInt(1);
        Step two = b.createInt(2);
        Invocation act = b.constructByDescriptor(CALC, "(Lcom/zalviren/tir/Calc$Offset;)V", offset);
        Tir tir = b.buildFromActSteps(List.of(act));

        // Both checks accept everything, so the first-pass result is returned.
        Tir reordered = TestStepReorderer.reorder(tir, signature -> true, candidate -> true);

        // The mock moves from first place to just before the act that takes it; the two constants
        // keep their order and the act stays the only act step.
        assertEquals(List.of(one, two, offset, act), reordered.getStepList().getChildren());
        assertEquals(List.of(act), reordered.getActSteps());
        reordered.validate();
        // the input is left as it was; a test already in its cheapest order comes back as it is
        assertEquals(List.of(offset, one, two, act), tir.getStepList().getChildren());
        assertSame(reordered, TestStepReorderer.reorder(reordered, signature -> true, candidate -> true));
    }

    @Test
    void rejectedResultFallsBackToTheSecondPassFromTheOriginalOrder() throws Exception {
        // new Calc() may pass the constant and the static call only in the first pass
        TirBuilder b = builder();
        Invocation calc = b.constructByDescriptor(CALC, "()V");
        Step one = b.createInt(1);
        Invocation twice = b.invokeStaticByName(Calc.class, "twice", "(I)I", one);
        Invocation act = b.invokeInstanceByDescriptor(CALC, "add", "(II)I", calc, twice, one);
        Tir tir = b.buildFromActSteps(List.of(act));

        List<List<Step>> offered = new ArrayList<>();
        // The check records each candidate and rejects it, since add returns true and the negation
        // gives false.
        Tir rejected = TestStepReorderer.reorder(tir, signature -> true,
                candidate -> !offered.add(candidate.getStepList().getChildren()));
        // Only one candidate reaches the check, the first-pass order; the second-pass result is
        // returned without being offered.
        assertEquals(List.of(List.of(one, twice, calc, act)), offered);
        // The second pass leaves calc ahead of the constant and the static call, which is the
        // original build order.
        assertEquals(List.of(calc, one, twice, act), rejected.getStepList().getChildren());
        assertEquals(List.of(one, twice, calc, act),
                TestStepReorderer.reorder(tir, signature -> true, candidate -> true).getStepList().getChildren());

        // in the second pass an instance call passes another (here one whose result is unused) only if
        // both are mockable
        b = builder();
        calc = b.constructByDescriptor(CALC, "()V");
        one = b.createInt(1);
        Invocation sum = b.invokeInstanceByDescriptor(CALC, "add", "(II)I", calc, one, one);
        // quotient divides, but nothing uses its result, and it is built after sum.
        Invocation quotient = b.invokeInstanceByDescriptor(CALC, "divide", "(II)I", calc, one, one);
        act = b.invokeInstanceByDescriptor(CALC, "add", "(II)I", calc, sum, one);
        tir = b.buildFromActSteps(List.of(act));
        Set<MethodSignature> both = Set.of(signature("add"), signature("divide"));

        // With both signatures mockable and the first pass always rejected, quotient passes sum,
        // so sum ends next to act, its dependent.
        assertEquals(List.of(calc, one, quotient, sum, act),
                TestStepReorderer.reorder(tir, both::contains, candidate -> false).getStepList().getChildren());
        // With divide not mockable, quotient cannot pass sum and the order stays as built.
        assertEquals(List.of(calc, one, sum, quotient, act),
                TestStepReorderer.reorder(tir, Set.of(signature("add"))::contains, candidate -> false)
                        .getStepList().getChildren());
    }
}
