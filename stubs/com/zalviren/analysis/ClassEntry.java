// Replacement for outside code (the host's code index, see CodeInformation): one indexed class,
// with its class file header as ASM reads it.
package com.zalviren.analysis;

import org.objectweb.asm.tree.ClassNode;

public final class ClassEntry {
    /** The class's binary name. */
    public final String className;
    /** The class file without code (info.access holds the class's access flags). */
    public final ClassNode info;

    ClassEntry(final String className, final ClassNode info) {
        this.className = className;
        this.info = info;
    }
}
