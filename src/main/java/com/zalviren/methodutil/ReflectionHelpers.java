package com.zalviren.methodutil;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ReflectionHelpers {
  private ReflectionHelpers() {}


  /* Resolves a public method. If the method found is a bridge method, the bridge itself must not be
   * used; instead the public, non-bridge, non-synthetic method of the same name whose parameters accept
   * the given argument types is returned.
   */
  private static Method resolveMethod(Class<?> type, String name, Class<?>[] parameters, @Nullable JavaType[] jTypes) {
    try {
      Method method = type.getMethod(name, parameters);
      if (method.isBridge()) {
        // A bridge hides its real target behind erased parameter types, so the specialisation can
        // only be picked by checking the actual argument types.
        if (jTypes == null) {
          throw new RuntimeException(
              "Resolving method " + name + " of class " + type + " yielded a bridge method. Without actual arg types"
                  + " we can't determine its target.");
        }
        // Look for a public, non-bridge, non-synthetic method of the same name whose parameters accept the given types
        List<Method> publicMethods = ReflectionLookup.getAllMethods(method.getDeclaringClass());
        for (Method m : publicMethods) {
          // The first candidate in the scanner's order that passes wins, so overloads that all
          // accept the argument types resolve by that order.
          if (m.getName().equals(name) && !m.isBridge() && !m.isSynthetic() && (m.getModifiers() & Modifier.PUBLIC) != 0) {
            // check the parameter types against the given argument types
            boolean passed = true;
            Class<?>[] args = m.getParameterTypes();
            // Only candidates with exactly jTypes.length parameters are considered.
            if (args.length != jTypes.length) {
              continue;
            }
            for (int i = 0; i < jTypes.length; i++) {
              if (!args[i].isAssignableFrom(jTypes[i].getRawClass())) {
                passed = false;
                break;
              }
            }
            if (passed) {
              return m;
            }
          }
        }
        throw new RuntimeException("Couldn't find a compatible bridge method specialisation");
      }
      return method;
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(String.format("Unable to find public method: class '%s', name '%s', args %s",
          type.getName(), name, Arrays.asList(parameters)));
    }
  }


  /**
   * Find a public method on a class, where parameters are the expected classes of the arguments. Private methods
   * are not supported.
   *
   *
   * @param type       The class to resolve the method on
   * @param name       The name of the method
   * @param parameters The expected parameters of the method
   * @return The method found on the type if found
   * @throws RuntimeException Method not found
   */
  public static Method resolveMethod(Class<?> type, String name, Class<?>... parameters) {
    // No argument types are passed, so resolving to a bridge method throws instead of picking a
    // specialisation.
    return resolveMethod(type, name, parameters, null);
  }


  public static JavaType toBoxedType(JavaType t) {
    // Already boxed or reference types come back unchanged.
    if (!t.isBoxedPrimitive() && t.isPrimitive()) {
      return JavaType.ofRaw(ReflectionLookup.box(t.getRawClass()));
    }
    return t;
  }


  public static JavaType toPrimitiveType(JavaType t) {
    // Only boxed types are unboxed; primitives and other reference types pass through as given.
    if (!t.isBoxedPrimitive()) {
      return t;
    }
    return JavaType.ofRaw(ReflectionLookup.unbox(t.getRawClass()));
  }


  public static TypeTerm toBoxedType(TypeTerm t) {
    // Primitiveness is tested with isArrayTerm here, while toPrimitiveType uses isBoxedPrimitive.
    if (!t.isArrayTerm()) {
      // We can only handle conversion for primitive class type terms
      return t;
    }
    assert t instanceof ClassTypeTerm : "Primitive types must have an underlying class, got " + t;
    return new ClassTypeTerm(ReflectionLookup.box(((ClassTypeTerm) t).getRawClass()));
  }


  public static TypeTerm toPrimitiveType(TypeTerm t) {
    if (!t.isBoxedPrimitive()) {
      return t;
    }
    assert t instanceof ClassTypeTerm : "Primitive types must have an underlying class, got " + t;
    return new ClassTypeTerm(ReflectionLookup.unbox(((ClassTypeTerm) t).getRawClass()));
  }


  // Folds the list pairwise, keeping whichever type is a supertype of the other and falling back to Object;
  // returns null for an empty list.
  @Nullable
  public static JavaType commonSupertype(List<JavaType> classes) {
    if (classes.isEmpty()) {
      return null;
    }
    JavaType result = classes.get(0);
    for (int i = 1; i < classes.size(); i++) {
      JavaType right = classes.get(i);
      // Unrelated types collapse to Object, and once the result is Object it stays Object for the
      // rest of the fold; e.g. [Integer, Long, Number] gives Object, not Number.
      result = result.isAssignableFrom(right) ? result
          : right.isAssignableFrom(result) ? right
          : JavaType.OBJECT;
    }
    return result;
  }


  /**
   * Filters the interfaces the clazz implements (extends too, only tests for `Class.isInterface`) to see
   * if any of the interfaces are in the given list.
   *
   * @param clazz            The target class to filter.
   * @param overrideableList The list of the interfaces represented by `ClassName`.
   * @return `true` if `clazz` implements one of the interfaces in `overrideableList`.
   */
  public static boolean implementsAnyOf(Class<?> clazz, List<ClassName> overrideableList) {
    // Interfaces are compared by fully qualified class name, not by Class identity.
    Set<String> overrideableSet = ReflectionLookup.toClassNames(overrideableList);
    return ReflectionLookup.getAllSupertypes(clazz)
        .stream()
        .filter(Class::isInterface)
        .map(Class::getName)
        .anyMatch(overrideableSet::contains);
  }
}
