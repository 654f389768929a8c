/*
 * Resolves a type variable by resolving its first declared bound with the inherited resolver
 * logic. Its withOuter returns the given outer resolver, so nesting drops this resolver.
 */
package com.zalviren.tir.resolve.bind;

import com.zalviren.tir.resolve.ResolvedType;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Set;

/**
 * Type resolver that resolves a type variable to its first bound.
 */
public class BoundResolver extends TypeResolver
{
  @Override
  public ResolvedType resolveVariable(
    TypeVariable<?> typeVariable, Set<Type> resolutionInformation)
  {
    final Type[] bounds = typeVariable.getBounds();
    // Reflection reports Object as the bound of an unbounded variable, so index 0 exists. For T
    // extends A & B only A is used.
    assert bounds.length > 0;
    return resolve(bounds[0], resolutionInformation);
  }

  @Override
  public final TypeResolver withOuter(TypeResolver outer)
  {
    return outer;
  }
}
