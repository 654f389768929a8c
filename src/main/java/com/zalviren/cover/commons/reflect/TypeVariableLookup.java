package com.zalviren.cover.commons.reflect;

import org.objectweb.asm.Type;

/** Conversions between the forms of class names: binary, internal, canonical and resource names. */
public final class TypeVariableLookup {
  private TypeVariableLookup() {}

  /** "a.b.C" gives the internal name "a/b/C". */
  public static String toInternalName(final String className) {
    // Only dots are replaced and '$' stays, so "a.B$C" gives "a/B$C".
    return className.replace('.', '/');
  }

  /** The internal name of the class, for example "a/b/C". */
  public static String internalName(final Class<?> type) {
    return Type.getInternalName(type);
  }

  /** The JVM descriptor of the class, for example "Ljava/lang/String;" or "[I". */
  public static String signatureOf(final Class<?> type) {
    return Type.getDescriptor(type);
  }

  /**
   * The name of the class as written in source, nested classes joined by '.'; its binary name if
   * it has no canonical name (local and anonymous classes).
   */
  public static String forClass(final Class<?> type) {
    final String canonicalName = type.getCanonicalName();
    // Local and anonymous classes have no canonical name, so a binary name such as "a.B$1" is
    // returned.
    return canonicalName != null ? canonicalName : type.getName();
  }

  /**
   * The key under which classes related to {@code className} are found: its simple name, without
   * package and outer classes.
   */
  public static String lookup(final String className) {
    // Example: "a.b.Outer$Inner" gives "Inner". A name with neither '.' nor '$' is returned whole.
    return className.substring(
        Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
  }

  /** The binary name of the class, as {@link Class#getName()} gives it. */
  public static String binaryName(final Class<?> type) {
    return type.getName();
  }

  /** The resource holding the class file of "a.b.C": "a/b/C.class". */
  public static String resourceName(final String className) {
    // The '$' of nested classes stays, so "a.B$C" gives "a/B$C.class".
    return toInternalName(className) + ".class";
  }
}
