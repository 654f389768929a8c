package com.zalviren.tir.resolve.bind;

import com.zalviren.tir.resolve.ResolvedType;

import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Resolves type variables to types.
 *
 * <p>A type resolver is like a map from {@link TypeVariable} to some kind of
 * {@link Type}, implemented as a function. A resolver can be given an outer
 * resolver as a fallback (see {@link #withOuter}).
 */
public abstract class TypeResolver {

  /**
   * Shared resolver used whenever a member has no bindings of its own.
   */
  private static final TypeResolver DEFAULT = new BoundResolver();

  public static TypeResolver defaultResolver() {
    return DEFAULT;
  }

  /**
   * Resolved all type variables contained in the given type.
   *
   * <p>The path describes the chain of types from which this resolution request
   * has been issued. As soon as a type variable is encountered that is already
   * present in the current resolution path, its erasure is used instead. After
   * every nested resolution the reference is removed again.
   *
   * @param type the type that needs resolution
   * @param resolutionPath the chain of types from which resolution was requested
   * @return the resolved type
   */
  public final ResolvedType resolve(Type type, Set<Type> resolutionPath) {
    if (type instanceof Class) {
      return resolveClass((Class<?>) type);
    } else if (type instanceof ParameterizedType) {
      ParameterizedType pType = (ParameterizedType) type;
      Type actualArgs[] = pType.getActualTypeArguments();
      ResolvedType[] resolvedArgs = resolveAll(actualArgs, resolutionPath);
      assert pType.getRawType() instanceof Class;
      Class<?> rawType = (Class<?>) pType.getRawType();
      Class<?> enclosingType = rawType.getEnclosingClass();
      // Top-level types and static nested types have no enclosing instance, so they are
      // built from arguments alone.
      if (enclosingType == null || Modifier.isStatic(rawType.getModifiers())) {
        return ResolvedType.forClassWithArgs(rawType, resolvedArgs);
      } else {
        // For inner classes of an instance the owner type is resolved too, keeping
        // Outer<String>.Inner distinct from Outer<Integer>.Inner.
        ResolvedType ownerType = resolve(pType.getOwnerType(), resolutionPath);
        return ResolvedType.forClassWithEnclosing(rawType, ownerType, resolvedArgs);
      }
    } else if (type instanceof TypeVariable) {
      return resolveVariableGuarded((TypeVariable<?>) type, resolutionPath);
    } else if (type instanceof WildcardType) {
      return resolveWildcard((WildcardType) type, resolutionPath);
    } else if (type instanceof GenericArrayType) {
      return ResolvedType.arrayOf(
        resolve(((GenericArrayType) type).getGenericComponentType(), resolutionPath));
    }
    assert false;
    throw new RuntimeException("BUG: unexpected type '" + type + "' of Java class '" + type.getClass() + "'");
  }

  /** Resolve a variable only if we are not in a cycle in the current context */
  private ResolvedType resolveVariableGuarded(TypeVariable<?> variable, Set<Type> resolutionPath) {
    // add returns false when the variable is already on the path, for example T extends
    // Comparable<T>; erasure then stops infinite recursion.
    if (!resolutionPath.add(variable)) {
      // Type variable cycle; degrade to erasure
      return erasure(variable);
    }
    try {
      return resolveVariable(variable, resolutionPath);
    } finally {
      // Removed in finally so sibling resolutions of the same variable are not treated as cycles.
      resolutionPath.remove(variable);
    }
  }

  /**
   * Resolves a type variable in the context of this resolver.
   *
   * @param var the type variable to resolve
   * @param resolutionPath a set of types that are part of the current resolution chain
   * @return the resolved type or null if the variable cannot be resolved under a given context
   */
  public abstract ResolvedType resolveVariable(TypeVariable<?> var, Set<Type> resolutionPath);

  /** Resolve all elements of a type list */
  public final ResolvedType[] resolveAll(Type[] types, Set<Type> resolutionPath) {
    ResolvedType[] resolved = new ResolvedType[types.length];
    for (int i = 0; i < types.length; i++) {
      resolved[i] = resolve(types[i], resolutionPath);
    }
    return resolved;
  }

  /** Resolve a raw class */
  private ResolvedType resolveClass(Class<?> cls) {
      if (cls.isArray()) {
          return ResolvedType.arrayOf(resolveClass(cls.getComponentType()));
      }
      TypeVariable<?> vars[] = cls.getTypeParameters();
      if (vars.length == 0) {
          // Non-generic classes declared in a method or constructor stay raw.
          Executable encl = cls.getEnclosingMethod();
          if (encl == null)
              encl = cls.getEnclosingConstructor();
          if (encl != null)
              return ResolvedType.forRawClass(cls);
          if (cls.getEnclosingClass() != null)
              // Nested classes keep a reference to their resolved enclosing class.
              return ResolvedType.forClassWithEnclosing(cls, resolveClass(cls.getEnclosingClass()), new ResolvedType[0]);
          return ResolvedType.forClass(cls);
      } else {
          // Generic classes used without arguments become raw types.
          return ResolvedType.forRawClass(cls);
      }
  }

  /** Resolves a wildcard type. */
  private ResolvedType resolveWildcard(WildcardType wType, Set<Type> resolutionPath) {
    Type[] upperBounds = wType.getUpperBounds();
    Type[] lowerBounds = wType.getLowerBounds();
    assert upperBounds.length > 0;
    // Java allows a lower bound only when the upper bound is Object, so one bound kind describes
    // the wildcard.
    assert lowerBounds.length == 0 || upperBounds[0].equals(Object.class);
    Type bound = lowerBounds.length == 0 ? upperBounds[0] : lowerBounds[0];
    // Adding the wildcard lets containsTypeVariable detect a bound that refers back into the
    // current chain.
    resolutionPath.add(wType);  // Remember the containing wildcard
    try {
      // Make sure no reference to containing variable is resolved
      final ResolvedType cur;
      if (containsTypeVariable(bound, resolutionPath)) {
        // Do not resolve potentially recursive bound
        cur = erasure(bound);
      } else {
        cur = resolve(bound, resolutionPath);
      }
      ResolvedType.BoundKind kind = lowerBounds.length == 0 ? ResolvedType.BoundKind.UpperBound : ResolvedType.BoundKind.LowerBound;
      return ResolvedType.withBoundKind(kind, cur);
    } finally {
      resolutionPath.remove(wType);
    }
  }

  /**
   * Checks whether a type refers, through its type arguments and bounds, to a
   * type variable or wildcard on the resolution path.
   */
  private boolean containsTypeVariable(Type type, Set<Type> resolutionPath) {
    return containsTypeVariable(type, resolutionPath, new HashSet<>());
  }

  private boolean containsTypeVariable(Type type, Set<Type> resolutionPath, Set<Type> visited) {
    // Array nesting does not change whether variables appear, so only the innermost component is
    // inspected.
    while (type instanceof GenericArrayType) {
      // Look through array component types
      type = ((GenericArrayType) type).getGenericComponentType();
    }
    if (type instanceof ParameterizedType) {
      return anyContainsTypeVariable(((ParameterizedType) type).getActualTypeArguments(), resolutionPath, visited);
    } else if (type instanceof TypeVariable) {
      return resolutionPath.contains(type)
          || (visited.add(type) && anyContainsTypeVariable(((TypeVariable<?>) type).getBounds(), resolutionPath, visited));
    } else if (type instanceof WildcardType) {
      return resolutionPath.contains(type) || anyContainsTypeVariable(((WildcardType) type).getUpperBounds(), resolutionPath, visited);
    } else if (type instanceof Class) {
      return false;
    }
    assert false;
    throw new RuntimeException("BUG: unexpected type '" + type + "' of Java class '" + type.getClass() + "'");
  }

  private boolean anyContainsTypeVariable(Type[] types, Set<Type> resolutionPath) {
    return Arrays.stream(types).anyMatch(t -> containsTypeVariable(t, resolutionPath));
  }

  private boolean anyContainsTypeVariable(Type[] types, Set<Type> resolutionPath, Set<Type> visited) {
    return Arrays.stream(types).anyMatch(t -> containsTypeVariable(t, resolutionPath, visited));
  }

  /**
   * Computes the erasure of the given type. Every type variable usage is
   * replaced by the first element of its bound chain.
   */
  private ResolvedType erasure(Type type) {
    while (true) {
      if (type instanceof GenericArrayType) {
        return ResolvedType.arrayOf(erasure(((GenericArrayType) type).getGenericComponentType()));
      } else if (type instanceof ParameterizedType) {
        type = ((ParameterizedType) type).getRawType();
      } else if (type instanceof TypeVariable) {
        TypeVariable<?> var = (TypeVariable<?>) type;
        // Only the first bound is used; a variable with bounds A & B erases to A.
        if (var.getBounds().length > 0)
          type = var.getBounds()[0];
        else
          return ResolvedType.objectType;
      } else if (type instanceof WildcardType) {
        WildcardType wType = (WildcardType) type;
        if (wType.getUpperBounds().length > 0)
          type = wType.getUpperBounds()[0];
        else
          return ResolvedType.objectType;
      } else {
        break;
      }
    }
    if (type instanceof Class<?>) {
      return ResolvedType.forRawClass((Class<?>) type);
    }
    assert false;
    throw new RuntimeException("BUG: unexpected type '" + type + "' of Java class '" + type.getClass() + "'");
  }

  /**
   * Resolves a java.lang.reflect.Type in the context of this resolver.
   *
   * @param type the type to resolve
   * @return the resolved type
   */
  public ResolvedType resolve(Type type) {
    return resolve(type, new HashSet<>());
  }

    /**
     * Derives a resolver that uses outer as a fallback resolver in case a type variable cannot be resolved
     * with this resolver.
     */
  public abstract TypeResolver withOuter(TypeResolver outer);

  @Override
  public int hashCode() {
    // Constant hash keeps equal resolvers hashing alike; subclasses combine it with their own
    // fields.
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (getClass() != obj.getClass()) {
      return false;
    }
    return true;
  }
}
