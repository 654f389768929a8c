/*
 * Reads a method's or constructor's parameter names from the LocalVariableTable in its declaring
 * class's bytecode, using ASM. readParamNames loads the class file as a resource and runs a
 * ClassReader through MethodFinder. MethodFinder hands a LocalVariableCollector to the method
 * whose name and descriptor match. The collector maps each parameter's local-variable slot to its
 * position and fills in names as table entries arrive. The result is null when the class file is
 * missing, parsing throws, no method matches, or any parameter is left unnamed.
 */
package com.zalviren.tir.utils;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ExecutableParamNames {
    public static List<String> readParamNames(Executable executable) {
        Class<?> clazz = executable.getDeclaringClass();
        String name = clazz.getName();
        int x;
        // getResourceAsStream resolves a name without a leading slash relative to the class's
        // package, so only the part after the last dot is kept. A nested class keeps its $ form,
        // so a.b.Outer$In becomes Outer$In.class.
        if ((x = name.lastIndexOf('.')) != -1) {
            name = name.substring(x + 1);
        }
        name += ".class";
        try (InputStream input = clazz.getResourceAsStream(name)) {
            if (input == null) {
                return null;
            }
            ClassReader reader = new ClassReader(input);
            MethodFinder finder = new MethodFinder(executable);
            // Flags 0 keep debug attributes, so visitLocalVariable receives the LocalVariableTable
            // entries.
            reader.accept(finder, 0);
            return finder.getParamNames();
        } catch (Exception ex) {
            // This also catches the RuntimeExceptions the visitors throw for a repeated method or
            // table entry, which turns them into null.
            return null;
        }
    }

    static final class MethodFinder extends ClassVisitor {
        private final Executable executable;
        private final String methodName, methodDescriptor;
        private LocalVariableCollector collector;

        public MethodFinder(Executable executable) {
            super(Opcodes.ASM7);
            this.executable = executable;
            // In bytecode, constructors are named <init>; together with the descriptor, this picks
            // out one overload.
            methodName = executable instanceof Constructor ? "<init>" : executable.getName();
            methodDescriptor = (executable instanceof Constructor ? Type.getConstructorDescriptor((Constructor) executable) : Type.getMethodDescriptor((Method) executable));
        }

        @Override
        public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            if (!name.equals(methodName) || !desc.equals(methodDescriptor)) {
                return null;
            }
            if (collector != null) {
                throw new RuntimeException("Visited same executable twice?");
            }
            collector = new LocalVariableCollector();
            return collector;
        }

        public final List<String> getParamNames() {
            // Null when no method in the class matched both the name and the descriptor.
            if (collector == null) {
                return null;
            }
            return collector.getNames();
        }

        final class LocalVariableCollector extends MethodVisitor {
            private ArrayList<String> paramNames = new ArrayList<>();
            private HashMap<Integer, Integer> slotToIndex = new HashMap<>();
            private MethodFinder owner;

            public LocalVariableCollector() {
                super(Opcodes.ASM7);
                owner = MethodFinder.this;

                for (int i = 0, len = owner.executable.getParameterTypes().length; i < len; i++) {
                    // Pre-filling with nulls lets visitLocalVariable set names by parameter index,
                    // in whatever order the entries come.
                    paramNames.add(null);
                }
                mapSlots();
            }

            // maps each parameter's local variable slot to its parameter index
            private void mapSlots() {
                // Instance methods and constructors keep this in slot 0, so their parameters start
                // at 1. Example, instance method (int, long, String): slot 1 maps to 0, slot 2 to
                // 1, and slot 4 to 2, because a long takes two slots.
                int slot = ((owner.executable.getModifiers() & Modifier.STATIC) != 0 ? 0 : 1);
                int index = 0;
                for (Class<?> type : owner.executable.getParameterTypes()) {
                    slotToIndex.put(slot, index);
                    slot += (type == long.class || type == double.class ? 2 : 1);
                    index++;
                }
            }

            @Override
            public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
                Integer paramIndex;
                // Entries for slots that are not parameters, such as this or later locals, are
                // ignored.
                if ((paramIndex = slotToIndex.get(index)) == null) {
                    return;
                }
                if (paramNames.get(paramIndex) != null) {
                    throw new RuntimeException("Visited same LVT entry twice?");
                }
                paramNames.set(paramIndex, name);
            }

            public final List<String> getNames() {
                // Null unless every parameter received a name; with no parameters, the empty list
                // is returned.
                for (String name : paramNames) {
                    if (name == null) {
                        return null;
                    }
                }
                return paramNames;
            }
        }
    }
}
