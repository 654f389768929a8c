package com.zalviren.tir.types;

import com.zalviren.cover.commons.reflect.ClassHierarchy;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.tir.resolve.TypeBindings;
import com.zalviren.tir.resolve.TypeResolver;
import com.zalviren.tir.resolve.VariableResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * Wraps up {@link Method}s and {@link Constructor}s, along with their corresponding {@link JavaType}s
 */
@Deprecated
public class ResolvedExecutable {
  /**
   * The wrapped Method or Constructor; equality and hashing use it together with the bindings.
   */
  private final Executable executable;
  //The JavaType the executable was requested on; it may be a subtype of the declaring class.
  private final JavaType ownerType;
  //ownerType viewed as the class which declares this java.lang.reflect.Executable
  private final JavaType declaringType;
  //The bindings of the declaring type, extended by any type arguments passed for the executable
  @Nullable
  private final TypeBindings bindings;

  //Cache the resolved parameter types
  private JavaType[] parameterTypes;

  //Cached return type; preset to the declaring type for constructors
  private JavaType returnType;

  /**
   * Without bindings, type variables are resolved by a fresh VariableResolver with no context.
   */
  private TypeResolver getTypeResolver() {
    if (bindings == null) {
      return new VariableResolver();
    }
    return bindings;
  }

  private ResolvedExecutable(
    JavaType ownerType,
    Executable executable,
    JavaType... typeArguments) {
    // Owner types must be classes or interfaces, since arrays declare no executables the owner
    // could be viewed through.
    assert !ownerType.isArray() : "Executables can't live in arrays";
    assert executable.getDeclaringClass().isAssignableFrom(ownerType.getRawClass())
      : "Defining class must derive from declaring class required for executables, but " +
      ownerType.getName() + " does not derive from " + executable.getDeclaringClass().getName();
    this.executable = executable;
    this.ownerType = ownerType;
    // Viewing the owner as the declaring class carries the owner's type arguments over, e.g. an
    // owner ArrayList<String> gives List<String> for a method declared in List.
    this.declaringType = ownerType
      .getSupertype(executable.getDeclaringClass());

    //Without explicit type arguments, the bindings of the declaring type are used as they are.
    TypeBindings currentBindings = declaringType.getTypeMap();
    // An empty array means the executable's own type parameters stay unbound, or that it has none.
    if (typeArguments.length == 0) {
      this.bindings = currentBindings;
    } else {
      this.bindings = TypeBindings.of(executable, currentBindings, typeArguments);
    }

    // Both caches are filled lazily; null means not yet computed.
    parameterTypes = null;
    returnType = null;
    // A constructor's result is its declaring type, so getReturnType never resolves anything for
    // it.
    if (executable instanceof Constructor) {
      returnType = declaringType;
    }
  }

  /**
   * Creates a new {@link ResolvedExecutable} from a {@link Executable} instance, the
   * {@link JavaType} it is requested on and, in case the {@code Executable} has some type
   * parameters of its own, the type arguments for those.
   */
  public static ResolvedExecutable of(
    JavaType ownerType,
    Executable executable,
    JavaType... typeArguments) {
    return new ResolvedExecutable(ownerType, executable, typeArguments);
  }

  /**
   * Creates a new {@link ResolvedExecutable} from a {@link Executable} instance, the class it is
   * requested on and type arguments for the type parameters of both.
   *
   * <p><b>Note:</b> the {@code typeArguments} parameter needs to match both the {@code
   * ownerClass}'s type parameters first, and {@code Executable}'s next.
   *
   * @throws IllegalArgumentException if the number of type arguments doesn't match
   */
  public static ResolvedExecutable of(
    Class<?> ownerClass,
    Executable executable,
    JavaType... typeArguments) {
    // The arguments are split by position, e.g. a class with two type parameters and a method with
    // one needs three arguments: two for the class, then one for the method.
    int classArity = ownerClass.getTypeParameters().length;
    int executableArity = executable.getTypeParameters().length;
    if (classArity + executableArity != typeArguments.length) {
      throw new IllegalArgumentException("Wrong number of type arguments passed");
    }
    JavaType ownerType;
    JavaType[] arguments;
    // A non-generic owner gets all the arguments for the executable itself.
    if (classArity == 0) {
      ownerType = JavaType.of(ownerClass);
      arguments = typeArguments;
    } else {
      final JavaType[] ownerArguments = Arrays.copyOfRange(typeArguments, 0, classArity);
      arguments = Arrays.copyOfRange(typeArguments, classArity, typeArguments.length);
      ownerType = JavaType.of(ownerClass, ownerArguments);
    }
    if (arguments.length == 0) {
      // Any explicitly passed empty array leads to the declaring type's bindings being kept as
      // they are.
      return of(ownerType, executable, new JavaType[0]);
    } else {
      return of(ownerType, executable, arguments);
    }
  }

  /**
   * Creates a new {@link ResolvedExecutable} requested on the {@link
   * Executable#getDeclaringClass()}. The type arguments are split as in {@link #of(Class,
   * Executable, JavaType...)}.
   */
  public static ResolvedExecutable of(
    Executable executable,
    JavaType... typeArguments) {
    // The declaring class is the owner here, so the split needs arguments for its type parameters
    // first.
    return of(executable.getDeclaringClass(), executable, typeArguments);
  }

  /**
   * Get the {@link JavaType} of the class which declares this executable, as seen from the owner
   * type. This can differ from {@link #getOwnerType()} if the user used a class that extends or
   * implements the type that actually declares this executable.
   *
   * @return A {@link JavaType} of the declaring class of this executable
   */
  public final JavaType getDeclaringType() {
    return declaringType;
  }

  /**
   * Get the {@link JavaType} this executable was requested on. The difference between this and
   * {@link #getDeclaringType} is explained in the {@link #getDeclaringType} docstring.
   *
   * @return A {@link JavaType} of the owner type of this executable
   */
  public final JavaType getOwnerType() {
    return ownerType;
  }

  /**
   * Resolved once and cached; later calls return the same array instance.
   */
  public final JavaType[] getParameterTypes() {
    if (parameterTypes == null) {
      final TypeResolver TR = getTypeResolver();

      Type[] genericParameterTypes = executable.getGenericParameterTypes();
      // Local and anonymous classes are skipped upwards to their superclass so that the outer
      // instance type is a class which can be named.
      Class functionEnclosingType = ClassHierarchy.getEnclosingClass(executable.getDeclaringClass());
      while (functionEnclosingType != null
        && (functionEnclosingType.isLocalClass()
        || functionEnclosingType.isAnonymousClass())) {
        functionEnclosingType = functionEnclosingType.getSuperclass();
      }

      //Works around JDK-5087240: the generic parameter types may miss the outer instance
      //parameter of a constructor, so the enclosing class is put in front.
      if (genericParameterTypes.length < executable.getParameterCount()) {
        // Only a constructor of an inner class is expected to show fewer generic parameter types
        // than actual parameters.
        assert executable instanceof Constructor : "JDK-5087240 workaround: not a constructor";
        assert functionEnclosingType != null : "JDK-5087240 workaround: no enclosing class";
        Type[] extendedGenericParameterTypes = new Type[genericParameterTypes.length + 1];
        extendedGenericParameterTypes[0] = functionEnclosingType;
        System.arraycopy(
          genericParameterTypes,
          0,
          extendedGenericParameterTypes,
          1,
          genericParameterTypes.length);
        genericParameterTypes = extendedGenericParameterTypes;
      }

      // For constructors of non-static member classes, the outer instance parameter is
      // parameterized with the enclosing class's type variables if it isn't already.
      if (executable instanceof Constructor) {
        Class declaringClass = executable.getDeclaringClass();
        // Only inner member classes take the outer instance as first parameter, so index 0 is that
        // parameter here.
        if (declaringClass.isMemberClass()
          && !(Modifier.isStatic(declaringClass.getModifiers()))) {
          Type typeOfArg = genericParameterTypes[0];
          Class declaringInnerClass = functionEnclosingType;
          // A raw outer class whose class is generic is replaced by the class parameterized with
          // its own type variables, so the resolver can bind them.
          if (declaringInnerClass.getTypeParameters().length != 0
            && !(typeOfArg instanceof ParameterizedType)) {
            // The array returned by reflection may have a narrower component type such as Class[],
            // so it is copied to Type[] before a ParameterizedType is stored in it.
            if (!genericParameterTypes.getClass().getComponentType().isAssignableFrom(ParameterizedType.class)) {
              genericParameterTypes =
                Arrays.copyOf(genericParameterTypes, genericParameterTypes.length, Type[].class);
            }
            genericParameterTypes[0] =
              TypeUtils.parameterize((Class) typeOfArg,
                declaringInnerClass.getTypeParameters());
          }
        }
      }

      // A fresh seen-types set starts cycle detection for every resolution.
      parameterTypes = TR.resolveAll(genericParameterTypes, new LinkedHashSet<>());
    }
    return parameterTypes;
  }

  /**
   * Resolves this executable's return type against the current type bindings.
   *
   * @return the return type expressed in terms of the concrete types used here.
   */
  public final JavaType getReturnType() {
    // Constructors never reach this branch since the constructor presets returnType.
    if (returnType == null) {
      assert executable instanceof Method : "Only methods have return types";
      returnType = getTypeResolver().resolve(executable.getAnnotatedReturnType().getType());
    }
    return returnType;
  }

  /**
   * Return the {@link java.lang.reflect.Executable} held by the {@link ResolvedExecutable}
   *
   * @return the underlying {@link java.lang.reflect.Executable}
   */
  public Executable getExecutable() {
    return executable;
  }

  @Override
  public String toString() {
    StringBuilder declaration = new StringBuilder(128);
    // Type parameters print as variable=resolved pairs, e.g. "<T=String> ".
    TypeVariable[] typeVariables = executable.getTypeParameters();
    if (typeVariables.length != 0) {
      final TypeResolver TR = getTypeResolver();
      declaration.append('<');
      for (int i = 0; i < typeVariables.length; ++i) {
        if (i != 0) {
          declaration.append(',');
        }
        declaration.append(typeVariables[i]);
        declaration.append('=');
        declaration.append(TR.resolve(typeVariables[i]).toString());
      }
      declaration.append("> ");
    }

    if (!(executable instanceof Constructor)) {
      declaration.append(getReturnType().toString());
      declaration.append(' ');
    }

    // Constructors print with the owner type in place of a name and without a return type.
    declaration.append(executable instanceof Constructor ? ownerType : executable.getName());
    declaration.append('(');
    final JavaType[] parameterTypes = getParameterTypes();
    for (int i = 0; i < parameterTypes.length; ++i) {
      if (i != 0) {
        declaration.append(", ");
      }
      declaration.append(parameterTypes[i].toString());
    }
    declaration.append(')');
    return declaration.toString();
  }

  /**
   * Returns whether this executable has type parameters of its own.
   *
   * @return {@code true} if the underlying executable has type arguments
   */
  public final boolean hasTypeParameters() {
    return executable.getTypeParameters().length > 0;
  }

  /**
   * Obtain a view of the current type arguments of this executable in order.
   *
   * @return a copied list of the type arguments.
   */
  public final List<JavaType> getTypeArguments() {
    // The order matches the executable's declared type parameters.
    TypeVariable[] typeVariables = executable.getTypeParameters();
    if (typeVariables.length == 0) {
      return Collections.emptyList();
    }
    final TypeResolver TR = getTypeResolver();
    return Arrays.stream(typeVariables)
      .map(TR::resolve)
      .collect(Collectors.toList());
  }

  /**
   * Derive a signature descriptor from this: the constructor descriptor for constructors and the
   * method descriptor otherwise, in the format of {@link
   * org.objectweb.asm.Type}.
   *
   * @return the descriptor
   */
  public final String getDescriptor() {
    if (executable instanceof Constructor) {
      return org.objectweb.asm.Type.getConstructorDescriptor((Constructor) executable);
    }
    return org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
  }

  /**
   * Returns the name of the underlying executable.
   *
   * @return the executable's name
   */
  public final String getName() {
    return executable.getName();
  }

  /**
   * Returns the {@link ReflectionLookup} signature of the underlying executable.
   *
   * @return the executable's ReflectionLookup signature.
   */
  public String getSignature() {
    return ReflectionLookup.getSignature(executable);
  }

  /**
   * Returns true if and only if the underlying executable is {@code static}.
   *
   * @return true if static.
   */
  public final boolean isStatic() {
    return Modifier.isStatic(executable.getModifiers());
  }

  /**
   * Returns true if and only if the underlying executable is a {@link Constructor}.
   *
   * @return whether the underlying {@link Executable} is a {@link Constructor}
   */
  public final boolean isConstructor() {
    return executable instanceof Constructor;
  }

  /**
   * Returns true if and only if the underlying executable is a constructor without parameters
   * and declared exceptions, its declaring class is of kind 1 according to
   * {@link ReflectionLookup#getClassKind}, and its access matches that of the declaring class.
   *
   * @return true if a default constructor
   */
  public final boolean isDefaultConstructor() {
    // Parameters, declared exceptions and access level are compared as the compiler emits them for
    // an implicit constructor.
    if (!(executable instanceof Constructor)
      || executable.getParameterCount() != 0
      || executable.getExceptionTypes().length != 0) {
      return false;
    }
    Class declaringClass = executable.getDeclaringClass();
    // The meaning of kind 1 is defined by ReflectionLookup.getClassKind.
    if (ReflectionLookup.getClassKind(declaringClass) != 1) {
      return false;
    }
    return ReflectionLookup.getAccessLevel(executable.getModifiers())
      .equals(ReflectionLookup.getAccessLevel(declaringClass.getModifiers()));
  }

  /**
   * Queries whether the candidate Executable possibly matches this executable's resolved type
   * signature. This is not the same as {@link #equals(Object)}, which also makes sure that the
   * types of the executables are equivalent.
   *
   * @param other the candidate overload
   * @return whether or not the candidate is an overloaded form of this executable.
   */
  private boolean matchesExecutable(final Executable other) {
    // Only names, privacy and arities are compared here; parameter types are compared later in
    // overloads.
    if (!other.getName().equals(executable.getName())) {
      return false;
    }
    if (Modifier.isPrivate(executable.getModifiers())
      || Modifier.isPrivate(other.getModifiers())) {
      return false;
    }
    if (executable.getParameterCount() != other.getParameterCount()) {
      return false;
    }
    if (executable.getTypeParameters().length != other.getTypeParameters().length) {
      return false;
    }
    return true;
  }

  // Used as a stream filter to drop bridge methods
  private static boolean isNotBridge(final Executable method) {
    // Only called on methods; the constructor branch of overloads never applies this filter.
    return !(((Method) method).isBridge());
  }

  @Nullable
  private ResolvedExecutable resolveAgainst(final Executable method) {
    // Candidates declared in a class the owner does not extend or implement give null and are
    // dropped from the stream.
    final JavaType superType = ownerType.getSupertype(method.getDeclaringClass());
    if (superType == null) {
      return null;
    }
    // The current executable's resolved type arguments are reused for the candidate, which
    // matchesExecutable has shown to have the same type parameter count.
    final JavaType[] typeArguments = getTypeArguments().toArray(new JavaType[0]);
    if (typeArguments == null || typeArguments.length == 0) {
      return of(superType, method);
    } else {
      return of(superType, method, typeArguments);
    }
  }

  /**
   * Each current type argument must be assignable to every bound of the candidate's matching type
   * variable.
   */
  private boolean boundsSatisfied(final Executable other) {
    final List<JavaType> currentTypeArguments = getTypeArguments();
    final TypeVariable[] variables = other.getTypeParameters();
    assert variables.length == currentTypeArguments.size() : "Variable and argument vectors must match";
    for (int i = 0; i < variables.length; ++i) {
      for (final Type bound : variables[i].getBounds()) {
        final Type argument = currentTypeArguments.get(i).toReflectType();
        if (!TypeUtils.isAssignable(argument, bound)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns a stream of resolved {@link Method}s and {@link Constructor}s with the same name,
   * parameter count and type parameter count as the current one, whose type parameter bounds
   * are satisfied by the current type arguments. Private executables never match.
   *
   * <p>Methods are looked up on {@code referenceType}, skipping bridge methods; constructors on
   * the declaring type.
   *
   * @param referenceType the {@link JavaType} that provides an overload-context, or {@code null}
   * for the declaring type
   * @param allowOverrides if {@code true}, candidates whose parameter types all equal those of
   * the current executable are left out
   * @return the matching overloads for the given method or constructor.
   */
  public final Stream<ResolvedExecutable> overloads(@Nullable final JavaType referenceType, boolean allowOverrides) {
    // Without a reference type the overloads are searched on the declaring type.
    final JavaType context = referenceType != null ? referenceType : declaringType;
    Stream<Executable> inheritedSet;
    if (executable instanceof Method) {
      declaringType.isAssignableFrom(context);
      // A context without a raw class, such as a type variable, yields no methods.
      Class clazz = context.getRawClass();
      inheritedSet = clazz != null ?
        ReflectionLookup.getAllMethods(clazz).stream()
          .map(Executable.class::cast)
        : Stream.empty();
      inheritedSet = inheritedSet.filter(ResolvedExecutable::isNotBridge);
    } else {
      if (executable instanceof Constructor) {
        // Constructors are not inherited, so only the exact declaring type's constructors are
        // candidates.
        assert context.equals(declaringType) : "A constructor can only be accessed against the exact type that declares it";
        inheritedSet = ReflectionLookup.getConstructors(context.getRawClass()).stream()
          .map(constructor -> constructor);
      } else {
        inheritedSet = Stream.empty();
      }
    }

    // The order of filters matters: boundsSatisfied relies on the arity check in
    // matchesExecutable.
    final Stream<ResolvedExecutable> overloads =
      inheritedSet.filter(this::matchesExecutable)
        .filter(this::boundsSatisfied)
        .map(this::resolveAgainst)
        .filter(Objects::nonNull);

    return allowOverrides
      //drop candidates with exactly the current parameter types
      ? overloads.filter(other -> {
        // A candidate with zero parameters counts as a duplicate and is therefore always dropped
        // when allowOverrides is true.
        boolean seenDuplicate = true;
        for (int i = 0; i < other.getParameterTypes().length; ++i) {
          seenDuplicate = seenDuplicate
            && getParameterTypes()[i].equals(other.getParameterTypes()[i]);
        }
        return seenDuplicate ? false : true;
      })
      : overloads;
  }

  /**
   * Returns the type bindings wrapped up in this
   * {@link ResolvedExecutable}
   */
  public final TypeBindings getBindings() {
    // Null bindings fall back to the declaring type's own map.
    if (bindings == null) {
      return declaringType.getTypeMap();
    }
    return bindings;
  }

  /**
   * Queries if this executable takes a variadic number of arguments.
   *
   * @return {@code true} if you can pass a variable number of arguments of the last parameter type
   * component
   */
  public final boolean isVarArgs() {
    return executable.isVarArgs();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResolvedExecutable)) {
      return false;
    }
    final ResolvedExecutable that = (ResolvedExecutable) o;
    // Two instances for the same executable but different owners compare equal if their bindings
    // are equal.
    return Objects.equals(executable, that.executable)
      && Objects.equals(bindings, that.bindings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(executable, bindings);
  }
}
