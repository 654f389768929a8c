// Replacement for outside code (the host's code index, see analysis.CodeInformation): the binary
// name of a class the index found (package tir.resolve, where TypeInstantiator names it).
package com.zalviren.tir.resolve;

import java.util.Objects;

public final class BinaryName {
    /** The class's binary name, as Class.forName takes it. */
    public final String className;

    public BinaryName(final String className) {
        this.className = className;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BinaryName && className.equals(((BinaryName) other).className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className);
    }
}
