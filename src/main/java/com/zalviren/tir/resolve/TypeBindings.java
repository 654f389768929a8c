package com.zalviren.tir.resolve;

import com.zalviren.cover.commons.reflect.ClassHierarchy;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A TypeBinding maps the type variables declared by a {@link GenericDeclaration} to the type
 * arguments actually used. Variables it doesn't declare are resolved by an outer
 * {@link TypeResolver}.
 */
public class TypeBindings extends TypeResolver {
  private final JavaType[] arguments;
  private final GenericDeclaration declaration;

  // Our resolution can delegate to a higher resolution context if the TVars match
  private final TypeResolver outer;
  // Resolves variables with this binding as its context
  private final VariableResolver defaultResolver = new VariableResolver(this);

  private TypeBindings(GenericDeclaration declaration, TypeResolver outer,
      JavaType... typeArguments) {
    // Without an outer resolver, unknown variables fall back to a resolver using this binding as
    // context.
    this.outer = outer != null ? outer : defaultResolver;
    this.declaration = declaration;
    final TypeVariable<?>[] typeParameters = this.declaration.getTypeParameters();
    final JavaType[] attemptedArguments = new JavaType[typeArguments.length];
    Map<Integer, Integer> indexBounds = new LinkedHashMap<>();
    // Arguments are taken by index, so typeArguments must not be longer than the declaration's
    // type parameters.
    for (int i = 0; i < typeArguments.length; ++i) {
      //If the argument has a bound, we keep it
      if (typeArguments[i].isWildcard()) {
        attemptedArguments[i] = typeArguments[i];
        continue;
      }
      // A parameter bounded by another parameter takes that parameter's argument
      if (this.findBoundIndex(typeParameters[i]) >= 0) {
        indexBounds.put(i, this.findBoundIndex(typeParameters[i]));
        continue;
      }
      // Attempt to resolve the type parameters[i] in relation to the current TR context.
      JavaType tentativeResolution = defaultResolver.resolveVariable(typeParameters[i],
          new java.util.LinkedHashSet<>(), typeArguments[i].getRawClass());
      // If the resolution is more specific than the argument, we use the resolution.
      if (typeArguments[i].isAssignableFrom(tentativeResolution)) {
        attemptedArguments[i] = tentativeResolution;
      // Otherwise the argument is kept if it is more specific than the resolution.
      } else if (tentativeResolution.isAssignableFrom(typeArguments[i])) {
        attemptedArguments[i] = typeArguments[i];
        // If neither is assignable from its pair, they are incompatible.
      } else {
        throw new IllegalArgumentException("Encountered incompatible generic type "
            + "argument and bound");
      }
    }
    // A parameter bounded by another one that is itself bounded this way follows the chain of
    // such bounds to a resolved argument.
    for (Map.Entry<Integer, Integer> entry : indexBounds.entrySet()) {
      int bound = entry.getValue();
      while (indexBounds.containsKey(bound)) {
        bound = indexBounds.get(bound);
      }
      attemptedArguments[entry.getKey()] = attemptedArguments[bound];
    }
    this.arguments = attemptedArguments;
  }

  /**
   * Finds the index of another type parameter of the declaration that appears among the bounds
   * of the given type variable.
   * @param typeVariable the type variable whose bounds are inspected
   * @return The index of the type parameter found in the bounds, -1 if none can be found
   */
  private int findBoundIndex(TypeVariable typeVariable) {
    List<TypeVariable> connectedTypeVariables = Arrays.stream(typeVariable.getBounds())
      .filter(type -> type instanceof TypeVariable)
      .map(type -> (TypeVariable) type)
      .collect(Collectors.toList());
    if (connectedTypeVariables.isEmpty()) {
      return -1;
    }
    // The first other parameter of the declaration found among the bounds wins.
    for (int i = 0; i < declaration.getTypeParameters().length; i ++) {
      TypeVariable p = declaration.getTypeParameters()[i];
      if (!p.equals(typeVariable)
        && connectedTypeVariables.stream().anyMatch(k -> k.equals(p))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Construct a new binding for the provided {@link TypeVariable}s. The {@link GenericDeclaration}
   * must either result in the given types or bind through an appropriate {@link TypeResolver}.
   *
   * @param declaration the {@link GenericDeclaration} which accompanies and verifies the type
   * bindings.
   * @param outer the bindings of the enclosing context
   * @param typeArguments the bounds to initialize the binding with.
   */
  public static TypeBindings of(
    final GenericDeclaration declaration,
    @Nullable final TypeBindings outer,
    final JavaType... typeArguments) {
    assert outerArgumentsMatch(declaration, outer) : "Missing outer type arguments";
    return new TypeBindings(declaration, outer, typeArguments);
  }

  // Walks outwards from the declaration to the next generic declaration, which has to be the one
  // of the outer bindings.
  private static boolean outerArgumentsMatch(
    final GenericDeclaration declaration,
    @Nullable final TypeBindings outer) {
    // The walk must reach the outer binding's declaration, or end at null when there is no outer
    // binding, before meeting any generic declaration.
    final GenericDeclaration declaredIn = outer != null ? outer.declaration : null;
    final Function<GenericDeclaration, GenericDeclaration> testWalk =
      search -> {
        if (search instanceof Class) {
          Class cls = (Class) search;
          if (cls.isAnonymousClass() || cls.isLocalClass()) {
            Method m = cls.getEnclosingMethod();
            if (m != null) {
              return m;
            }
            Constructor ctor = cls.getEnclosingConstructor();
            if (ctor != null) {
              return ctor;
            }
          }
          // Static classes and executables have no enclosing instance, so the walk jumps straight
          // to the outer binding's declaration and succeeds.
          if (Modifier.isStatic(cls.getModifiers())) {
            return declaredIn;
          }
          Class ec = ClassHierarchy.getEnclosingClass(cls);
          return ec;
        } else {
          assert search instanceof Executable : "Can't cast to Executable";
          Executable ctor = (Executable) search;
          if (Modifier.isStatic(ctor.getModifiers())) {
            return declaredIn;
          }
          return ctor.getDeclaringClass();
        }
      };
    GenericDeclaration search = testWalk.apply(declaration);
    while (true) {
      if (search != null && !search.equals(declaredIn)) {
        // Non-generic enclosing declarations contribute no variables, so the walk continues past
        // them.
        if (search.getTypeParameters().length <= 0) {
          search = testWalk.apply(search);
          continue;
        }
      }
      break;
    }
    return Objects.equals(search, declaredIn);
  }

  /**
   * Returns the resolved arguments corresponding to the declaration's {@link TypeVariable}s.
   *
   * @return the list of resolved arguments this binding has been initialized with
   */
  public final JavaType[] getArguments() {
    return arguments;
  }

  @Override
  public final JavaType resolveVariable(
    TypeVariable<?> variable,
    Set<Type> seenTypes) {
    TypeVariable<?>[] templateVariables = declaration.getTypeParameters();
    for (int i = 0; i < templateVariables.length; ++i) {
      if (variable.equals(templateVariables[i])) {
        // Variables of this declaration are looked up by position in the arguments array.
        return arguments[i];
      }
    }
    // If we couldn't find the variable, we defer to a potentially nested context
    if (outer != null) {
      return outer.resolveVariable(variable, seenTypes);
    }
    return null;
  }

  /**
   * Constructs a cloned {@link TypeBindings} mapping the types to new arguments using the
   * provided mapping function.
   *
   * @param mappingFunction a function to map the types into different namespaces.
   * @return a remapped resolution context
   */
  public final TypeBindings mapArguments(Function<JavaType, JavaType> mappingFunction) {
    // The remapped arguments go through the constructor again, so they are re-checked against the
    // declaration's bounds.
    return new TypeBindings(declaration, outer,
        Stream.of(arguments).map(mappingFunction).toArray(JavaType[]::new));
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), declaration, Objects.hash(arguments), outer);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) {
      return false;
    }
    TypeBindings that = (TypeBindings) o;
    // Equality also requires an equal outer resolver.
    return that.declaration.equals(declaration)
        && Arrays.equals(that.arguments, arguments)
        && that.outer.equals(outer);
  }
}
