/*
 * Identifies a JVM method by class name, method name and descriptor, with constructors named
 * "<init>". Instances come from a "Class.method:descriptor" string through parse or from
 * reflection through of, and toSignatureString writes the string form back. Equality, hashing and
 * ordering all use the three fields. resolve maps the descriptor back to Class objects through
 * ReflectionUtil.toClass and looks the member up reflectively.
 */
package com.zalviren.util;

import com.zalviren.tir.TirRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Type;

/**
 * compareTo casts its argument, so it must be another MethodSignature or a ClassCastException
 * follows.
 */
public final class MethodSignature implements Comparable {
  /** Fully-qualified class name with periods '.' used as separators. */
  public final String className;

  public final String methodName;
  public final String descriptor;

  public MethodSignature(String className, String methodName, String descriptor) {
    // Any null part throws NullPointerException at construction, so later methods never see null
    // fields.
    this.className = Objects.requireNonNull(className); // class names cannot be null
    this.methodName = Objects.requireNonNull(methodName); // method name cannot be null
    this.descriptor = Objects.requireNonNull(descriptor); // jvm descriptors cannot be null
  }

  /**
   * Parse a JBMC-style method signature.
   */
  public static MethodSignature parse(String signature) {
    int colon = signature.indexOf(':');
    // Rejecting a trailing colon keeps the descriptor non-empty before charAt(0) is read.
    if (colon == -1 || colon == signature.length() - 1) {
      throw new IllegalArgumentException(
          "'" + signature + "': illegal JBMC method signature");
    }
    String descriptor = signature.substring(colon + 1);

    if (descriptor.charAt(0) != '(') {
      throw new IllegalArgumentException("'" + signature + "': descriptor should start with '('");
    }

    // The split uses the last dot before the colon: "a.b.C.m:(I)V" has its colon at 7 and last dot
    // at 5, giving class "a.b.C", method "m" and descriptor "(I)V". A dot at or after the colon is
    // rejected.
    int separator = signature.lastIndexOf('.');
    if (separator == -1 || separator >= colon) {
      throw new IllegalArgumentException(
          "'" + signature + "': illegal JBMC method signature");
    }
    return new MethodSignature(signature.substring(0, separator),
        signature.substring(separator + 1, colon), descriptor);
  }

  /**
   * Construct a {@code MethodSignature} of class member.
   */
  public static MethodSignature of(Executable exec) {
    Type type;
    String name;
    // Constructors get the name "<init>", which isConstructor and resolve test for.
    if (exec instanceof Method) {
      type = Type.getType((Method) exec);
      name = exec.getName();
    } else if (exec instanceof Constructor<?>) {
      type = Type.getType((Constructor<?>) exec);
      name = "<init>";
    } else {
      throw new AssertionError("Executable is not Method or Constructor!");
    }
    // getName gives nested classes with '$', for example "a.b.Outer$Inner", which format then
    // splits.
    String className = exec.getDeclaringClass().getName(); // includes package name
    return new MethodSignature(className, name, type.getDescriptor());
  }

  public final String getMethodName() {
    return methodName;
  }

  public final String getDescriptor() {
    return descriptor;
  }

  public final boolean isConstructor() {
    return methodName.equals("<init>");
  }

  /** How {@link #format} writes the class. */
  public enum NameFormat {
    /** The class without its package, nested classes joined by '.'. */
    UNQUALIFIED
  }

  /**
   * For example "Outer.Inner.m" for a method, and "Outer.Inner" for a constructor.
   */
  public final String format(NameFormat nameFormat) {
    // For "a.b.Outer$Inner" this gives "Outer.Inner", so method m formats as "Outer.Inner.m"; a
    // class name with no dot is kept whole.
    final String simpleClassName =
        className.substring(className.lastIndexOf('.') + 1).replace('$', '.');
    return isConstructor() ? simpleClassName : simpleClassName + "." + methodName;
  }

  /** For example "a.b.C.m(int, java.lang.String)". */
  public final String getDisplayName() {
    final StringBuilder builder =
        new StringBuilder(className).append('.').append(methodName).append('(');
    // The descriptor "(ILjava/lang/String;)V" yields the arguments "int, java.lang.String"; the
    // return type is left out.
    final Type[] argumentTypes = Type.getArgumentTypes(descriptor);
    for (int i = 0; i < argumentTypes.length; i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append(argumentTypes[i].getClassName());
    }
    return builder.append(')').toString();
  }

  @Override
  public final int hashCode() {
    // The hash uses the same three fields as equals, so equal signatures hash alike.
    return Objects.hash(className, methodName, descriptor);
  }

  @Override
  public final boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof MethodSignature)) {
      return false;
    }
    MethodSignature miOther = (MethodSignature) other;
    return
        Objects.equals(className, miOther.className) &&
            Objects.equals(methodName, miOther.methodName) &&
            Objects.equals(descriptor, miOther.descriptor);
  }

  /**
   * Attempt to resolve a method signature, given a classloader.
   */
  public final Executable resolve(ClassLoader loader) {
    try {
      // Passing false loads the class without running its static initializer. Only members
      // declared in this class are found, not inherited ones. A missing class or member, including
      // one reported from ReflectionUtil.toClass, is rethrown as TirRuntimeException.
      final Class<?> parent = Class.forName(className, false, loader);
      final Type[] argumentTypes = Type.getArgumentTypes(descriptor);
      final Class<?>[] argument = new Class<?>[argumentTypes.length];
      for (int i = 0; i < argumentTypes.length; i++) {
        argument[i] = ReflectionUtil.toClass(argumentTypes[i], loader);
      }
      if (methodName.equals("<init>")) {
        return parent.getDeclaredConstructor(argument);
      } else {
        return parent.getDeclaredMethod(methodName, argument);
      }
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new TirRuntimeException(e);
    }
  }

  @Override
  public final String toString() {
    final String format = "class '%s', method '%s', descriptor '%s'";
    return String.format(format, className, methodName, descriptor);
  }

  /**
   * Return the JBMC method signature string representation.
   */
  public final String toSignatureString() {
    // This is the form parse reads, so with dot-free method names the output parses back to an
    // equal signature.
    return className + "." + methodName + ":" + descriptor;
  }

  @Override
  public final int compareTo(Object o) {
    MethodSignature other = (MethodSignature) o;
    // Ordering compares the class, then the method name, then the descriptor, which keeps it
    // consistent with equals.
    int cn = className.compareTo(other.className);
    if (cn == 0) {
      cn = methodName.compareTo(other.methodName);
    }
    if (cn == 0) {
      cn = descriptor.compareTo(other.descriptor);
    }
    return cn;
  }
}
