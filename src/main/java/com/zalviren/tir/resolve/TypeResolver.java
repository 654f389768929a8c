package com.zalviren.tir.resolve;

import com.zalviren.cover.commons.reflect.ClassHierarchy;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * resolves java types in context.
 *
 * <p>This class is used to resolve Java types in a given context. Subclasses decide how type
 * variables are resolved.
 */
public abstract class TypeResolver {

  /**
   * this is like {@link #resolve(Type, Set)} but for {@link java.lang.reflect.TypeVariable}s. This
   * method will only be called with type variables such as {@code T}, {@code S} and {@code V}.
   * These variables appear in things like {@code <T> void foo(T t)} or {@code
   * Map<T, V>}, but never in things like {@code
   * Map<String, V>}, as those are not type variables (they are concrete instantiations).
   *
   * @return the resulting {@link JavaType}
   */
  public abstract JavaType resolveVariable(TypeVariable<?> variable, Set<Type> visited);

  public final JavaType resolve(final Type type, Set<Type> visited) {
    if (type instanceof Class) {
      return resolveClass((Class<?>) type);
    } else if (type instanceof GenericArrayType) {
      return JavaType.copyOf(resolve(((GenericArrayType) type).getGenericComponentType(), visited));
    } else if (type instanceof ParameterizedType) {
      final ParameterizedType parameterized = (ParameterizedType) type;
      final JavaType[] typeArgs = resolveAll(parameterized.getActualTypeArguments(), visited);

      Type t = parameterized.getRawType();
      assert t instanceof Class : "raw types should be described by Class<?>";
      Class<?> rawClazz = (Class<?>) t;
      Class<?> owner;
      // a non-static inner class also carries its resolved owner type
      if ((owner = ClassHierarchy.getEnclosingClass(rawClazz)) != null
          && !Modifier.isStatic(rawClazz.getModifiers())) {
        // The owner type comes from the parameterized type itself, so its own type arguments are
        // resolved with the same visited set.
        return JavaType.of(rawClazz, resolve(parameterized.getOwnerType(), visited), typeArgs);
      } else {
        return JavaType.of(rawClazz, typeArgs);
      }

    } else if (type instanceof TypeVariable) {
      return resolveVariableGuarded((TypeVariable<?>) type, visited);
    } else if (type instanceof WildcardType) {
      return resolveWildcard((WildcardType) type, visited);
    } else {
      // Any Type implementation other than the four standard kinds and Class stops resolution
      // here.
      String message =
          String.format("Unexpected type %s of Java class %s", type, type.getClass());
      throw new AssertionError(message);
    }
  }

  /**
   * resolves the supplied type in this context.
   *
   * <p>This method is called for all java.lang.reflect style types. All types that are known here
   * are resolved <strong>eagerly</strong>. This means every type (and it's type args (if this is a
   * parameterized/a class with type parameters)) is resolved to it's special resolved {@link
   * JavaType} (see below).
   *
   * <p>However, as in the type information can be recursive (<code>class A&lt;T extends A&lt;T&gt;&gt;</code>),
   * and type variables cycle into themselves, we have to handle recursion in order to not
   * always take the upper bound of a type variable. Would we not handle recursion here, then in a
   * type like
   *
   * <pre>
   *   class Tree&lt;V, C extends TreeNode&lt;V, C&gt;&gt; {}
   *   class TreeNode&lt;V, C extends TreeNode&lt;V, C&gt;&gt; {}
   * </pre>
   *
   * there would be cycle:
   *
   * <pre>
   *   Resolve(Tree&lt;String, C&gt;)
   *     -> Tree&lt;String, Resolve(TreeNode&lt;String, C&gt;)&gt;
   *         -> Tree&lt;String, TreeNode&lt;Resolve(String), Resolve(C)&gt;&gt;
   *             -> Tree&lt;String, TreeNode&lt;String, Loop!&gt;&gt;
   * </pre>
   *
   * The passed {@code Set<Type>} models the seen set for this path in the type. If a type var
   * {@code V} is already in the set, we fall back to its erasure.
   */
  public JavaType resolve(final Type javaType) {
    return resolve(javaType, new LinkedHashSet<>());
  }

  /**
   * A variable already on the current resolution path is not resolved again, so a self-referential
   * bound such as C extends TreeNode<V, C> ends in its erasure instead of recursing forever.
   */
  private JavaType resolveVariableGuarded(TypeVariable<?> variable, Set<Type> visited) {
    if (visited.add(variable)) {
      try {
        return this.resolveVariable(variable, visited);
      } finally {
        // Removing the variable on the way out keeps the set scoped to one path, so the same
        // variable met again in a sibling argument, as in Map<T, T>, is resolved fully rather than
        // erased.
        visited.remove(variable);
      }
    } else {
      // variable is already on this path, so fall back to its erasure
      return eraseToClass(variable);
    }
  }

  public final JavaType[] resolveAll(Type[] type, Set<Type> visited) {
    JavaType[] resolved = new JavaType[type.length];
    for (int i = 0; i < type.length; i++) {
      resolved[i] = resolve(type[i], visited);
    }
    return resolved;
  }

  private JavaType resolveClass(final Class<?> clazz) {
    if (clazz.isArray()) {
      // Arrays are unwrapped one dimension at a time; for int[][], the int type is wrapped twice.
      return JavaType.copyOf(resolveClass(clazz.getComponentType()));
    } else if (clazz.getTypeParameters().length == 0) {

      // A local or anonymous class has an enclosing method or constructor, and it is taken raw
      // instead of being tied to an enclosing class.
      Executable methodBoundary = clazz.getEnclosingMethod();
      if (methodBoundary == null) {
        methodBoundary = clazz.getEnclosingConstructor();
      }

      if (methodBoundary != null) {
        // classes declared inside a method or constructor are taken raw
        return JavaType.ofRaw(clazz);
      } else {
        Class<?> parent;
        if ((parent = ClassHierarchy.getEnclosingClass(clazz)) != null) {
          return JavaType.of(clazz, resolveClass(parent), new JavaType[0]);
        } else {
          return JavaType.of(clazz);
        }
      }
    } else {
      // Generic classes met as plain Class objects carry no type arguments, so they stay raw.
      return JavaType.ofRaw(clazz);
    }
  }

  private JavaType resolveWildcard(WildcardType wildcard, Set<Type> visited) {
    Type[] upperBounds = wildcard.getUpperBounds();
    Type[] lowerBounds = wildcard.getLowerBounds();

    assert upperBounds.length > 0 : "Wildcards have at least one upper bound";
    assert lowerBounds.length == 0 || upperBounds[0].equals(Object.class)
        : "If lowers bounds are given for a wildcard, the upper bound is Object";

    // With a lower bound, as in ? super Integer, the upper bound is always Object, so the lower
    // bound is the only informative one; otherwise the first upper bound is used, which is Object
    // for a bare ?.
    Type boundType = lowerBounds.length != 0 ? lowerBounds[0] : upperBounds[0];
    // The wildcard stays in the visited set only while its bound is resolved, so hasTypeVariable
    // can see it on the current path and the erasure fallback applies.
    visited.add(wildcard);
    try {
      JavaType voldy;
      // A bound that mentions a variable on the current path, or any variable reachable through
      // bounds, is erased rather than resolved; resolving it could cycle back through the same
      // variable.
      if (hasTypeVariable(boundType, visited)) {
        voldy = eraseToClass(boundType);
      } else {
        voldy = resolve(boundType, visited);
      }
      JavaType.BoundKind kind =
          lowerBounds.length != 0 ? JavaType.BoundKind.LowerBound : JavaType.BoundKind.UpperBound;
      return JavaType.withBound(kind, voldy);
    } finally {
      visited.remove(wildcard);
    }
  }

  private boolean hasTypeVariable(final Type type, Set<Type> visited) {
    Type current = type;
    // Array layers do not change whether a variable is present, so only the element type is
    // inspected.
    while (current instanceof GenericArrayType) {
      current = ((GenericArrayType) current).getGenericComponentType();
    }
    if (current instanceof ParameterizedType) {
      return hasTypeVariable(((ParameterizedType) current).getActualTypeArguments(), visited);
    } else if (current instanceof TypeVariable) {
      // The variable counts as found either when it is on the current path or when any of its
      // bounds contains one; a bound cycling back to itself is caught because the first lookup
      // adds it to visited.
      if (!visited.add(current)) {
        return true;
      }
      try {
        return hasTypeVariable(((TypeVariable<?>) current).getBounds(), visited);
      } finally {
        visited.remove(current);
      }
    } else if (current instanceof java.lang.reflect.WildcardType) {
      // Lower bounds are not searched here, only upper bounds.
      return visited.contains(current) || hasTypeVariable(((WildcardType) current).getUpperBounds(), visited);
    } else if (current instanceof Class) {
      return false;
    }
    String message = String.format(
        "Unexpected type '%s' of Java class '%s'", current, current.getClass());
    throw new AssertionError(message);
  }

  private boolean hasTypeVariable(final Type[] type, Set<Type> visited) {
    return Arrays.stream(type).anyMatch(t -> hasTypeVariable(t, visited));
  }

  /**
   * "erases" the supplied type like a Java type variable.
   * That is, if this was a {@link TypeVariable} or {@link java.lang.reflect.WildcardType},
   * the result will be the erasure of the first upper bound. Parameterized types lose their
   * type arguments, so
   * <pre>List&lt;E extends A&lt;T&gt;&gt;</pre>
   * will be erased to just
   * <pre>List</pre>
   * Without any upper bound the result is {@code Object}.
   */
  private JavaType eraseToClass(Type voldyType) {
    // The loop follows ParameterizedType, TypeVariable and WildcardType to their raw type or first
    // upper bound until a Class or array remains. For example, T extends List<S> becomes List,
    // raw.
    while (true) {
      if (voldyType instanceof GenericArrayType) {
        return JavaType.copyOf(
            eraseToClass(((GenericArrayType) voldyType).getGenericComponentType()));
      } else if (voldyType instanceof ParameterizedType) {
        // This removes all type parameters an resolves
        // Map<E> to just Map without the type params
        voldyType = ((ParameterizedType) voldyType).getRawType();
      } else if (voldyType instanceof TypeVariable) {
        TypeVariable<?> typeVariable = (TypeVariable<?>) voldyType;
        // Reflection normally reports at least Object as a bound, so the Object result is a guard
        // for an empty bounds array.
        if (typeVariable.getBounds().length > 0) {
          voldyType = typeVariable.getBounds()[0];
        } else {
          return JavaType.OBJECT;
        }
      } else if (voldyType instanceof java.lang.reflect.WildcardType) {
        java.lang.reflect.WildcardType wildcard = (java.lang.reflect.WildcardType) voldyType;
        if (wildcard.getUpperBounds().length > 0) {
          voldyType = wildcard.getUpperBounds()[0];
        } else {
          return JavaType.OBJECT;
        }
      } else if (voldyType instanceof Class) {
        return JavaType.ofRaw((Class<?>) voldyType);
      } else {
        break;
      }
    }
    String message = String.format(
        "Unexpected type '%s' of Java class '%s'", voldyType, voldyType.getClass());
    throw new AssertionError(message);
  }

  @Override
  public int hashCode() {
    // Every instance hashes alike, which matches equals, where instances of the same concrete
    // class are always equal.
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Equality ignores all state and compares only the runtime class, so two resolvers of one
    // subclass are interchangeable as keys.
    if (getClass() != o.getClass()) {
      return false;
    }
    return true;
  }
}
