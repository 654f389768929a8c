package com.zalviren.tir.typeterm;

import com.zalviren.tir.constraint.ClassBoundVisitor;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * A term of the generic type model: a class ({@link ClassTypeTerm}), an array ({@link
 * ArrayTypeTerm}), a type variable ({@link TypeVariableTerm}), a wildcard ({@link
 * WildcardTypeTerm}) or the argument of a raw use ({@link RawTypeTerm}).
 *
 * <p>Terms are values: they are used as set elements and map keys.
 */
public abstract class TypeTerm {

  /** A visitor over the five kinds of term. */
  public interface TypeTermVisitor<T> {
    T visitWildcardTypeTerm(WildcardTypeTerm wildcard);

    T visitVariableTypeTerm(TypeVariableTerm variable);

    T visitRawTypeTerm(RawTypeTerm rawTerm);

    T visitClassTypeTerm(ClassTypeTerm classTerm);

    T visitArrayTypeTerm(ArrayTypeTerm arrayTerm);
  }

  /** A visitor whose results are not typed. */
  public interface Visitor extends TypeTermVisitor<Object> {}

  /**
   * A visitor that splits wildcards by their bounds: a lower bound goes to {@link
   * #visitWildcardBound}, no bound to {@link #visitWildcardUnbounded}, upper bounds to {@link
   * #visitWildcardBounds}.
   */
  public abstract static class DefaultVisitor<T> implements TypeTermVisitor<T> {

    public abstract T visitWildcardUnbounded(WildcardTypeTerm wildcard);

    public abstract T visitWildcardBound(WildcardTypeTerm wildcard, TypeTerm lowerBound);

    public abstract T visitWildcardBounds(WildcardTypeTerm wildcard, List<TypeTerm> upperBounds);

    @Override
    public final T visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
      // A lower-bounded wildcard is dispatched by its lower bound first, so it never reaches
      // visitWildcardUnbounded.
      if (wildcard.getLowerBound().isPresent()) {
        return visitWildcardBound(wildcard, wildcard.getLowerBound().get());
      }
      // Both ? and ? extends Object arrive here, since fromType drops the lone Object bound.
      if (wildcard.getUpperBounds().isEmpty()) {
        return visitWildcardUnbounded(wildcard);
      }
      return visitWildcardBounds(wildcard, wildcard.getUpperBounds());
    }
  }

  /**
   * @return the direct sub-terms: a class's type arguments, an array's component, a wildcard's
   *     bounds; none for variables and raw terms.
   */
  public abstract TypeTerm[] arguments();

  public abstract boolean hasWildcard();

  /** @return the equivalent {@link JavaType}; variables show as Object. */
  public abstract JavaType toSpec();

  /** @return this term rebuilt from its sub-terms mapped by {@code map}. */
  public abstract TypeTerm mapTerms(UnaryOperator<TypeTerm> map);

  public abstract <T> T accept(TypeTermVisitor<T> visitor);

  /**
   * Empty unless overridden; isBoxedPrimitive and matches answer false for any term that does not
   * override it.
   */
  public Optional<Class<?>> asClass() {
    return Optional.empty();
  }

  /** Overridden by {@link ClassBackedTypeTerm}, where it answers "is an enum". */
  public boolean isClassTerm() {
    return false;
  }

  /** Overridden by {@link ClassBackedTypeTerm}, where it answers "is primitive". */
  public boolean isArrayTerm() {
    return false;
  }

  /** Overridden by {@link ArrayTypeTerm}, where it answers "is an array". */
  public boolean isRawTerm() {
    return false;
  }

  /** Overridden by {@link ClassTypeTerm}, where it answers "is parameterized". */
  public boolean hasRawBound() {
    return false;
  }

  /** @return whether this term is one of the eight boxed primitive classes. */
  public boolean isBoxedPrimitive() {
    // Only the wrapper classes count: int.class and the other primitive classes give false.
    return asClass()
        .filter(
            c ->
                c == Boolean.class
                    || c == Character.class
                    || c == Byte.class
                    || c == Short.class
                    || c == Integer.class
                    || c == Long.class
                    || c == Float.class
                    || c == Double.class)
        .isPresent();
  }

  public TypeTerm normalize() {
    return this;
  }

  public TypeTerm unwrap() {
    return this;
  }

  /**
   * @throws IllegalStateException if this term has free variables
   */
  public TypeTerm requireClosed() {
    return checkClosedWith("Type term is not closed: %s");
  }

  /**
   * @param format the message, with {@code %s} standing for this term
   * @throws IllegalStateException if this term has free variables
   */
  public TypeTerm checkClosedWith(String format) {
    // Raw arguments carry no variables, so a raw use such as Map with two raw arguments counts as
    // closed.
    if (!freeVariables().isEmpty()) {
      throw new IllegalStateException(String.format(format, this));
    }
    return this;
  }

  public Optional<TypeVariable<?>> asVariable() {
    return Optional.empty();
  }

  /** @return the type variables that occur in this term, through its arguments. */
  public Set<TypeVariable<?>> freeVariables() {
    TypeTerm[] arguments = arguments();
    // The shared empty set is immutable; callers must not add to the returned set.
    if (arguments.length == 0) {
      return Collections.emptySet();
    }
    // Duplicates collapse and first occurrences keep their order: Map<T, List<T>> gives {T}.
    Set<TypeVariable<?>> variables = new LinkedHashSet<>();
    for (TypeTerm argument : arguments) {
      variables.addAll(argument.freeVariables());
    }
    return variables;
  }

  public boolean matches(Predicate<Class<?>> predicate) {
    return asClass().filter(predicate).isPresent();
  }

  /**
   * Converts a reflected type. A generic class used as a plain {@link Class} becomes a raw term.
   *
   * @throws TypeTermException if the type is of no known kind
   */
  public static TypeTerm fromType(Type type) {
    // A Class is checked first, so a generic class given as a plain Class becomes raw rather than
    // taking its own type variables; an array class recurses, so String[][] gives two nested array
    // terms.
    if (type instanceof Class) {
      Class<?> clazz = (Class<?>) type;
      if (clazz.isArray()) {
        return new ArrayTypeTerm(fromType(clazz.getComponentType()));
      }
      return rawTermOf(clazz);
    } else if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      TypeTerm[] arguments =
          Arrays.stream(parameterized.getActualTypeArguments())
              .map(TypeTerm::fromType)
              .toArray(TypeTerm[]::new);
      // Only a parameterized owner becomes the enclosing term; a plain Class owner gives null.
      Type owner = parameterized.getOwnerType();
      ClassTypeTerm enclosing =
          owner instanceof ParameterizedType ? (ClassTypeTerm) fromType(owner) : null;
      return ClassTypeTerm.of((Class<?>) parameterized.getRawType(), enclosing, arguments);
    } else if (type instanceof GenericArrayType) {
      return new ArrayTypeTerm(fromType(((GenericArrayType) type).getGenericComponentType()));
    } else if (type instanceof TypeVariable) {
      return new TypeVariableTerm((TypeVariable<?>) type);
    } else if (type instanceof WildcardType) {
      WildcardType wildcard = (WildcardType) type;
      // Java allows at most one lower bound, and such a wildcard's upper bound is Object, so only
      // the lower bound is kept.
      if (wildcard.getLowerBounds().length != 0) {
        return WildcardTypeTerm.withLowerBound(fromType(wildcard.getLowerBounds()[0]));
      }
      List<Type> upperBounds = Arrays.asList(wildcard.getUpperBounds());
      // `?` and `? extends Object` are both the bare wildcard.
      if (upperBounds.equals(Collections.singletonList(Object.class))) {
        return WildcardTypeTerm.withUpperBounds(Collections.emptyList());
      }
      return WildcardTypeTerm.withUpperBounds(fromBounds(upperBounds));
    }
    throw new TypeTermException("Cannot convert type " + type + " to a type term", type);
  }

  /** As {@link #fromType}, for types known to convert: a failure is an {@link AssertionError}. */
  public static TypeTerm fromTypeUnchecked(Type type) {
    try {
      return fromType(type);
    } catch (TypeTermException e) {
      // AssertionError is an Error, so handlers for Exception do not catch it.
      throw new AssertionError(e.getMessage(), e);
    }
  }

  public static List<TypeTerm> fromBounds(List<Type> bounds) {
    return bounds.stream().map(TypeTerm::fromType).collect(Collectors.toList());
  }

  /**
   * Converts a {@link JavaType} back to a term, the inverse of {@link #toSpec()}; a class spec
   * gives a {@link ClassTypeTerm}.
   */
  public static TypeTerm fromSpec(JavaType spec) {
    // The bound is handled first and stripped with withoutBound, so the recursion reaches the
    // plain spec.
    switch (spec.getBound()) {
      case UpperBound:
        TypeTerm upper = fromSpec(spec.withoutBound());
        // An Object upper bound maps back to the bare wildcard, matching WildcardTypeTerm.toSpec,
        // which writes ? as an Object upper bound.
        return WildcardTypeTerm.withUpperBounds(
            upper.equals(new ClassTypeTerm(Object.class))
                ? Collections.emptyList()
                : Collections.singletonList(upper));
      case LowerBound:
        return WildcardTypeTerm.withLowerBound(fromSpec(spec.withoutBound()));
      default:
        break;
    }
    if (spec.isArray()) {
      return new ArrayTypeTerm(fromSpec(spec.getComponentType()));
    }
    Class<?> rawClass = spec.getRawClass();
    // Checked before isParameterized, so a class without type parameters never goes through
    // rawTermOf.
    if (rawClass.getTypeParameters().length == 0) {
      return new ClassTypeTerm(rawClass);
    }
    if (!spec.isParameterized()) {
      return rawTermOf(rawClass);
    }
    TypeTerm[] arguments =
        Arrays.stream(spec.getTypeArguments()).map(TypeTerm::fromSpec).toArray(TypeTerm[]::new);
    JavaType enclosingSpec = spec.getEnclosingType();
    // An enclosing spec that does not convert to a ClassTypeTerm is dropped.
    TypeTerm enclosing = enclosingSpec == null ? null : fromSpec(enclosingSpec);
    return ClassTypeTerm.of(
        rawClass, enclosing instanceof ClassTypeTerm ? (ClassTypeTerm) enclosing : null, arguments);
  }

  /**
   * @return for an array class an {@link ArrayTypeTerm}, otherwise a {@link ClassTypeTerm} whose
   *     arguments are the class's own type variables
   */
  public static TypeTerm forClass(Class<?> clazz) {
    if (clazz.isArray()) {
      return new ArrayTypeTerm(forClass(clazz.getComponentType()));
    }
    return forClassTerm(clazz, false);
  }

  /**
   * @param raw whether the arguments are raw; otherwise they are the class's own type variables
   */
  public static ClassTypeTerm forClassTerm(Class<?> clazz, boolean raw) {
    if (raw) {
      return rawTermOf(clazz);
    }
    // For example, Map gives Map<K, V> with its declared variables K and V.
    return new ClassTypeTerm(
        clazz,
        Arrays.stream(clazz.getTypeParameters())
            .map(TypeVariableTerm::new)
            .toArray(TypeTerm[]::new));
  }

  /** @return the raw use of the class: every type argument is {@link RawTypeTerm#INSTANCE}. */
  public static ClassTypeTerm rawTermOf(Class<?> clazz) {
    // One raw argument per type parameter: Map gets two, String none.
    TypeTerm[] arguments = new TypeTerm[clazz.getTypeParameters().length];
    Arrays.fill(arguments, RawTypeTerm.INSTANCE);
    return new ClassTypeTerm(clazz, arguments);
  }

  /** @return the class of the term, or of its single class bound for a wildcard. */
  public static Optional<Class<?>> rawClassOf(TypeTerm term) {
    return term.accept(new ClassBoundVisitor()).map(ClassTypeTerm::getRawClass);
  }
}
