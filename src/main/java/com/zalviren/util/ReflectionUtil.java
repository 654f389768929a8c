package com.zalviren.util;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.objectweb.asm.Type;
import org.slf4j.Logger;

public class ReflectionUtil {
  private ReflectionUtil() {}

  private static final Logger logger = Loggers.getLogger(ReflectionUtil.class);

  /**
   * Ties on name are broken by the string form of the parameter types, so overloads sort in a
   * stable order. Return types are ignored.
   */
  public static final Comparator<Executable> executableComparator =
      (m1, m2) -> {
        int compare = m1.getName().compareTo(m2.getName());
        if (compare != 0) {
          return compare;
        }
        compare =
            Arrays.toString(m1.getParameterTypes())
                .compareTo(Arrays.toString(m2.getParameterTypes()));
        return compare;
      };

  static {
    Comparator<Field> fieldComparator =
        (field1, field2) -> field1.getName().compareTo(field2.getName());
  }

  /** Attempt to find a method declared in the class, even if not public. */
  public static Method findDeclaredMethod(
      final Class<?> klass, final String name, final Class<?>... args) {
    Method method = null;
    try {
      method = klass.getDeclaredMethod(name, args);
    } catch (final NoSuchMethodException e) {
      // Ignore
    }
    return method;
  }

  /**
   * Attempt to find a method in the class or super classes that is assignable to it. If multiple
   * matching methods are found, an arbitrary choice is made which one is returned.
   */
  public static Method findMethod(
      final Class<?> klass, final String name, final Class<?>... args) {
    // Depth-first search over the superclass and interface graph. The seen set stops interfaces
    // reached by more than one path from being searched twice.
    Method method;
    Class<?> look;
    Stack<Class<?>> stack = new Stack<>();
    Set<Class<?>> seen = new HashSet<>();
    stack.add(klass); // DFS
    while (!stack.empty()) {
      look = stack.pop();
      if (look != null && !seen.contains(look)) {
        seen.add(look);
        try {
          method = look.getDeclaredMethod(name, args);
          // A private or static method counts only when declared on the starting class itself. In
          // a supertype it is skipped and the search carries on upward.
          if (!(Modifier.isPrivate(method.getModifiers())
                  || Modifier.isStatic(method.getModifiers()))
              || klass == look) {
            return method;
          } else {
            // details of a private or static candidate found in a supertype
            Object[] skippedMethod = {
                name, klass.getName(),
                Arrays.stream(args).map(Class::getName).collect(Collectors.joining(", ")), method};
          }
        } catch (final NoSuchMethodException e) {
          // Ignore
        }
        if (look.getSuperclass() != null) {
          stack.add(look.getSuperclass());
        }
        if (look.getInterfaces() != null) {
          stack.addAll(Arrays.asList(look.getInterfaces()));
        }
      }
    }
    // Reached when no class in the hierarchy offers a usable match.
    throw new RuntimeException(
        String.format("Cannot lookup %s.%s", klass.getCanonicalName(), name));
  }

  /** Attempt to find a constructor declared in the class, even if not public. */
  public static Constructor<?> findDeclaredConstructor(
      final Class<?> klass, final Class<?>... args) {
    try {
      return klass.getDeclaredConstructor(args);
    } catch (final NoSuchMethodException e) {
      throw new RuntimeException(
          String.format(
              "Unable to find constructor: class '%s', args %s", klass.getName(), Arrays.asList(args)),
          e);
    }
  }

  /**
   * Will attempt to find and self-resolve any bridge methods it found. Needs runtime argument types
   * in order to resolve them. If unable to, throws a RuntimeException.
   */
  public static Method resolvePublicMethod(
      final Class<?> clazz,
      final String name,
      final Class<?>[] paramTypes,
      final JavaType[] argTypes) {
    try {
      final Method found = clazz.getMethod(name, paramTypes);
      // A bridge method forwards to a more specific overload, so the real target is found by
      // checking the runtime argument types.
      if (found.isBridge()) {
        if (argTypes == null) {
          throw new RuntimeException(
              "Resolving method "
                  + name
                  + " of class "
                  + clazz
                  + " yielded a bridge method. Without actual arg types we can't determine its target.");
        }
        // The first non-bridge, non-synthetic public method whose parameters accept every argument
        // wins. The order of getMethods is unspecified, so with several candidates the choice is
        // arbitrary.
        for (final Method method : found.getDeclaringClass().getMethods()) {
          if (method.getName().equals(name)
              && !method.isBridge()
              && !method.isSynthetic()
              && (method.getModifiers() & Modifier.PUBLIC) != 0
              && argumentsMatch(method.getParameterTypes(), argTypes)) {
            return method;
          }
        }
        throw new RuntimeException("Couldn't find a compatible bridge method specialisation");
      }

      return found;
    } catch (final NoSuchMethodException e) {
      throw new RuntimeException(
          String.format(
              "Unable to find public method: class '%s', name '%s', args %s",
              clazz.getName(), name, Arrays.asList(paramTypes)));
    }
  }

  /**
   * Passing null argument types makes any bridge result throw instead of being resolved.
   */
  public static Method getPublicMethod(
      final Class<?> clazz, final String name, final Class<?>... paramTypes) {
    return resolvePublicMethod(clazz, name, paramTypes, null);
  }

  /** Tests if a given signature's parameters could be assigned by a collection of argument types. */
  private static boolean argumentsMatch(final Class<?>[] params, final JavaType[] argTypes) {
    // The parameter count must equal the argument count, and each parameter must accept its
    // argument.
    if (params.length != argTypes.length) {
      return false;
    }
    for (int i = 0; i < argTypes.length; i++) {
      if (!params[i].isAssignableFrom(argTypes[i].getRawClass())) {
        return false;
      }
    }
    return true;
  }

  /** Given an ASM `Type`, return the associated Java `Class`. */
  @SneakyThrows
  public static Class<?> toClass(final Type type, final ClassLoader loader) {
    switch (type.getSort()) {
      case Type.VOID:
        return Void.TYPE;
      case Type.BOOLEAN:
        return Boolean.TYPE;
      case Type.CHAR:
        return Character.TYPE;
      case Type.BYTE:
        return Byte.TYPE;
      case Type.SHORT:
        return Short.TYPE;
      case Type.INT:
        return Integer.TYPE;
      case Type.FLOAT:
        return Float.TYPE;
      case Type.LONG:
        return Long.TYPE;
      case Type.DOUBLE:
        return Double.TYPE;
      case Type.ARRAY:
        // For arrays Class.forName expects the descriptor with dots, for example
        // "[Ljava.lang.String;".
        final String internal = type.getDescriptor().replace('/', '.');
        // "If the name denotes an array class, the component type of the array class is loaded but
        // not initialized."
        return Class.forName(internal, false, loader);
      case Type.OBJECT:
        return Class.forName(type.getClassName(), false, loader);
    }
    // Reached for METHOD types, which have no Class.
    throw new AssertionError(type.getSort() + ": invalid ASM type sort");
  }

  public static Class<?> loadClassByName(String className, ClassLoader loader)
      throws ClassNotFoundException {
    // Primitive names must be special-cased because Class.forName cannot load them.
    switch (className) {
      case "void":
        return Void.TYPE;
      case "boolean":
        return Boolean.TYPE;
      case "char":
        return Character.TYPE;
      case "byte":
        return Byte.TYPE;
      case "int":
        return Integer.TYPE;
      case "short":
        return Short.TYPE;
      case "long":
        return Long.TYPE;
      case "float":
        return Float.TYPE;
      case "double":
        return Double.TYPE;
      default:
        final String internal = className.replace("/", ".");
        // "If the name denotes an array class, the component type of the array class is loaded but
        // not initialized."
        return Class.forName(internal, false, loader);
    }
  }

  public static Field findDeclaredField(final Class<?> clazz, final String name)
      throws NoSuchFieldException {
    // The search walks superclasses only, so fields declared on interfaces are never found.
    for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
      try {
        return current.getDeclaredField(name);
      } catch (final NoSuchFieldException e) {
        // Try again with the super class.
      }
    }
    throw new NoSuchFieldException(
        String.format("Couldn't find field %s in %s", name, clazz.getName()));
  }

  /**
   * Collects every superinterface reachable through getInterfaces, at any depth. A type with null
   * interfaces gives an empty set.
   */
  public static Set<JavaType> getAllNested(JavaType rt) {
    JavaType[] interfaces = rt.getInterfaces();

    if (interfaces == null) {
      return Collections.emptySet();
    }

    Set<JavaType> allInterfaces = new HashSet<>();
    for (JavaType parent : interfaces) {
      allInterfaces.add(parent);
      allInterfaces.addAll(getAllNested(parent));
    }

    return allInterfaces;
  }

  /**
   * Format the descriptor to boxed string
   *
   * <p>e.g.
   *
   * <ol>
   *   <li>int -> Ljava/lang/Integer;
   * </ol>
   */
  public static String toBoxedDescriptor(final String typeName) {
    // Both the Java keyword and the one-letter descriptor are accepted. Any other input is
    // returned unchanged.
    switch (typeName) {
      case "void":
      case "V":
        return "Ljava/lang/Void;";
      case "boolean":
      case "Z":
        return "Ljava/lang/Boolean;";
      case "byte":
      case "B":
        return "Ljava/lang/Byte;";
      case "char":
      case "C":
        return "Ljava/lang/Character;";
      case "short":
      case "S":
        return "Ljava/lang/Short;";
      case "int":
      case "I":
        return "Ljava/lang/Integer;";
      case "long":
      case "J":
        return "Ljava/lang/Long;";
      case "float":
      case "F":
        return "Ljava/lang/Float;";
      case "double":
      case "D":
        return "Ljava/lang/Double;";
      default:
        // case of Array or Object type which can be processed as is
        return typeName;
    }
  }

  /**
   * Format Java type name to JBMC format primitive name.
   *
   * <p>e.g.
   *
   * <ol>
   *   <li>java.lang.Integer --> int
   * </ol>
   */
  public static String toPrimitiveName(final String typeName) {
    // Only exact boxed class names are mapped. Anything else is returned as is.
    switch (typeName) {
      case "java.lang.Void":
        return "void";
      case "java.lang.Boolean":
        return "boolean";
      case "java.lang.Character":
        return "char";
      case "java.lang.Byte":
        return "byte";
      case "java.lang.Short":
        return "short";
      case "java.lang.Integer":
        return "int";
      case "java.lang.Long":
        return "long";
      case "java.lang.Float":
        return "float";
      case "java.lang.Double":
        return "double";
      default:
        return typeName;
    }
  }
}
