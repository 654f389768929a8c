/*
 * Extracts the methods of the compiled ExtractionSamples class once for all tests. It reads the
 * class file and maps each method signature to a BlockExtraction. Tests look up one method, turn
 * its steps into short strings with render and compare them, then check by identity that
 * arguments, receivers and results are the very step objects in the list. A branching method keeps
 * an error that surfaces when its result is asked for.
 */
package com.zalviren.tir.extraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.util.MethodSignature;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BlockExtractorTest {
    private static final String SAMPLES = ExtractionSamples.class.getName();
    /**
     * Filled once in extractSamples and only read after that; keys name the sample class, the
     * method and its descriptor.
     */
    private static Map<MethodSignature, BlockExtraction> extracted;

    @BeforeAll
    static void extractSamples() throws Exception {
        Path classFile = Path.of(ExtractionSamples.class.getResource("ExtractionSamples.class").toURI());
        // The stream is closed once extract returns or throws.
        try (FileInputStream in = new FileInputStream(classFile.toFile())) {
            extracted = new BlockExtractor(new TypeResolver2(ExtractionSamples.class.getClassLoader())).extract(in);
        }
    }

    private static BlockExtraction method(String name, String descriptor) {
        return extracted.get(new MethodSignature(SAMPLES, name, descriptor));
    }

    /** One line per step: a literal, or the called method's name with its arguments' lines. */
    private static String render(Step step) {
        // Immediates render as their literal; any other step is cast to Invocation, so a step of
        // another kind would fail with ClassCastException.
        if (step instanceof ImmediateExpr) {
            return ((ImmediateExpr) step).valueLiteral();
        }
        Invocation call = (Invocation) step;
        // Receivers are not rendered, only arguments, so calls on a receiver show as name().
        return call.getExecutable().getName()
                + call.getArguments().stream().map(BlockExtractorTest::render).collect(Collectors.joining(", ", "(", ")"));
    }

    private static List<String> render(List<Step> steps) {
        return steps.stream().map(BlockExtractorTest::render).collect(Collectors.toList());
    }

    @Test
    void extractsTheStepsAndResultOfAStraightLineMethod() {
        BlockExtraction max = method("max", "()I");
        // The result is the last step, the max call.
        assertEquals(List.of("1", "2", "max(1, 2)"), render(max.getChildren()));
        assertSame(max.getChildren().get(2), max.getResult().orElseThrow());
        // The call's first argument is the same object as step 0, not a copy of it.
        assertSame(max.getChildren().get(0), ((Invocation) max.getChildren().get(2)).getArguments().get(0));

        // Expects the keys in this order, including the constructor and the branching sign method.
        assertEquals(List.of("<init>", "max", "subtractAfterLong", "reversed", "sign"),
                extracted.keySet().stream().map(MethodSignature::getMethodName).collect(Collectors.toList()));
    }

    @Test
    void callsKeepArgumentOrderReceiversAndParameterSlots() {
        // The int parameter sits in slot 3, behind the receiver and the two slots of the long one.
        BlockExtraction subtract = method("subtractAfterLong", "(JI)I");
        List<Step> steps = subtract.getChildren();
        // The parameters appear as steps rendered 0L and 0, and 3 is a literal.
        assertEquals(List.of("0L", "0", "3", "subtractExact(0, 3)"), render(steps));
        // subtractExact takes the int parameter, read from slot 3, as its first argument.
        assertSame(steps.get(1), ((Invocation) steps.get(3)).getArguments().get(0));

        // NEW and its DUP give one constructor step, which is the receiver of the next call.
        BlockExtraction reversed = method("reversed", "()Ljava/lang/String;");
        steps = reversed.getChildren();
        // The constructor call renders as its class name with its argument.
        assertEquals(List.of("\"ab\"", "java.lang.StringBuilder(\"ab\")", "reverse()", "toString()"), render(steps));
        assertSame(steps.get(1), ((Invocation) steps.get(2)).getTarget());
        // The final toString call is the method's result.
        assertSame(steps.get(3), reversed.getResult().orElseThrow());
    }

    @Test
    void aBranchingMethodGivesItsExtractionError() {
        BlockExtraction sign = method("sign", "(I)I");
        // The error is raised only when getResult is called; looking the extraction up does not
        // throw.
        AssertionError error = assertThrows(AssertionError.class, sign::getResult);
        assertEquals("BlockExtraction has an error: Cannot extract branching methods", error.getMessage());
    }
}
