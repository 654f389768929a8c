package com.zalviren.cover.commons.reflect;

import com.google.common.primitives.Primitives;
import com.zalviren.util.MethodSignature;
import com.zalviren.util.ReflectionUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;

/** Reflective lookups of classes and their members. */
public final class ReflectionLookup {
  private ReflectionLookup() {}

  /** The wrapper class of a primitive class; any other class is returned unchanged. */
  public static <T> Class<T> box(final Class<T> type) {
    // A primitive class maps to its wrapper, for example int to Integer.
    return Primitives.wrap(type);
  }

  /** The primitive class of a wrapper class; any other class is returned unchanged. */
  public static <T> Class<T> unbox(final Class<T> type) {
    return Primitives.unwrap(type);
  }

  /** The binary names of the given classes. */
  public static Set<String> toClassNames(final Collection<ClassName> classNames) {
    // This keeps the collection's iteration order and drops duplicate names.
    return classNames.stream()
        .map(ClassName::getQualifiedClassName)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /** The class itself and all its superclasses and superinterfaces, at any depth. */
  public static Set<Class<?>> getAllSupertypes(final Class<?> type) {
    // Breadth-first: the class, then its superclass and interfaces, then theirs. For an interface
    // Object is left out, since its getSuperclass is null.
    final Set<Class<?>> supertypes = new LinkedHashSet<>();
    final Deque<Class<?>> pending = new ArrayDeque<>();
    pending.add(type);
    while (!pending.isEmpty()) {
      final Class<?> current = pending.poll();
      // The set both records the order and stops a type reached along several paths from being
      // expanded twice.
      if (supertypes.add(current)) {
        if (current.getSuperclass() != null) {
          pending.add(current.getSuperclass());
        }
        pending.addAll(Arrays.asList(current.getInterfaces()));
      }
    }
    return supertypes;
  }

  /** The class of arrays of {@code componentType}. */
  public static Class<?> arrayClassOf(final Class<?> componentType) {
    // A zero-length array is made only to get its class. A component type of void throws
    // IllegalArgumentException.
    return Array.newInstance(componentType, 0).getClass();
  }

  /** The constructor if the name is "&lt;init&gt;", otherwise the method of that name. */
  public static Executable findExecutable(
      final Class<?> type, final String name, final Class<?>... parameterTypes) {
    // Only the exact JVM name "<init>" selects a constructor. Any other name, "<clinit>" too, is
    // looked up as a method.
    return name.equals("<init>")
        ? ReflectionUtil.findDeclaredConstructor(type, parameterTypes)
        : ReflectionUtil.findMethod(type, name, parameterTypes);
  }

  /** The parameter classes of a JVM method descriptor, loaded through {@code loader}. */
  public static Class<?>[] parseParameterTypes(final String descriptor, final ClassLoader loader) {
    // Example: "(I[Ljava/lang/String;)J" has two parameter types, int and String[]. The return
    // type is not read.
    return resolveParameterTypes(Type.getArgumentTypes(descriptor), loader);
  }

  /** The classes of the given parameter types, loaded through {@code loader}. */
  public static Class<?>[] resolveParameterTypes(
      final Type[] parameterTypes, final ClassLoader loader) {
    // The result holds one class per parameter, in descriptor order; with no parameters it is an
    // empty array.
    final Class<?>[] classes = new Class<?>[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      classes[i] = ReflectionUtil.toClass(parameterTypes[i], loader);
    }
    return classes;
  }

  /** The signature of the executable, for example "a.b.C.m:(I)V". */
  public static String getSignature(final Executable executable) {
    return MethodSignature.of(executable).toSignatureString();
  }

  /** A readable name of the executable, for example "C.m(int, String)". */
  public static String displayName(final Executable executable) {
    // Simple names drop packages, so parameters of the same simple name print alike. A constructor
    // prints as "C.<init>(...)".
    return executable.getDeclaringClass().getSimpleName()
        + "."
        + (executable instanceof Constructor ? "<init>" : executable.getName())
        + Arrays.stream(executable.getParameterTypes())
            .map(Class::getSimpleName)
            .collect(Collectors.joining(", ", "(", ")"));
  }

  /** The access bits (public, protected, private; none for package access) of the modifiers. */
  public static Integer getAccessLevel(final int modifiers) {
    // Example: public static final (0x19) gives 1, which is PUBLIC. Package access gives 0.
    return modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE);
  }

  /**
   * Every method the class declares or inherits, of any access: its own first, then those of its
   * superclasses and superinterfaces. Static methods of superinterfaces are not inherited and are
   * left out.
   */
  public static List<Method> getAllMethods(final Class<?> type) {
    // The class's own methods come first. An override and the method it overrides are distinct
    // Method objects, so both are listed.
    final Set<Method> methods = new LinkedHashSet<>(Arrays.asList(type.getDeclaredMethods()));
    for (final Class<?> supertype : getAllSupertypes(type)) {
      for (final Method method : supertype.getDeclaredMethods()) {
        // Static methods of superclasses are kept. An interface's own static methods are kept too,
        // because they were added before this filter.
        if (!(supertype.isInterface() && Modifier.isStatic(method.getModifiers()))) {
          methods.add(method);
        }
      }
    }
    // The result is a new, modifiable list.
    return new ArrayList<>(methods);
  }

  /** The constructors the class declares, of any access. */
  public static List<Constructor<?>> getConstructors(final Class<?> type) {
    // Arrays.asList gives a fixed-size list, so adding to it throws.
    return Arrays.asList(type.getDeclaredConstructors());
  }

  /** The interfaces the class directly implements (or, for an interface, extends), in order. */
  public static List<Class<?>> getInterfaces(final Class<?> type) {
    return Arrays.asList(type.getInterfaces());
  }

  /**
   * The kind of a class: 1 for a top-level or static member class, 2 for an inner (non-static
   * member) class, 3 for a local class, 4 for an anonymous class.
   */
  public static int getClassKind(final Class<?> type) {
    // Anonymous and local classes are tested before member classes. Primitive, array and top-level
    // classes fall through to 1.
    if (type.isAnonymousClass()) {
      return 4;
    }
    if (type.isLocalClass()) {
      return 3;
    }
    if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers())) {
      return 2;
    }
    return 1;
  }

  /**
   * Whether a class of that binary name can be loaded at all: "package-info" and "module-info"
   * name no class.
   */
  public static boolean isLoadable(final String className) {
    // Only the part after the last dot is compared. A name without a dot is taken whole.
    final String simpleName = className.substring(className.lastIndexOf('.') + 1);
    return !simpleName.equals("package-info") && !simpleName.equals("module-info");
  }
}
