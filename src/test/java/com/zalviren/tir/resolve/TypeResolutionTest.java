package com.zalviren.tir.resolve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.tir.Calc;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.ResolvedExecutable;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TypeResolutionTest {
    private final TypeResolver2 resolver = new TypeResolver2(getClass().getClassLoader());

    @Test
    void resolvesClassesGenericsMethodsAndSignatures() {
        assertEquals(JavaType.ofRaw(Calc.class), resolver.resolveClass("com.zalviren.tir.Calc"));
        JavaType listOfString = resolver.resolveGeneric("java.util.List", List.of(JavaType.STRING));
        assertEquals(List.class, listOfString.getRawClass());
        assertArrayEquals(new JavaType[] {JavaType.STRING}, listOfString.getTypeArguments());
        assertEquals("java.util.List<java.lang.String>", listOfString.toString());

        JavaType arrayListOfString = resolver.resolveGeneric("java.util.ArrayList", List.of(JavaType.STRING));
        ResolvedExecutable get = resolver.resolveMethod(arrayListOfString, "get", "(I)Ljava/lang/Object;", null);
        assertEquals(JavaType.STRING, get.getReturnType());

        assertEquals(listOfString, resolver.parseSignature("Ljava/util/List<Ljava/lang/String;>;"));
    }

    @Test
    void aMissingClassIsReportedAsBaseException() {
        BaseException e = assertThrows(BaseException.class, () -> resolver.resolveClass("com.zalviren.tir.NoSuchClass"));
        System.out.println("MSG " + e.getMessage());
    }
}
