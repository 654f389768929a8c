/*
 * Builds a java.awt.Point through its no-argument constructor and stores into its int field x. An
 * int step is taken, while a long step makes fieldPutByName throw an AssertionError at once,
 * before any validate call.
 */
package com.zalviren.tir.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import java.awt.Point;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rule a field store checks: the value must fit the field. */
class FieldPutRulesTest {
    @Test
    void aFieldStoresValueMustFitTheField() throws Exception {
        TirBuilder builder = TirBuilder.create(MetaInfo.create(new TypeResolver2(getClass().getClassLoader())));
        TypeTerm point = TypeUtils2.typeTermOf(Point.class);
        Step p = builder.construct(ResolvedExecutable.forDeclaring(Point.class.getConstructor()), List.of());
        builder.fieldPutByName(point, "x", p, builder.createInt(3));

        // A long cannot go into an int without a cast, so the value 3 is refused here although it
        // passed above as an int; the expected message embeds the step's own describe text.
        Step three = builder.createLong(3);
        assertEquals("Field 'java.awt.Point.x' is not assignable from step " + three.describe() + ", of type 'long'",
            assertThrows(AssertionError.class, () -> builder.fieldPutByName(point, "x", p, three)).getMessage());
    }
}
