package com.zalviren.tir.utils;

import com.zalviren.tir.typeterm.ClassTypeTerm;

public class TestClassForwardDeclaration {
    /**
     * The type term for this test class is built once, when the class is first loaded, and shared
     * by every user.
     */
    public static final ClassTypeTerm TYPE_TERM =
        new ClassTypeTerm(TestClassForwardDeclaration.class);

    /**
     * Checks whether the class name, in dotted or slash-separated form, matches the binary
     * name or the signature of this class.
     */
    public static boolean matchesClassName(String className) {
        // Both separators are accepted, so "com/zalviren/tir/utils/TestClassForwardDeclaration"
        // matches after '/' is replaced by '.'.
        return className.equals(TYPE_TERM.getBinaryName()) ||
            className.equals(TYPE_TERM.toSpec().getSignature()) ||
            className.replace('/', '.').equals(TYPE_TERM.getBinaryName()) ||
            className.replace('/', '.').equals(TYPE_TERM.toSpec().getSignature());
    }
}
