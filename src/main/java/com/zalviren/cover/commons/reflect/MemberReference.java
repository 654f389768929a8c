package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Type;

/**
 * A method or constructor by its name and JVM descriptor, without the class that declares it.
 * Constructors are named "&lt;init&gt;".
 */
public final class MemberReference {
  public final String name;
  /** The parameter types, read from the descriptor. */
  public final Type[] parameterTypes;

  /**
   * Only the name and the descriptor take part in equals and hashCode. parameterTypes is derived
   * from the descriptor.
   */
  private final String descriptor;

  private MemberReference(final String name, final String descriptor) {
    this.name = name;
    this.descriptor = descriptor;
    this.parameterTypes = Type.getArgumentTypes(descriptor);
  }

  public static MemberReference of(final String name, final String descriptor) {
    return new MemberReference(name, descriptor);
  }

  public static MemberReference of(final Executable executable) {
    // Constructors always get the JVM name "<init>", so they compare equal to references read from
    // descriptors.
    if (executable instanceof Constructor<?>) {
      return new MemberReference(
          "<init>", Type.getConstructorDescriptor((Constructor<?>) executable));
    }
    // Any Executable that is not a Constructor is cast to Method here.
    return new MemberReference(
        executable.getName(), Type.getMethodDescriptor((Method) executable));
  }

  /** Equal when both name and descriptor (parameter and return types) are equal. */
  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MemberReference)) {
      return false;
    }
    final MemberReference other = (MemberReference) o;
    // Two members with the same name and parameters but different return types are unequal.
    return name.equals(other.name) && descriptor.equals(other.descriptor);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(name, descriptor);
  }

  @Override
  public final String toString() {
    // Example: "<init>(Ljava/lang/String;)V" for a constructor taking a String.
    return name + descriptor;
  }
}
