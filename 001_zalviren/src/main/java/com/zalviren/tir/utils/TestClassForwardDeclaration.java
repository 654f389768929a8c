package com.zalviren.tir.utils;

import com.zalviren.tir.typeterm.ClassTypeTerm;

public class TestClassForwardDeclaration {
    /**
     * The type term for this test class is built once, when the class is first loaded, and shared
     * by every user.
     */
    public static final ClassTypeTerm LOGGER =
        new ClassTypeTerm(TestClassForwardDeclaration.class);
}
