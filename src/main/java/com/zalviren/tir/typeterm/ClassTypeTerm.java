package com.zalviren.tir.typeterm;

import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.reflect.ClassHierarchy;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.constraint.FreshTypeVariable;
import com.zalviren.tir.constraint.Unifier;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Represents instantiations of {@link Class}, <b>excluding</b> those used to instantiate array
 * types.
 */
public class ClassTypeTerm extends ClassBackedTypeTerm {

  private static final Logger LOGGER = Loggers.getLogger(Unifier.class);

  private final Class<?> rawClass;

  private final TypeTerm[] typeArguments;

  @Nullable private final ClassTypeTerm enclosingType;

  /**
   * Caches a substitution that is used to interpret `TypeVariable`s obtained from this {@link
   * ClassTypeTerm}.
   */
  private final TypeSubstitution substitution;

  /**
   * Do not use this for constructing {@link ClassTypeTerm}s directly; use the {@link
   * #of(java.lang.Class, ClassTypeTerm, TypeTerm...)} method instead.
   */
  private ClassTypeTerm(
      Class<?> rawClass, @Nullable ClassTypeTerm enclosingType, TypeTerm... typeArguments) {
    // Type arguments pair up by position with the raw class's type parameters; the substitution
    // loop below relies on equal lengths.
    assert typeArguments.length == rawClass.getTypeParameters().length
        : String.format(
            "%d typeArguments given but raw class has %d type parameters",
            typeArguments.length, rawClass.getTypeParameters().length);
    // Raw is represented one way only: every argument is RawTypeTerm or none is, and mapTerms
    // restores that after mapping.
    assert Arrays.stream(typeArguments).noneMatch(RawTypeTerm.INSTANCE::equals)
            || Arrays.stream(typeArguments).allMatch(RawTypeTerm.INSTANCE::equals)
        : "typeArguments should either contain only RawTypeTerm or no RawTypeTerm";
    this.rawClass = rawClass;
    this.typeArguments = typeArguments;
    // An explicit enclosing type wins; otherwise an enclosing class, if any, gets one fresh type
    // variable per type parameter, so its arguments stay unconstrained.
    this.enclosingType =
        Optionals.firstPresent(Optional.ofNullable(enclosingType),
            Optional.ofNullable(ClassHierarchy.getEnclosingClass(this.rawClass)).map(encl -> {
              TypeTerm[] enclosingTypeArguments =
                  IntStream.range(0, encl.getTypeParameters().length)
                      .mapToObj(ignored -> new TypeVariableTerm(new FreshTypeVariable<>()))
                      .toArray(TypeTerm[]::new);
              return new ClassTypeTerm(
                  encl, enclosingTypeArguments);
            })).orElse(null);

    // To resolve the type variables in this ClassTypeTerm, construct a
    // substitution mapping the type variables of the raw class to the
    // type arguments inhabiting them.
    TypeVariable<?>[] vars = rawClass.getTypeParameters();
    this.substitution = new TypeSubstitution();
    for (int i = 0; i < vars.length; i++) {
      this.substitution.addBinding(vars[i], typeArguments[i]);
    }
  }

  /**
   * Builds a new {@link ClassTypeTerm} for the given class without an explicit enclosing type.
   *
   * @param c The raw class.
   * @param typeArguments The type arguments for the class's type parameters.
   */
  public ClassTypeTerm(Class<?> c, TypeTerm... typeArguments) {
    this(c, null, typeArguments);
  }

  /**
   * Creates a {@link ClassTypeTerm} with the given class and type arguments.
   *
   * @param parameterized The base class.
   * @param enclosingType The enclosing type, or <code>null</code>.
   * @param typeArguments The type arguments to substitute for the base class's type parameters.
   */
  public static ClassTypeTerm of(Class<?> parameterized, @Nullable ClassTypeTerm enclosingType, TypeTerm... typeArguments) {
    return new ClassTypeTerm(parameterized, enclosingType, typeArguments);
  }



  @Override
  public final Class<?> getRawClass() {
    return rawClass;
  }

  /**
   * @return the {@link TypeSubstitution} caching the type arguments represented by this
   *     ClassTypeTerm.
   */
  public TypeSubstitution getSubstitution() {
    return substitution;
  }

  @Override
  public TypeTerm[] arguments() {
    return this.typeArguments;
  }

  @Override
  public boolean hasWildcard() {
    return this.typeArguments.length != 0;
  }

  @Nullable
  public final ClassTypeTerm getEnclosingType() {
    return this.enclosingType;
  }

  public final String getBinaryName() {
    return TypeVariableLookup.binaryName(rawClass);
  }


  /**
   * Converts this term to the equivalent {@link JavaType}.
   *
   * @return The converted {@link JavaType}.
   */
  @Override
  public JavaType toSpec() {
    // A raw argument makes the whole term raw, so the other arguments are dropped.
    if (Arrays.stream(arguments()).anyMatch(RawTypeTerm.class::isInstance)) {
      return JavaType.ofRaw(rawClass);
    }
    // Some arguments may be unresolved type variables; erase these to `Object`
    JavaType[] newTypeArgs =
        Arrays.stream(arguments())
            .map(
                arg -> {
                  // Unresolved type variables become Object in the spec.
                  if (arg instanceof TypeVariableTerm) {
                    return JavaType.OBJECT;
                  }
                  return arg.normalize().toSpec();
                })
            .toArray(JavaType[]::new);
    // With an enclosing type the spec is qualified by that type's spec, which converts
    // recursively.
    return Optional.ofNullable(enclosingType)
        .map(TypeTerm::toSpec)
            .map(enclosingSpec -> JavaType.of(rawClass, enclosingSpec, newTypeArgs))
            .orElseGet(() -> JavaType.of(rawClass, newTypeArgs));
  }

  /**
   * Returns whether the raw class declares type parameters while none of this term's type
   * arguments is the {@link RawTypeTerm}.
   *
   * @return <code>false</code> if any type argument is a {@link RawTypeTerm}, otherwise
   *     <code>true</code> if and only if the raw class has type parameters.
   */
  @Override
  public boolean hasRawBound() {
    if (Arrays.stream(arguments()).anyMatch(RawTypeTerm.class::isInstance)) {
      return false;
    }
    return rawClass.getTypeParameters().length > 0;
  }

  /**
   * Creates a new {@link ClassTypeTerm} representing the autoboxing of this term's class.
   *
   * <p>If the class is already a boxed primitive or a non-primitive class, this is a no-op.
   */
  @Override
  public final TypeTerm normalize() {
    // Boxes primitives; non-primitive classes come back unchanged, and then this same instance is
    // returned.
    Class<?> normalized = ReflectionLookup.box(rawClass);
    if (rawClass != normalized) {
      return new ClassTypeTerm(normalized, typeArguments);
    }
    return this;
  }

  /**
   * Returns a new {@link ClassTypeTerm} representing the unwrapped primitive type represented by
   * this term.
   */
  @Override
  public final TypeTerm unwrap() {
    Class<?> unwrapped = ReflectionLookup.unbox(rawClass);
    if (rawClass != unwrapped) {
      return new ClassTypeTerm(unwrapped, typeArguments);
    }
    return this;
  }

  @Override
  public final TypeTerm mapTerms(UnaryOperator<TypeTerm> map) {
    TypeTerm[] newTypeArguments =
        Arrays.stream(typeArguments).map(map).toArray(TypeTerm[]::new);
    // If one of the type arguments is inferred as a `RawTypeTerm`, then set all of them
    // to the `RawTypeTerm` in order to preserve only one possible representation for
    // "raw".
    if (Arrays.asList(newTypeArguments).contains(RawTypeTerm.INSTANCE)) {
      Arrays.fill(newTypeArguments, RawTypeTerm.INSTANCE);
    }
    // The mapped term is built without the enclosing type, so the constructor derives a fresh one.
    return new ClassTypeTerm(this.rawClass, newTypeArguments);
  }

  private Optional<TypeTerm> resolveAnnotatedType(AnnotatedType type) {
    return resolveAnnotated(type, substitution);
  }

  private static Optional<TypeTerm> resolveAnnotated(AnnotatedType type, TypeSubstitution subst) {
    // A type that cannot become a term yields an empty result rather than an exception.
    try {
      return Optional.of(subst.apply(TypeTerm.fromType(type.getType())));
    } catch (TypeTermException ex) {
      type.getType();
      Type unresolved = ex.type;
      return Optional.empty();
    }
  }

  @Override
  public final <T> T accept(TypeTermVisitor<T> visitor) {
    return visitor.visitClassTypeTerm(this);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ClassTypeTerm)) {
      return false;
    }
    ClassTypeTerm that = (ClassTypeTerm) o;
    // The enclosing type is not compared here, nor hashed below.
    if (!this.rawClass.equals(that.rawClass)) {
      return false;
    }

    if (typeArguments.length != that.typeArguments.length) {
      return false;
    }

    for (int i = 0; i < typeArguments.length; i++) {
      if (!typeArguments[i].equals(that.typeArguments[i])) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hash = Objects.hash(rawClass);
    hash = 31 * hash + Arrays.hashCode(typeArguments);
    return hash;
  }

  @Override
  public String toString() {
    if (arguments().length == 0) {
      return rawClass.getTypeName();
    }
    String arguments = Arrays.stream(arguments()).map(Object::toString)
            .collect(Collectors.joining(", "));
    return rawClass.getTypeName() + "<" + arguments + ">";
  }

  // Return to the specialized return type.
  public final ClassTypeTerm resolve() {
    // Runs the base check but returns the ClassTypeTerm type, so callers keep the specific type.
    super.requireClosed();
    return this;
  }

  public final ClassTypeTerm withName(String newName) {
    super.checkClosedWith(newName);
    return this;
  }

  @Override
  public final TypeTerm checkClosedWith(String newName) {
    super.checkClosedWith(newName);
    return this;
  }

  @Override
  public final TypeTerm requireClosed() {
    super.requireClosed();
    return this;
  }

}
