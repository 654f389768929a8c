package com.zalviren.tir.typeterm;

import com.zalviren.util.MethodSignature;
import com.zalviren.cover.commons.reflect.MemberReference;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class represents information that is required in order to reason about the {@link
 * TypeTerm}s that are bound to the parameters of a method or constructor.
 *
 * <p>The parameter and return types are resolved using the {@link TypeSubstitution} built from
 * the receiver type's arguments and the explicitly passed type arguments.
 */
public final class ResolvedExecutable {

  private final Executable executable;

  private final ClassTypeTerm declaringType;

  private final List<TypeTerm> typeArguments;

  public ResolvedExecutable(
      Executable executable, ClassTypeTerm declaringType, List<TypeTerm> typeArguments) {
    // One type argument per type parameter of the executable itself; class parameters come from
    // the declaring type.
    assert typeArguments.size() == executable.getTypeParameters().length
        : String.format(
            "Trying to instantiate %s which has %d method type parameters "
                + "with a parameter vector of size %d",
            executable, executable.getTypeParameters().length, typeArguments.size());
    this.executable = executable;
    this.declaringType = declaringType;
    this.typeArguments = Collections.unmodifiableList(typeArguments);
  }

  public static ResolvedExecutable of(
      Executable method, ClassTypeTerm declaringType, List<TypeTerm> typeArguments) {
    return new ResolvedExecutable(method, declaringType, typeArguments);
  }

  public static ResolvedExecutable ofArray(
      Executable method, ClassTypeTerm declaringType, TypeTerm... typeArguments) {
    return new ResolvedExecutable(method, declaringType, Arrays.asList(typeArguments));
  }

  public static ResolvedExecutable lookup(
      ClassTypeTerm declaringType,
      String methodName,
      Class<?>[] parameterClasses,
      List<TypeTerm> typeArguments) {
    Executable exec =
        ReflectionLookup.findExecutable(declaringType.getRawClass(), methodName, parameterClasses);
    return of(exec, declaringType, typeArguments);
  }

  public static ResolvedExecutable lookupByTypes(
      ClassTypeTerm declaringType,
      String methodName,
      List<TypeTerm> parameterTypes,
      List<TypeTerm> typeArguments) {
    return lookup(declaringType, methodName,
        TypeUtils2.toClasses(parameterTypes), typeArguments);
  }

  /**
   * A convenience factory for cases in which the {@link Executable} is <code>static</code>
   * or has a {@link ClassTypeTerm} declared by a non-parametric type.
   */
  public static ResolvedExecutable forDeclaring(
      Executable executable, TypeTerm... typeArguments) {
    // Static or declared in a non-generic class, so the declaring type needs no type arguments.
    assert executable.getDeclaringClass().getTypeParameters().length == 0
        || Modifier.isStatic(executable.getModifiers())
        : "Could not apply convenience factory for methods in non-generic classes to the "
        + "non-static method " + executable;
    ClassTypeTerm declaringType = new ClassTypeTerm(executable.getDeclaringClass());
    return ofArray(executable, declaringType, typeArguments);
  }

  /**
   * Converts this {@link ResolvedExecutable} to a {@link com.zalviren.tir.types.ResolvedExecutable}.
   * Type arguments that are {@link RawTypeTerm}s are left out.
   */
  public final com.zalviren.tir.types.ResolvedExecutable toInvocation() {
    return com.zalviren.tir.types.ResolvedExecutable.of(
        declaringType.toSpec(),
        executable,
        typeArguments.stream()
            .filter(arg -> !(arg instanceof RawTypeTerm))
            .map(TypeTerm::toSpec)
            .toArray(JavaType[]::new));
  }

  /**
   * Converts a {@link com.zalviren.tir.types.ResolvedExecutable} to a {@link ResolvedExecutable}.
   */
  public static ResolvedExecutable fromInvocation(
      com.zalviren.tir.types.ResolvedExecutable invocation) {
    // With no bindings, a generic static method gets one RawTypeTerm per type parameter, and
    // anything else gets no type arguments.
    if (invocation.getBindings() == null) {
      if (invocation.isStatic() && invocation.hasTypeParameters()) {
        // A static method with type parameters but no bindings that could resolve them:
        // use RawTypeTerm as each of its type arguments.
        List<TypeTerm> inferredTypeArguments =
            IntStream.range(0, invocation.getExecutable().getTypeParameters().length)
                .boxed()
                .map(x -> RawTypeTerm.INSTANCE)
                .collect(Collectors.toList());

        return new ResolvedExecutable(
            invocation.getExecutable(),
            (ClassTypeTerm) TypeTerm.fromSpec(invocation.getOwnerType()),
            inferredTypeArguments);
      }
      return new ResolvedExecutable(
          invocation.getExecutable(),
          (ClassTypeTerm) TypeTerm.fromSpec(invocation.getOwnerType()),
          Collections.emptyList());
    }

    return new ResolvedExecutable(
        invocation.getExecutable(),
        (ClassTypeTerm) TypeTerm.fromSpec(invocation.getOwnerType()),
        Arrays.stream(invocation.getExecutable().getTypeParameters())
                .map(tyVar -> invocation.getBindings().resolve(tyVar))
                .map(TypeTerm::fromSpec)
        .collect(Collectors.toList()));
  }

  /**
   * @return <code>true</code> if this {@link ResolvedExecutable} represents a generic method,
   *     <code>false</code> otherwise.
   */
  public final boolean isGeneric() {
    return executable.getTypeParameters().length > 0;
  }

  /**
   * Obtains the {@link MemberReference} for the encapsulated {@link Executable}.
   */
  public final MemberReference getExecutableInfo() {
    return MemberReference.of(executable);
  }

  /**
   * Obtains a reference to the signature of the encapsulated {@link Executable}.
   */
  public final MethodSignature getSignatureInfo() {
    return MethodSignature.of(executable);
  }

  /**
   * @return The human-readable representation of the executable, equivalent to calling
   *         {@link ReflectionLookup#displayName(Executable)}.
   */
  public final String getDisplayName() {
    return ReflectionLookup.displayName(executable);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ResolvedExecutable entry = (ResolvedExecutable) o;

    return executable.equals(entry.executable) &&
            declaringType.equals(entry.declaringType) &&
            typeArguments.equals(entry.typeArguments);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(executable, declaringType, typeArguments);
  }

  @Override
  public final String toString() {
    String executableString = executable.toString();
    if (typeArguments.isEmpty()) {
      return String.format("%s { %s }", declaringType, executableString);
    }
    String typeArgumentsString = typeArguments.stream()
            .map(Object::toString).collect(Collectors.joining(", "));
    return String.format("%s { <%s>%s }", declaringType,
            typeArgumentsString, executableString);

  }

  public final Executable getExecutable() {
    return executable;
  }

  /**
   * @return The {@link ClassTypeTerm} to which this member is parameterized, including
   *     formal type arguments.
   */
  public final ClassTypeTerm getDefiningType() {
    return declaringType;
  }

  /**
   * @return The defining type viewed as the class that declares the executable.
   */
  public final ClassTypeTerm getReceiverType() {
    // Views the defining type as the declaring class, which may be a supertype; failure means an
    // inconsistent instance.
    return (ClassTypeTerm) TypeUtils2.getSupertype(declaringType, executable.getDeclaringClass())
        .orElseThrow(() -> new AssertionError(this
            + " is inconsistent: the defining class is not a subtype of the declaring class"));
  }

  /**
   * @return The explicitly passed type arguments to the method
   */
  public final List<TypeTerm> getTypeArguments() {
    return this.typeArguments;
  }

  /**
   * Builds a {@link TypeSubstitution} mapping the type parameters of the declaring class to the
   * receiver type's arguments, and the executable's own type parameters to the passed type
   * arguments.
   */
  @VisibleForTesting
  private TypeSubstitution buildSubstitution() {
    // Compute the substitution for the declaring class's type parameters, which
    // is initialized with the mapping between these and the formal parameters of
    // the receiver's class.
    try {
      // Declaring-class parameters map to the receiver's arguments, and the method's own
      // parameters are then merged in; a cycle becomes an AssertionError.
      TypeSubstitution subst = TypeSubstitution.fromArrays(
              executable.getDeclaringClass().getTypeParameters(),
              getReceiverType().arguments());
      // Add substitutions for any type parameters belonging to this method;
      // a cycle is reported as an AssertionError.
      subst.merge(TypeSubstitution.fromArrays(executable.getTypeParameters(),
          typeArguments.toArray(new TypeTerm[0])));
      return subst;
    } catch (SubstitutionCycleException ex) {
      throw new AssertionError(ex);
    }
  }

  /**
   * Helper method to resolve the given type, using the {@link TypeSubstitution} contributed by its
   * declaring entities.
   */
  private TypeTerm resolveType(Type type) {
    TypeTerm scheme = TypeTerm.fromTypeUnchecked(type);
    return resolveTypeTerm(scheme);
  }

  private TypeTerm resolveTypeTerm(TypeTerm term) {
    // If the substitution does not cover every free variable of the term,
    // strip the term's type arguments instead.
    TypeSubstitution subst = buildSubstitution();
    // If any free variable has no mapping, type arguments are stripped instead, giving a raw,
    // erased form.
    if (!subst.getMappings().keySet().containsAll(term.freeVariables())) {
      return TypeUtils2.stripTypeArguments(term);
    }
    return subst.apply(term);
  }

  /**
   * Gets the return type of this executable. For {@link java.lang.reflect.Constructor}
   * executables the reported return type is the constructor's class, which is resolved as a
   * class term.
   */
  public final TypeTerm getReturnType() {
    Type type = executable.getAnnotatedReturnType().getType();
    if (executable instanceof Constructor) {
      assert type instanceof Class<?>
          : String.format("return type for constructor is not a class: %s", type);
      // A constructor reports its class as return type, so it is resolved as a class term.
      return resolveTypeTerm(TypeTerm.forClassTerm((Class<?>) type, false));
    }
    return resolveType(type);
  }

  /**
   * Gets the resolved type terms of the {@link Executable}'s parameters.
   */
  public final TypeTerm[] getParameterTypes() {
    return Arrays.stream(executable.getAnnotatedParameterTypes())
        .map(AnnotatedType::getType)
        .map(this::resolveType)
        .toArray(TypeTerm[]::new);
  }

  /**
   * Gets the parameter names for the {@link ResolvedExecutable} if this is available in the class
   *     file.
   *
   * @return The {@link List} of parameter names not including the implicit this argument, or <code
   *     >null</code> if it's not available.
   */
  @Nullable
  public final List<String> getParameterNames() {
    return ParameterNameFinder.readParameterNames(this);
  }

  public final int getModifiers() {
    return executable.getModifiers();
  }

  /**
   * Tests whether the {@link Executable} is static. This method is exactly equivalent to the
   * following expression: {@code Modifier.isStatic(executable.getModifiers())}.
   *
   * @return <code>true</code> if the method modifier's include {@link Modifier#STATIC}, <code>false
   *     </code> otherwise.
   */
  public final boolean isStatic() {
    return Modifier.isStatic(executable.getModifiers());
  }

  /**
   * Returns whether the encapsulated {@link Executable} is a {@link java.lang.reflect.Constructor}.
   *
   * @return <code>true</code> if the executable of this {@link ResolvedExecutable} is an instance
   *     of {@link java.lang.reflect.Constructor}, <code>false</code> otherwise.
   */
  public final boolean isConstructor() {
    return executable instanceof Constructor;
  }

  /**
   * Returns whether the encapsulated {@link Executable} is a non-static method.
   *
   * @return <code>true</code> if the executable of this {@link ResolvedExecutable} is an instance
   *     of {@link java.lang.reflect.Method} that is not <code>static</code>
   */
  public final boolean isVirtual() {
    return executable instanceof Method && !this.isStatic();
  }

  /**
   * Obtains the method descriptor for the method.
   *
   * @return This method's descriptor, as a {@link String}.
   */
  public final String getDescriptor() {
    if (isConstructor()) {
      // Constructors use the <init> descriptor form, everything else the method form; the cast
      // assumes a non-constructor executable is a Method.
      return org.objectweb.asm.Type.getConstructorDescriptor(
          (Constructor<?>) executable);
    } else {
      return org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
    }
  }

  /**
   * Returns the name of the executable.
   */
  public final String getName() {
    return executable.getName();
  }

  /**
   * Returns the JVM reference of the executable, {@code Owner.name:descriptor}, with {@code
   * <init>} as the name of a constructor.
   */
  public final String getDeclaration() {
    return declaringType.getBinaryName() + "." + (isConstructor() ? "<init>" : getName()) + ":"
        + getDescriptor();
  }

  /**
   * Resolves the declaring type and requires each type argument to be closed.
   */
  public final ResolvedExecutable normalize() {
    this.declaringType.resolve();
    for (TypeTerm arg : typeArguments) {
      arg.requireClosed();
    }
    return this;
  }

  /**
   * Returns whether the executable's parameter at the given index is declared as an unresolved
   * {@link java.lang.reflect.TypeVariable}.
   *
   * @param n The index of the parameter.
   * @return <code>true</code> if and only if the executable's parameter type is a type-variable.
   */
  public final boolean isTypeVariableParameter(int n) {
    AnnotatedType[] parameters = executable.getAnnotatedParameterTypes();
    // Throws for an index outside the parameter range.
    Type type = parameters[n].getType();
    return type instanceof TypeVariable;
  }
}
