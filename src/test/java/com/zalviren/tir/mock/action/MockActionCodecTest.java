/*
 * Builds a Tir from one act step, either a Calc call or a nested constructor, and checks the
 * package, class and method names that MockActionCodec.forMethod fills in from it through the two
 * lambda templates.
 */
package com.zalviren.tir.mock.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.Calc;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir2jdt.Template;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The names of the generated test come from the act method through two templates. */
class MockActionCodecTest {
    private static final Template CLASS_TEMPLATE = params -> params.get("CLASS_NAME") + "Test";
    /**
     * For a top-level class INNER_CLASS_NAME comes out empty, so Calc.add gives "test" + "" + "_"
     * + "add" = test_add. For Mid.Inner it is Mid_Inner and the method name is constructor.
     */
    private static final Template METHOD_TEMPLATE =
            params -> "test" + params.get("INNER_CLASS_NAME") + "_" + params.get("METHOD_NAME");

    private static TirBuilder builder() {
        return TirBuilder.create(MetaInfo.create(new TypeResolver2(Calc.class.getClassLoader())));
    }

    @Test
    void templatesGiveTheClassAndMethodNamesOfTheTest() {
        ClassTypeTerm calcType = TypeTerm.forClassTerm(Calc.class, false);
        TirBuilder b = builder();
        Invocation calc = b.constructByDescriptor(calcType, "()V");
        // The act is calc.add(1, 2), resolved by name and descriptor on the Calc built just above.
        Invocation act = b.invokeInstanceByDescriptor(calcType, "add", "(II)I", calc, b.createInt(1), b.createInt(2));

        MockActionCodec names = MockActionCodec.forMethod(b.buildFromActSteps(List.of(act)), CLASS_TEMPLATE,
                METHOD_TEMPLATE);

        assertEquals("com.zalviren.tir", names.packageName);
        assertEquals("CalcTest", names.className);
        assertEquals("test_add", names.methodName);

        // a nested class: the top-level class names the test, the nested names (outermost first) and
        // "constructor" name the method
        b = builder();
        // A second builder gives the nested-class case its own Tir, separate from the Calc one.
        act = b.constructByDescriptor(TypeTerm.forClassTerm(NamingSample.Mid.Inner.class, false), "()V");

        names = MockActionCodec.forMethod(b.buildFromActSteps(List.of(act)), CLASS_TEMPLATE, METHOD_TEMPLATE);

        assertEquals("com.zalviren.tir.mock.action", names.packageName);
        assertEquals("NamingSampleTest", names.className);
        assertEquals("testMid_Inner_constructor", names.methodName);
    }
}
