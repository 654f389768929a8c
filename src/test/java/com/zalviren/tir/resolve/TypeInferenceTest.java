package com.zalviren.tir.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.analysis.CodeInformation;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import java.util.List;
import org.junit.jupiter.api.Test;

class TypeInferenceTest {
    private final ClassLoader loader = getClass().getClassLoader();

    @Test
    void instantiatesABoundedClassWithAClosedArgumentWithinTheBound() {
        CodeInformation code = new CodeInformation(loader, List.of(InferBox.class.getName()));
        ClassTypeTerm box = new TypeInstantiator("com.zalviren.tir.resolve", loader, code)
                .resolveTypeArguments(InferBox.class);
        System.out.println("BOX " + box);
        assertEquals(InferBox.class, box.getRawClass());
        assertTrue(box.freeVariables().isEmpty());
        TypeTerm argument = box.arguments()[0];
        assertTrue(Number.class.isAssignableFrom(argument.asClass().orElseThrow()));
    }
}
