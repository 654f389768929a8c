package com.zalviren.tir.resolve;

import com.zalviren.tir.types.JavaType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * A {@link VariableResolver} is a {@link TypeResolver} that resolves a type variable through its
 * first bound, optionally asking a delegate resolver when that bound is itself a type variable.
 */
public class VariableResolver extends TypeResolver {
  /**
   * May be null; then type-variable bounds are resolved only through this resolver.
   */
  private TypeResolver delegate;

  public VariableResolver(TypeResolver typeResolver) {
    this.delegate = typeResolver;
  }

  public VariableResolver() {
    this.delegate = null;
  }

  /**
   * Predicate indicating if the type is recursive, i.e. whether the bounds of the type variables
   * contains the same type.
   */
  private static boolean eraseToClass(Type type) {
    // Only a parameterized bound can refer back to its own raw class.
    if (!(type instanceof ParameterizedType)) {
      return false;
    }
    ParameterizedType parameterizedType = (ParameterizedType) type;
    for (Type typeArgument : parameterizedType.getActualTypeArguments()) {
      if (typeArgument instanceof TypeVariable) {
        TypeVariable typeVariable = ((TypeVariable) typeArgument);

        // Only the first bound of each argument is checked; a bound like Comparable<T> with T
        // extends Comparable<T> makes this true.
        final Class<?> rawClass = TypeUtils.getRawType(typeVariable.getBounds()[0], null);
        if (parameterizedType.getRawType().equals(rawClass)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * returns {@link JavaType} of the {@param typeVariable} by resolving it using the provided {@param
   * resolvedTypes} it also takes an optional param {@param rawClass} that allows resolving the type
   * using the specified {@param rawClass}
   */
  @Override
  public final JavaType resolveVariable(TypeVariable<?> typeVariable, Set<Type> resolvedTypes) {
    return resolveVariable(typeVariable, resolvedTypes, null);
  }

  public final JavaType resolveVariable(
      TypeVariable<?> typeVariable, Set<Type> resolvedTypes, @Nullable Class<?> rawClass) {
    // The JVM always gives at least one bound, Object when none is declared, so index 0 below is
    // valid.
    assert typeVariable.getBounds().length > 0 : "Type variables should have at least one bound";

    final Type type = typeVariable.getBounds()[0];

    // A self-referential bound is first resolved through its supertype against rawClass, which
    // avoids resolving the same bound inside itself.
    if (eraseToClass(type)) {
      Optional<Type> containingBound = SupertypeResolver.resolve(type, rawClass);
      if (containingBound.isPresent()) {
        return resolve(containingBound.get(), resolvedTypes);
      }
    }

    if (type instanceof TypeVariable && delegate != null) {
      JavaType resolvedType = delegate.resolve(type, resolvedTypes);
      // A null from the delegate falls through to resolving the bound here.
      if (resolvedType != null) {
        return resolvedType;
      }
    }

    return resolve(type, resolvedTypes);
  }
}
