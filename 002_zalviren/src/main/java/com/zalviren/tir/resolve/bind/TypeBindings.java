/*
 * Maps the type parameters of one generic declaration (a class, method or constructor) to resolved
 * argument types by position, and hands any other variable to an outer resolver. create builds the
 * chain; while assertions are enabled it first checks that every generic declaration between this
 * one and the outer bindings' declaration has no type parameters of its own. resolveVariable
 * searches this level and then walks outward. mapArguments and withOuter derive new bindings for
 * the same declaration.
 */
package com.zalviren.tir.resolve.bind;

import com.zalviren.tir.resolve.ResolvedType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Map from type variables to actual type arguments.
 */
public class TypeBindings extends TypeResolver {

  /**
   * Index i binds declaration.getTypeParameters()[i]; the lengths are not checked against each
   * other.
   */
  private final ResolvedType[] typeArguments;
  private final GenericDeclaration declaration;
  /**
   * create replaces a null outer with the default resolver, which equals relies on when it calls
   * other.outer.equals.
   */
  private final TypeResolver outer;

  private TypeBindings(GenericDeclaration declaration, TypeResolver outer, ResolvedType... typeArguments) {
    this.typeArguments = typeArguments;
    this.outer = outer;
    this.declaration = declaration;
  }

  public static TypeBindings create(
      GenericDeclaration declaration, TypeBindings outer, ResolvedType... typeArguments) {
    assert ((BooleanSupplier) () -> {
      GenericDeclaration outerDeclaration =  outer == null ? null : outer.declaration;
      Function<GenericDeclaration,GenericDeclaration> getEnclosing = decl -> {
        if (decl instanceof Class) {
          Class<?> cls = (Class<?>) decl;
          if (cls.isAnonymousClass() || cls.isLocalClass()) {
            Method m = cls.getEnclosingMethod();
            if (m != null) return m;
            Constructor<?> c = cls.getEnclosingConstructor();
            if (c != null) return c;
          }
          // A static nested class cannot see the enclosing class's variables, so the walk jumps
          // straight to the outer declaration.
          return Modifier.isStatic(cls.getModifiers()) ? outerDeclaration : cls.getEnclosingClass();
        } else {
          assert decl instanceof Executable;
          Executable executable = (Executable) decl;
          // A static method or constructor cannot use its class's type variables, so its class is
          // skipped in the same way.
          return Modifier.isStatic(executable.getModifiers()) ? outerDeclaration : executable.getDeclaringClass();
        }
      };
      // Every generic declaration between this one and the outer one must be bound by the outer bindings
      GenericDeclaration enclosing = getEnclosing.apply(declaration);
      while (enclosing != null && !enclosing.equals(outerDeclaration)) {
        if (enclosing.getTypeParameters().length > 0) {
          return false;
        }
        enclosing = getEnclosing.apply(enclosing);
      }
      // The walk stops at the outer declaration or at null; null passes only when there are no
      // outer bindings either.
      return Objects.equals(enclosing, outerDeclaration);
    }).getAsBoolean() : "Missing outer type arguments";
    return new TypeBindings(declaration, outer == null ? TypeResolver.defaultResolver() : outer, typeArguments);
  }

  public final ResolvedType[] getTypeArguments() {
    return typeArguments;
  }

  @Override
  public final ResolvedType resolveVariable(TypeVariable<?> variable, Set<Type> resolutionPath) {
    TypeVariable<?>[] vars = declaration.getTypeParameters();
    for (int i = 0; i < vars.length; i++) {
      // For example, with declaration Map<K,V> and arguments [String, Integer], V matches index 1
      // and resolves to Integer.
      if (variable.equals(vars[i]))
        return typeArguments[i];
    }
    // An unmatched variable goes to the outer resolver with the same resolution path.
    return outer == null ? null : outer.resolveVariable(variable, resolutionPath);
  }

  public final TypeBindings mapArguments(Function<ResolvedType,ResolvedType> mapper) {
    ResolvedType[] mappedArgs = Stream.of(typeArguments)
        .map(mapper)
        .toArray(ResolvedType[]::new);
    return new TypeBindings(declaration, outer, mappedArgs);
  }

  @Override
  public int hashCode() {
    // The array is spread as varargs, so elements are hashed, matching the Arrays.equals check.
    return Objects.hash(super.hashCode(), declaration, Objects.hash(typeArguments), outer);
  }

  @Override
  public boolean equals(Object obj) {
    // super.equals requires the same runtime class, so the cast below cannot fail.
    if (!super.equals(obj))
      return false;

    TypeBindings other = (TypeBindings) obj;
    if (!other.declaration.equals(declaration))
      return false;
    else if(!Arrays.equals(other.typeArguments, typeArguments))
      return false;
    else if(!other.outer.equals(outer))
        return false;
    else
      return true;
  }

  @Override
  public final TypeResolver withOuter(TypeResolver newOuter) {
    // Only the end of the outer chain changes; this level's declaration and arguments are kept.
    return new TypeBindings(declaration, outer.withOuter(newOuter), typeArguments);
  }
}
