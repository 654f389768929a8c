/*
 * Tests the checks the builder runs when it makes constants and array stores. A constant's value
 * must already be of its type, and its class must be one that constants may have. A null is
 * refused for a primitive type. Storing into an array needs an array operand and a value of its
 * element type. Each refusal is checked by exception type and exact message.
 */
package com.zalviren.tir.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.tir.Calc;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.TypeTerm;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The rules constants and array nodes check when the builder makes them. */
class ExprRulesTest {
    private final TypeResolver2 resolver = new TypeResolver2(getClass().getClassLoader());
    /**
     * One builder per test instance; the steps of a test all go into it.
     */
    private final TirBuilder builder = TirBuilder.create(MetaInfo.create(resolver));

    @Test
    void aConstantsValueMustFitItsType() {
        assertEquals(7, builder.createInt(7).getValue());
        assertEquals("Type of immediate expr (int) should be assignable from given value (7)",
            assertThrows(IllegalArgumentException.class, () -> builder.immediate(TypeUtils2.intType, "7")).getMessage());
        assertEquals("either value (c) is null or type (com/zalviren/tir/Calc) should be immediate type",
            assertThrows(IllegalArgumentException.class, () -> builder.immediateOfClass(Calc.class, "c")).getMessage());
        assertEquals("Primitive types don't have null values",
            assertThrows(NullPointerException.class, () -> builder.nullOfType(TypeUtils2.intType)).getMessage());

        ImmediateExpr seconds = builder.immediateOfClass(TimeUnit.class, TimeUnit.SECONDS);
        assertEquals(TimeUnit.SECONDS, seconds.getValue());
        // A copy keeps the same raw value.
        assertEquals(seconds.getRawValue(), seconds.copy().getRawValue());
    }

    @Test
    void anArrayStoreNeedsAnArrayAndAValueOfItsElementType() {
        Step ints = builder.newArray(TypeUtils2.intType, builder.createInt(2));
        // The store's type is the type of the stored value, int here.
        assertEquals(TypeUtils2.intType, builder.arrayStore(ints, builder.createInt(0), builder.createInt(7)).getType());
        assertEquals("Result type must flow from assigned value", assertThrows(AssertionError.class,
            () -> builder.arrayStore(ints, builder.createInt(0), builder.stringLiteral("7"))).getMessage());

        TypeTerm listOfString = TypeTerm.fromSpec(resolver.resolveGeneric("java.util.List", List.of(JavaType.STRING)));
        Step list = builder.nullOfType(listOfString);
        assertEquals("Array access requires array argument", assertThrows(AssertionError.class,
            () -> builder.arrayStore(list, builder.createInt(0), builder.stringLiteral("x"))).getMessage());
    }
}
