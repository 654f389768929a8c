/*
 * Provides static helpers over TypeTerm values: constant terms for primitives, boxed types and
 * common classes, two primitive widening tables, predicates and names that go through asClass or
 * toSpec, and erasure visitors. Constraint-based resolution builds SubtypeConstraint2 and
 * EqualityConstraint2 lists, hands them to a fresh Unifier2 and applies the resulting
 * TypeSubstitution. getAllMethods recurses through SupertypeInfo.forPackage, which calls
 * getAllMethods on each direct supertype, and uses EquivalenceChecker to drop overridden methods
 * and SupertypeVisitor (via getSupertype) to instantiate declaring types. The only shared state is
 * the static tables, filled during class initialisation and only read afterwards.
 */
package com.zalviren.tir.types;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.collect.SetCollectors;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.methodutil.ReflectionHelpers;
import com.zalviren.tir.constraint.ClassNameResolver;
import com.zalviren.tir.constraint.EqualityConstraint2;
import com.zalviren.tir.constraint.FreshTypeVariable;
import com.zalviren.tir.constraint.SubtypeConstraint2;
import com.zalviren.tir.constraint.Unifier2;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeTerm.TypeTermVisitor;
import com.zalviren.tir.typeterm.TypeTermException;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/** Operations on types. */
public class TypeUtils2 {

  /** The type term for {@code boolean}. */
  public static final ClassTypeTerm booleanType = new ClassTypeTerm(boolean.class);

  /** The type term for {@code byte}. */
  public static final ClassTypeTerm byteType = new ClassTypeTerm(byte.class);

  /** The type term for {@code char}. */
  public static final ClassTypeTerm charType = new ClassTypeTerm(char.class);

  /** The type term for {@code short}. */
  public static final ClassTypeTerm shortType = new ClassTypeTerm(short.class);

  /** The type term for {@code int}. */
  public static final ClassTypeTerm intType = new ClassTypeTerm(int.class);

  /** The type term for {@code long}. */
  public static final ClassTypeTerm longType = new ClassTypeTerm(long.class);

  /** The type term for {@code float}. */
  public static final ClassTypeTerm floatType = new ClassTypeTerm(float.class);

  /** The type term for {@code double}. */
  public static final ClassTypeTerm doubleType = new ClassTypeTerm(double.class);

  /** The type term for {@code void}. */
  public static final ClassTypeTerm voidType = new ClassTypeTerm(void.class);

  /** The type term for {@code Boolean}. */
  public static final ClassTypeTerm boxedBoolean = new ClassTypeTerm(Boolean.class);

  /** The type term for {@code Byte}. */
  public static final ClassTypeTerm boxedByte = new ClassTypeTerm(Byte.class);

  /** The type term for {@code Character}. */
  public static final ClassTypeTerm boxedChar = new ClassTypeTerm(Character.class);

  /** The type term for {@code Short}. */
  public static final ClassTypeTerm boxedShort = new ClassTypeTerm(Short.class);

  /** The type term for {@code Integer}. */
  public static final ClassTypeTerm boxedInt = new ClassTypeTerm(Integer.class);

  /** The type term for {@code Long}. */
  public static final ClassTypeTerm boxedLong = new ClassTypeTerm(Long.class);

  /** The type term for {@code Float}. */
  public static final ClassTypeTerm boxedFloat = new ClassTypeTerm(Float.class);

  /** The type term for {@code Double}. */
  public static final ClassTypeTerm boxedDouble = new ClassTypeTerm(Double.class);

  /** The type term for {@code Void}. */
  private static ClassTypeTerm boxedVoid = new ClassTypeTerm(Void.class);

  static {
    new ClassTypeTerm(Exception.class);
    new ClassTypeTerm(CharSequence.class);
  }

  /** The type term for {@code Cloneable}. */
  public static final ClassTypeTerm cloneableType = new ClassTypeTerm(Cloneable.class);

  /** The type term for {@code Number}. */
  public static final ClassTypeTerm numberType = new ClassTypeTerm(Number.class);

  /** The type term for {@code Object}. */
  public static final ClassTypeTerm objectType = new ClassTypeTerm(Object.class);

  static {
    new ClassTypeTerm(RandomAccess.class);
  }

  /** The type term for {@code String}. */
  public static final ClassTypeTerm stringType = new ClassTypeTerm(String.class);

  /** The type term for {@code Serializable}. */
  public static final ClassTypeTerm serializableType = new ClassTypeTerm(Serializable.class);

  static {
    new ClassTypeTerm(Pattern.class);
  }

  public static final ClassTypeTerm arraysType = new ClassTypeTerm(Arrays.class);

  /**
   * Maps each numeric primitive term to the terms it widens to, without the term itself; boolean
   * and double have no key. For example byte maps to short, int, long, float and double, while
   * char does not map to short.
   */
  private static final LinkedHashMap<TypeTerm, LinkedHashSet<TypeTerm>> primitiveWidening;

  static {
    primitiveWidening = new LinkedHashMap<>();
    primitiveWidening.put(
        byteType, new LinkedHashSet<>(Arrays.asList(shortType, intType, longType, floatType, doubleType)));
    primitiveWidening.put(
        shortType, new LinkedHashSet<>(Arrays.asList(intType, longType, floatType, doubleType)));
    primitiveWidening.put(
        charType, new LinkedHashSet<>(Arrays.asList(intType, longType, floatType, doubleType)));
    primitiveWidening.put(
        intType, new LinkedHashSet<>(Arrays.asList(longType, floatType, doubleType)));
    primitiveWidening.put(longType, new LinkedHashSet<>(Arrays.asList(floatType, doubleType)));
    primitiveWidening.put(floatType, new LinkedHashSet<>(Collections.singletonList(doubleType)));
  }

  /**
   * Class-keyed widening table in which every list starts with the key itself, so a lookup also
   * accepts the identical type; boolean and double map only to themselves. It backs
   * isWideningPair.
   */
  private static final Map<Class<?>, List<Class<?>>> primitiveWidenings;

  static {
    primitiveWidenings = new LinkedHashMap<>();
    primitiveWidenings.put(boolean.class, Collections.singletonList(boolean.class));
    primitiveWidenings.put(
        byte.class,
        Arrays.asList(byte.class, short.class, int.class, long.class, float.class, double.class));
    primitiveWidenings.put(
        short.class, Arrays.asList(short.class, int.class, long.class, float.class, double.class));
    primitiveWidenings.put(
        char.class, Arrays.asList(char.class, int.class, long.class, float.class, double.class));
    primitiveWidenings.put(int.class, Arrays.asList(int.class, long.class, float.class, double.class));
    primitiveWidenings.put(long.class, Arrays.asList(long.class, float.class, double.class));
    primitiveWidenings.put(float.class, Arrays.asList(float.class, double.class));
    primitiveWidenings.put(double.class, Collections.singletonList(double.class));
  }

  /**
   * Get the binary name for the given term.
   *
   * @param term the term
   */
  public static String getBinaryName(TypeTerm term) {
    return term.toSpec().getSignature();
  }

  /**
   * Is the given term the type {@code java.lang.Class}?
   *
   * @param term the type term
   */
  public static boolean isClassTerm(TypeTerm term) {
    // asClass is empty for terms without a backing class, so variables and wildcards give false
    // here rather than failing.
    return term.asClass().filter(Class.class::equals).isPresent();
  }

  /**
   * Is the given term a concrete class that is final?
   *
   * @param term the type term
   */
  public static boolean isFinalClass(TypeTerm term) {
    // Only the modifiers of the raw class are checked; a term with no backing class counts as not
    // final.
    return term.asClass().filter(clazz -> Modifier.isFinal(clazz.getModifiers())).isPresent();
  }

  /**
   * Is this {@code String}, a primitive or a boxed primitive type (excluding {@code Void})?
   *
   * @param term the type term to check is it simple
   */
  public static boolean isSimpleType(TypeTerm term) {
    return term.equals(stringType)
        || (term.isArrayTerm() && !term.equals(voidType))
        || term.isBoxedPrimitive();
  }

  /** Is this an interface type? */
  public static boolean isInterfaceType(TypeTerm term) {
    return term.asClass().filter(Class::isInterface).isPresent();
  }

  /** Is this an abstract type? */
  public static boolean isAbstractType(TypeTerm term) {
    // Reflection also reports interfaces as abstract, so this returns true for interface terms as
    // well.
    return term.asClass().filter(clazz -> Modifier.isAbstract(clazz.getModifiers())).isPresent();
  }

  public static boolean isAbstractOrInterface(TypeTerm term) {
    return isInterfaceType(term) || isAbstractType(term);
  }

  /**
   * Get the package name for the given class.
   *
   * @param term the term
   */
  public static String getPackageName(TypeTerm term) {
    return term.toSpec().getInternalName();
  }

  /**
   * Get the simple name for the given class.
   *
   * @param term the term
   */
  public static String getEnclosingName(TypeTerm term) {
    return term.toSpec().getBinaryName();
  }

  public static TypeTerm eraseWildcards(TypeTerm type) {
    // Shallow form: only the top-level term is replaced, because apply returns nested terms
    // unchanged when deep is false.
    return eraseWildcards(type, false);
  }

  public static TypeTerm expandVariables(TypeTerm type) {
    // Deep form: the same replacement is applied recursively to bounds, type arguments, enclosing
    // types and array components.
    return eraseWildcards(type, true);
  }

  /**
   * Maps a wildcard to its lower bound, else its first upper bound, else Object; a variable to its
   * first bound or Object; a raw term to Object. Class and array terms are rebuilt around their
   * converted parts.
   */
  private static TypeTerm eraseWildcards(TypeTerm type, boolean deep) {
    return (TypeTerm) type.accept(new TypeTermVisitor() {
      private TypeTerm apply(TypeTerm term) {
        // Recurses only in deep mode; in shallow mode each nested term is returned untouched.
        return deep ? (TypeTerm) term.accept(this) : term;
      }
      public final TypeTerm visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
        // A lower bound wins over upper bounds, so ? super Integer becomes Integer, ? extends
        // Number becomes Number, and a wildcard reporting neither bound becomes Object.
        return wildcard.getLowerBound()
            .map(this::apply)
            .orElse(
                wildcard.getUpperBounds().stream().findFirst().map(this::apply).orElse(TypeUtils2.objectType));
      }

      public final TypeTerm visitVariableTypeTerm(TypeVariableTerm variable) {
        // Only the first bound is used, so for T extends Number & Comparable the result is Number.
        return variable.bounds().stream().findFirst().map(this::apply).orElse(TypeUtils2.objectType);
      }

      public final TypeTerm visitRawTypeTerm(RawTypeTerm raw) {
        return TypeUtils2.objectType;
      }

      public final TypeTerm visitClassTypeTerm(ClassTypeTerm classTerm) {
        // When hasRawBound is false the class term is returned as is, even in deep mode, so its
        // arguments are not visited.
        if (!classTerm.hasRawBound()) {
          return classTerm;
        }
        Class<?> rawClass = classTerm.getRawClass();
        // A missing enclosing type stays null; the cast when rebuilding expects apply on an
        // enclosing class term to yield a class term again.
        TypeTerm enclosing =
            Optional.ofNullable(classTerm.getEnclosingType()).map(this::apply).orElse(null);
        TypeTerm[] args =
            Stream.of(classTerm.arguments())
                .map(this::apply)
                .toArray(TypeTerm[]::new);
        return ClassTypeTerm.of(rawClass, (ClassTypeTerm) enclosing, args);
      }

      @Override
      public final TypeTerm visitArrayTypeTerm(ArrayTypeTerm arrayTerm) {
        // The component is converted with the same mode before a new array term is built around
        // it.
        return new ArrayTypeTerm(apply(arrayTerm.getComponent()));
      }
    });
  }

  public static ClassBackedTypeTerm toConcreteType(TypeTerm type) {
    // The closedness check runs only with assertions enabled; otherwise the cast below fails with
    // ClassCastException if shallow erasure does not give a class-backed term.
    assert type.freeVariables().isEmpty() :
            "Expected a closed type term (no variables) for concretisation, but got "
            + type;
    return (ClassBackedTypeTerm) TypeUtils2.eraseWildcards(type);
  }

  /**
   * Appends one subtype constraint per parsed declared bound of each variable, variable <: bound,
   * or variable <: Object when the array of bounds is empty. The list is raw and is extended in
   * place.
   */
  public static void addTypeVariableBounds(
          ArrayList constraints,
          Collection<TypeVariable<?>> toConcretise) {
    for (TypeVariable<?> variable : toConcretise) {
      TypeVariableTerm variableTerm = new TypeVariableTerm(variable);
      Type[] bounds = variable.getBounds();
      if (bounds.length > 0) {
        TypeTerm.fromBounds(Arrays.asList(bounds))
                .forEach(
                        bound ->
                                constraints.add(
                                        new SubtypeConstraint2(variableTerm, bound)));
      } else {
        constraints.add(
                new SubtypeConstraint2(variableTerm, objectType));
      }
    }
  }

  public static ClassBackedTypeTerm resolveToConcrete(TypeTerm type) {
    TypeTerm resolved;
    // Closed terms skip the solver and go straight to concretisation.
    if (type.freeVariables().isEmpty()) {
      resolved = type;
    } else {
      ArrayList constraints = new ArrayList();
      // Free variables are constrained only by their declared bounds; the solver then chooses
      // values satisfying them.
      addTypeVariableBounds(constraints, type.freeVariables());
      Unifier2 unifier =
              new Unifier2(
                      ClassNameResolver.empty());
      unifier.addAll(
              constraints);
      TypeSubstitution substitution =
              unifier
                      .solve()
                      .orElseGet(
                              () -> {
                                // When the bounds have no solution, every free variable is bound
                                // to the raw term, which shallow erasure later turns into Object.
                                TypeSubstitution s = new TypeSubstitution();
                                for (TypeVariable<?> variable : type.freeVariables()) {
                                  s.addBinding(
                                          variable, RawTypeTerm.INSTANCE);
                                }
                                return s;
                              });
      resolved = substitution.apply(type);
    }
    // toConcreteType asserts that the substituted term is closed and erases it shallowly.
    return TypeUtils2.toConcreteType(resolved);
  }

  /**
   * Resolve the declaring class and the type parameters of the executable such that its return
   * type is a subtype of the given type.
   *
   * @param typeTerm the expected type
   * @param executable the executable to resolve
   * @return the resolved executable, or empty if the constraints have no solution
   */
  public static Optional<ResolvedExecutable> getExecutableInfo(TypeTerm typeTerm, Executable executable) {
    // Fresh variable bound to the declaring class
    FreshTypeVariable<?> freshVariable = new FreshTypeVariable<>();
    // The solver starts with no class names resolved; the constraints below are its only input.
    Unifier2 unifier = new Unifier2(ClassNameResolver.empty());
    // The declared generic return type must be a subtype of the expected type, which fixes the
    // method's own type parameters and the declaring class's parameters where they occur in it.
    unifier.add(
            new SubtypeConstraint2(
                    TypeTerm.fromTypeUnchecked(executable.getAnnotatedReturnType().getType()),
                    typeTerm));
    // Tying the fresh variable to the declaring class term lets its solved binding be read back as
    // the instantiated declaring type.
    unifier.add(
            new EqualityConstraint2(
                    new TypeVariableTerm(freshVariable),
                    TypeTerm.forClass(executable.getDeclaringClass())));
    Optional<TypeSubstitution> solution = unifier.solve();
    // An unsolvable system means the executable cannot produce the expected type.
    if (!solution.isPresent()) {
      return Optional.empty();
    }
    Map<TypeVariable<?>, TypeTerm> bindings = solution.get().getMappings();
    // Each method type parameter takes its binding, or Object if unbound or bound to the raw term.
    // For <T> List<T> m() with expected List<String>, T resolves to String; if the return type
    // never mentions T, T becomes Object.
    return Optional.of(
            ResolvedExecutable.of(
                    executable,
                    (ClassTypeTerm) bindings.get(freshVariable),
                    Stream.of(executable.getTypeParameters())
                            .map(bindings::get)
                            .map(t -> t != null && !t.equals(RawTypeTerm.INSTANCE) ? t : objectType)
                            .collect(Collectors.toList())));
  }

  public static String className(TypeTerm term) {
    // Class-backed terms use Class.getName; all others fall back to the name from toSpec.
    return (String) term.asClass().map(Class::getName).orElse(term.toSpec().getName());
  }

  public static Class<?> getRawClass(TypeTerm t) {
    // Throws AssertionError whether or not assertions are enabled, for any term without a backing
    // class.
    return t.asClass().orElseThrow(() -> new AssertionError("called find with non-concrete type"));
  }

  /** Are both terms the same term, or class terms of the same class? */
  public static boolean haveSameClass(TypeTerm first, TypeTerm second) {
    // Identity is checked first; two class terms then match on raw class alone, so List<String>
    // and List<Integer> match. Other kinds, such as arrays or variables, match only when they are
    // the same instance.
    if (first == second) {
      return true;
    }
    if (first instanceof ClassTypeTerm && second instanceof ClassTypeTerm) {
      return ((ClassTypeTerm) first).getRawClass().equals(((ClassTypeTerm) second).getRawClass());
    }
    return false;
  }

  public static String getRawTypeName(TypeTerm t) {
    return t.toSpec().getName();
  }

  public static String getRawSignature(TypeTerm t) {
    return TypeVariableLookup.signatureOf(t.toSpec().getRawClass());
  }

  public static TypeTerm getComponentType(TypeTerm t) {
    assert t.isRawTerm() : String.format("Expected array in getComponentTyoe, but %s", t);
    return t.arguments()[0];
  }

  /** Split an array type into an element's type and the number of dimensions. */
  public static Pair<ClassTypeTerm, Integer> splitArrayDimensions(TypeTerm type) {
    // Each step peels off arguments()[0] while the term is a raw term and counts one dimension. A
    // term nested three levels deep gives (element, 3); a plain class term gives (itself, 0).
    int dimension = 0;
    while (type.isRawTerm()) {
      dimension += 1;
      type = type.arguments()[0];
    }
    // The check is an assertion, but the cast below still throws ClassCastException for a
    // non-class element even without assertions.
    assert type instanceof ClassTypeTerm : "Element type of an array must be class, got " + type;
    return Pair.of((ClassTypeTerm) type, dimension);
  }

  /** Get component type of a multidimensional array. E.g. for {@code Foo[][][]} this returns {@code Foo}. */
  public static TypeTerm getArrayElementType(TypeTerm type) {
    return splitArrayDimensions(type).first;
  }

  /** Get the number of array dimensions for an array of given type. */
  public static Integer getArrayDimensions(TypeTerm type) {
    return splitArrayDimensions(type).second;
  }

  public static boolean isMemberClass(TypeTerm typeTerm) {
    // Terms without a backing class are never member classes; local and anonymous classes are not
    // member classes either.
    return typeTerm.asClass().map(Class::isMemberClass).orElse(Boolean.FALSE);
  }

  private static boolean isStaticClass(TypeTerm typeTerm) {
    return typeTerm.asClass().map(clazz -> Modifier.isStatic(clazz.getModifiers())).orElse(Boolean.FALSE);
  }

  public static boolean isStaticMemberClass(TypeTerm typeTerm) {
    return isMemberClass(typeTerm) && isStaticClass(typeTerm);
  }

  public static boolean isInnerClass(TypeTerm typeTerm) {
    // Member class without the static modifier; top-level, local and anonymous classes give false
    // here and in isStaticMemberClass.
    return isMemberClass(typeTerm) && !isStaticClass(typeTerm);
  }

  /**
   * Returns the enclosing type of a class term, which is itself null for a top-level class; any
   * other kind of term gives null.
   */
  @Nullable
  public static ClassTypeTerm outerType(TypeTerm maybeInner) {
    if (maybeInner instanceof ClassTypeTerm) {
      return ((ClassTypeTerm) maybeInner).getEnclosingType();
    } else {
      return null;
    }
  }


  public static Class<?>[] toClasses(List<TypeTerm> types) {
    // Order is kept; the first term without a backing class raises AssertionError with the whole
    // list in the message, regardless of assertion settings.
    return types
        .stream()
        .map(TypeTerm::asClass)
        .map(
            optClass ->
                optClass.orElseThrow(
                    () ->
                        new AssertionError(
                            "Expected all type terms to be concrete, got " + types)))
        .toArray(Class<?>[]::new);
  }

  /**
   * Get the type of a field reference.
   *
   * @param classTypeTerm the type of the class declaring the field
   * @param fieldName the name of the field
   */
  public static TypeTerm getFieldType(ClassTypeTerm classTypeTerm, String fieldName) {
    return TypeTerm.fromSpec(classTypeTerm.toSpec().getFieldType(fieldName));
  }

  /**
   * Get the type of a field reference.
   *
   * @param classTypeTerm the type of the class declaring the field
   * @param field the field
   */
  public static TypeTerm getFieldType(ClassTypeTerm classTypeTerm, Field field) {
    return TypeTerm.fromSpec(classTypeTerm.toSpec().getFieldType(field));
  }

  public static String getLabel(TypeTerm classTypeTerm) {
    return classTypeTerm.toSpec().getCanonicalNameWithArgs();
  }

  /** Get the string name for the given class. */
  public static String getClassName(ClassTypeTerm classTypeTerm) {
    return classTypeTerm.toSpec().getSimpleNameWithArgs();
  }

  public static String getDescriptor(TypeTerm typeTerm) {
    return typeTerm.toSpec().getDescriptor();
  }

  /**
   * Normalise the type arguments of a class term so that they satisfy the bounds of the
   * corresponding type parameters. An argument that satisfies all bounds is kept; otherwise the
   * first bound (or, if that bound is a type variable, its own first bound) is used, and an
   * exception is raised if no suitable bound is found.
   */
  public static ClassTypeTerm normaliseArguments(ClassTypeTerm classTerm) {
    // The enclosing chain is normalised first, recursively; a top-level class keeps a null
    // enclosing type.
    ClassTypeTerm enclosing =
        Optional.ofNullable(classTerm.getEnclosingType()).map(TypeUtils2::normaliseArguments).orElse(null);
    // Arguments and type parameters are paired by index, so the term is expected to have one
    // argument per type parameter of its raw class.
    TypeVariable<? extends Class<?>>[] typeParameters =
        classTerm.getRawClass().getTypeParameters();
    TypeTerm[] args = classTerm.arguments();
    // The normalised arguments
    TypeTerm[] results = new TypeTerm[args.length];
    // For type variables which are bound by other type variables
    Map<Integer, Integer> boundMap = new LinkedHashMap<>();
    for (int i = 0; i < args.length; ++i) {
      // Wildcard arguments are kept as they are; their bounds are not checked against the
      // parameter's bounds.
      if (args[i] instanceof WildcardTypeTerm) {
        results[i] = args[i];
      } else if (findBoundVariableIndex(typeParameters, typeParameters[i]) >= 0) {
        boundMap.put(i, findBoundVariableIndex(typeParameters, typeParameters[i]));
      } else {
        final TypeVariable<?> typeVariable = typeParameters[i];
        final TypeTerm arg = args[i];
        List<TypeTerm> bounds = TypeTerm.fromBounds(Arrays.asList(typeVariable.getBounds()));
          // An argument meeting every declared bound is kept; for T extends Number, Integer stays
          // Integer.
          if (bounds.stream().allMatch(bound -> TypeUtils2.isAssignable(arg, bound))) {
            results[i] = arg;
          } else {
            assert !bounds.isEmpty() : "allMatch matches empty stream";
            final TypeTerm first = bounds.get(0);
            // If the first bound is narrower than the argument, the bound replaces it: for T
            // extends Number, an Object argument becomes Number.
            if (TypeUtils2.isAssignable(first, arg)) {
              results[i] = first;
            } else if (!(arg instanceof TypeVariableTerm)
                && first instanceof TypeVariableTerm
                && ((TypeVariableTerm) first).bounds().size() > 0
                && TypeUtils2.isAssignable(((TypeVariableTerm) first).bounds().get(0), arg)) {
              results[i] = ((TypeVariableTerm) first).bounds().get(0);
            } else if (arg instanceof TypeVariableTerm
                && ((TypeVariableTerm) arg).bounds().size() == 0) {
              results[i] = first;
            } else {
              // No rule applies, so normalisation fails with a BaseException naming the bounds and
              // the argument.
              throw new BaseException(
                  new UnexpectedMessage(
                      String.format("Can't enforce bounds %s on %s", bounds, arg)));
            }
          }
      }
    }
    // Arguments bound by another type parameter are copied only after every other result is set,
    // following a chain of such bounds to the parameter that holds a result.
    for (Map.Entry<Integer, Integer> bound : boundMap.entrySet()) {
      // Follows the chain to a parameter that has its own result: with boundMap {2 to 1, 1 to 0},
      // entry 2 walks 1 then 0 and copies results[0].
      int source = bound.getValue();
      while (boundMap.containsKey(source)) {
        source = boundMap.get(source);
      }
      results[bound.getKey()] = results[source];
    }

    List<TypeTerm> concrete = Arrays.asList(results);
    // Keyed by type parameter in declaration order, so results can be substituted into each other
    // by parameter.
    Map<TypeVariable, TypeTerm> substitutions =
        IntStream.range(0, results.length)
            .boxed()
            .collect(
                Collectors.toMap(
                    index -> (TypeVariable) typeParameters[index],
                    index -> results[index],
                    (first, second) -> second,
                    LinkedHashMap::new));
    // Here the TRUE key holds parameters whose result still has free variables; the repartition
    // inside the loop flips the predicate, so there TRUE means closed.
    Map<Boolean, List<TypeVariable>> partitioned = substitutions.keySet().
        stream().
        collect(Collectors.partitioningBy(k -> (!substitutions.get(k).freeVariables().isEmpty())));
    List<TypeVariable> newConcrete = partitioned.get(Boolean.FALSE);
    List<TypeVariable> newPending = partitioned.get(Boolean.TRUE);

    // This will loop at most as many times as the number of arguments

    int prevPendingSize = results.length;
    int pending = newPending.size();

    while (pending < prevPendingSize) {
      prevPendingSize = pending;
      // The enhanced for iterates the list that was current when the pass began; reassigning
      // newConcrete inside only affects the next pass.
      for (TypeVariable k : newConcrete) {
        TypeSubstitution singleSubstitution =
            TypeSubstitution.singleton(k, substitutions.get(k));
        // Each closed result is substituted into every still-pending one. With <A, B>, results
        // [String, List<A>]: A is closed, B becomes List<String>, the next pass sees no change and
        // the loop ends.
        for (TypeVariable t : newPending) {
          substitutions.put(
              t,
              singleSubstitution.apply(substitutions.get(t)));
        }
        Map<Boolean, List<TypeVariable>> repartitioned = substitutions.keySet().
            stream().
            collect(Collectors.partitioningBy(kp -> substitutions.get(kp).freeVariables().isEmpty()));
        newConcrete =  repartitioned.get(Boolean.TRUE);
        newPending = repartitioned.get(Boolean.FALSE);
      }
      pending = newPending.size();
    }
    // Results are written back in parameter order from the substitution map.
    for (int i = 0 ; i < results.length ; ++i) {
      results[i] = substitutions.get(typeParameters[i]);
    }

    // Closedness is enforced only when the input term is closed: the enclosing type is resolved
    // and each result must pass requireClosed.
    if (classTerm.freeVariables().isEmpty()) {
      if (enclosing != null) {
        enclosing.resolve();
      }
      for (TypeTerm finalArg : results) {
        finalArg.requireClosed();
      }
    }

    return ClassTypeTerm.of(classTerm.getRawClass(), enclosing, results);
  }


  /** Get outermost class type. */
  public static ClassTypeTerm getOutermostClass(ClassTypeTerm classTypeTerm) {
    ClassTypeTerm outerMost = classTypeTerm;
    // Follows getEnclosingType until null; a top-level class returns itself.
    while (outerMost.getEnclosingType() != null) {
      outerMost = outerMost.getEnclosingType();
    }
    return outerMost;
  }


  /**
   * Find an index i such that {@code variables[i]} is a bound of {@code variable} other than
   * {@code variable} itself. Return -1 if no such index can be found.
   */
  private static int findBoundVariableIndex(TypeVariable[] variables, TypeVariable variable) {
    // Only bounds that are plain type variables are collected; for <K, V extends K>, V yields [K]
    // and K yields nothing.
    final List<TypeVariable> boundByVariable =
        Arrays.stream(variable.getBounds())
            .filter(type -> type instanceof TypeVariable)
            .map(type -> (TypeVariable) type)
            .collect(Collectors.toList());
    if (boundByVariable.isEmpty()) {
      return -1;
    }
    // Returns the first other variable in the array that appears among those bounds, so V gives
    // index 0 and K gives -1.
    for (int i = 0; i < variables.length; ++i) {
      final TypeVariable current = variables[i];
      if (!current.equals(variable)
          && boundByVariable.stream().anyMatch(type -> type.equals(current))) {
        return i;
      }
    }
    return -1;
  }


  /** Get the boxed class for the given type, if applicable. */
  public static TypeTerm boxPrimitive(TypeTerm toBox) {
    // Only primitive classes are boxed, so int becomes Integer; any other term, including
    // non-class terms, is returned unchanged.
    return toBox
        .asClass()
        .filter(Class::isPrimitive)
        .map(ReflectionLookup::box)
        .<TypeTerm>map(TypeTerm::forClass)
        .orElse(toBox);
  }


  /**
   * Get the type term of {@code untilClass} as a supertype of {@code thisType}, or empty if
   * {@code thisType} is not a concrete subtype of it.
   */
  public static Optional<TypeTerm> getSupertype(TypeTerm thisType, Class<?> untilClass) {
    // Terms without a backing class, and classes not assignable to untilClass, give empty before
    // the visitor is run.
    if (!thisType.asClass().filter(untilClass::isAssignableFrom).isPresent()) {
      return Optional.empty();
    }
    return Optional.of((TypeTerm) thisType.accept(new SupertypeVisitor(untilClass)));
  }


  /** Check whether {@code from} can be assigned to {@code to}. */
  public static boolean isAssignable(TypeTerm from, TypeTerm to) {
    while (true) {
      // Equal terms short-circuit, whatever their kind.
      if (from.equals(to)) {
        return true;
      } else if (from.isArrayTerm() && to.isArrayTerm()) {
        return isWideningPair(from.asClass().get(), to.asClass().get());
      } else if (from.isRawTerm()) {
        // A raw term is accepted by Object, Serializable and Cloneable without looking at its
        // argument.
        if (to.equals(objectType) || to.equals(serializableType) || to.equals(cloneableType)) {
          return true;
        } else if (to.isRawTerm()) {
          // Both raw: their first arguments are compared; two array components must be equal, a
          // single array component fails, and otherwise the loop restarts on the component pair.
          final TypeTerm toComponent = to.arguments()[0];
          final TypeTerm fromComponent = from.arguments()[0];
          if (toComponent.isArrayTerm() && fromComponent.isArrayTerm()) {
            return toComponent.equals(fromComponent);
          } else if (toComponent.isArrayTerm() || fromComponent.isArrayTerm()) {
            return false;
          } else {
            to = toComponent;
            from = fromComponent;
            // Go again on new pair
          }
        } else {
          return false;
        }
      } else if (from instanceof ClassBackedTypeTerm && to instanceof ClassBackedTypeTerm) {
        // Class-backed terms are compared by raw class only, so type arguments do not affect the
        // answer.
        return ((ClassBackedTypeTerm) to)
            .getRawClass()
            .isAssignableFrom(((ClassBackedTypeTerm) from).getRawClass());
      } else {
        // Variables and wildcards, and mixed kinds, are assignable only when equal.
        return false;
      }
    }
  }

  private static boolean isPrimitiveWidening(TypeTerm from, TypeTerm to) {
    final LinkedHashSet<TypeTerm> wideningCandidates = primitiveWidening.get(from);
    // The source term needs an entry in the table; byte to int gives true, int to short gives
    // false.
    return wideningCandidates != null && (from.equals(to) || wideningCandidates.contains(to));
  }


  public static boolean isConvertible(TypeTerm from, TypeTerm to) {
    if (from.equals(to)) {
      return true;
    } else if (from.isArrayTerm() && to.isArrayTerm()) {
      return isPrimitiveWidening(from, to);
    } else if (isAssignable(from, to)) {
      return true;
    } else if (from.isArrayTerm() && isAssignable(ReflectionHelpers.toBoxedType(from), to)) {
      return true;
    } else if (from.isBoxedPrimitive()
        && to.isArrayTerm()
        && (ReflectionHelpers.toPrimitiveType(from).equals(to)
            || isPrimitiveWidening(ReflectionHelpers.toPrimitiveType(from), to))) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Cast the given declaring class type to a super/subtype with the given supertype. It tries to
   * give a solution for generic type variables of the solution.
   */
  @Nullable
  public static TypeTerm asSupertype(Class<?> klass, TypeTerm declaringClassType) {
    // Raw list of constraints handed to Unifier2; the solved binding of thisVariable is the
    // answer.
    ArrayList constraints = new ArrayList<>();
    TypeTerm classRaw = TypeTerm.forClass(klass);
    TypeVariableTerm thisVariable = TypeVariableTerm.fresh();
    // forClass gives the class with its own type parameters as arguments; requiring it to be a
    // subtype of the declaring type ties those parameters to the declaring type's arguments.
    constraints.add(new SubtypeConstraint2(classRaw, declaringClassType));
    constraints.add(new EqualityConstraint2(thisVariable, classRaw));
    // Each parameter's argument must also satisfy the parameter's declared bounds, which indexes
    // classRaw.arguments() by parameter position.
    for (int parameterIndex = 0; parameterIndex < klass.getTypeParameters().length; ++parameterIndex) {
      for (Type bound : klass.getTypeParameters()[parameterIndex].getBounds()) {
        constraints.add(new SubtypeConstraint2(classRaw.arguments()[parameterIndex],
            TypeTerm.fromTypeUnchecked(bound)));
      }
    }
    Unifier2 unifier = new Unifier2(ClassNameResolver.empty());
    unifier.addAll(constraints);
    // An unsolvable system gives null rather than an exception.
    return unifier
        .solve()
        .map((TypeSubstitution solution) -> solution.apply(thisVariable))
        .orElse(null);
  }


  /**
   * Non-strict erasure of type parameters only. This does NOT erase variables occurring as upper
   * bounds and variable occurrences.
   */
  public static TypeTerm stripTypeArguments(TypeTerm typeTerm) {
    // Only the top-level class term loses its arguments; an array term has its component stripped
    // recursively. Map<String, List<T>> becomes Map with two raw arguments.
    return (TypeTerm) typeTerm.accept(EquivalenceErasure.INSTANCE);
  }

  /**
   * Get a stripped type (no type arguments) corresponding to the given class, regardless of number
   * of type parameters.
   */
  public static TypeTerm typeTermOf(Class<?> klass) {
    return stripTypeArguments(TypeTerm.forClass(klass));
  }

  public static ResolvedExecutable getClassForName() {
    // Builds the resolved form of Class.forName(String) with an explicit declaring type term for
    // Class and no method type arguments.
    return ResolvedExecutable.ofArray(
        ReflectionHelpers.resolveMethod(Class.class, "forName", String.class),
        TypeTerm.forClassTerm(Class.class, false),
        new TypeTerm[] {});
  }


  /**
   * Get the methods of this type together with the accessible methods inherited from its
   * superclass and interfaces that are not overridden by a method of this type.
   */
  public static Set<ResolvedExecutable> getAllMethods(ClassTypeTerm thisType) {
    // getGenericSuperclass is null for interfaces and Object; otherwise this type's substitution
    // instantiates it, so for ArrayList<String> the superclass AbstractList<E> becomes
    // AbstractList<String>.
    final Type superclass = thisType.getRawClass().getGenericSuperclass();
    final ClassTypeTerm concreteSuperclass =
        superclass == null
            ? null
            : (ClassTypeTerm)
                thisType.getSubstitution().apply(TypeTerm.fromTypeUnchecked(superclass));
    // Each SupertypeInfo holds all methods of that supertype via a recursive getAllMethods call;
    // with no superclass an empty info contributes nothing.
    final SupertypeInfo superInfo =
        Optional.ofNullable(concreteSuperclass)
            .map(SupertypeInfo.forPackage(thisType.getRawClass().getPackage()))
            .orElse(SupertypeInfo.empty());
    // Direct interfaces are instantiated the same way, one SupertypeInfo each.
    final List<SupertypeInfo> supertypeInfos =
        TypeTerm.fromBounds(Arrays.asList(thisType.getRawClass().getGenericInterfaces())).stream()
            .map(thisType.getSubstitution()::apply)
            .map(ClassTypeTerm.class::cast)
            .collect(Collectors.toList())
            .stream()
            .map(SupertypeInfo.forPackage(thisType.getRawClass().getPackage()))
            .collect(Collectors.toList());
    // Resolves the declaring class of a method to its instantiation as a supertype of thisType;
    // the checks here are assertions only.
    Function<Executable, ClassTypeTerm> findDeclaringType =
        method -> {
          Optional<TypeTerm> declaringType = getSupertype(thisType, method.getDeclaringClass());
          assert declaringType.isPresent()
              : "Can't instantiate declaring class type term for method";
          assert declaringType.get() instanceof ClassTypeTerm
              : "Declaring type of method should be class";
          return (ClassTypeTerm) declaringType.get();
        };
    // Methods that ReflectionLookup reports for the raw class, each under its instantiated
    // declaring type and with its own type parameters as variable terms.
    final Set<ResolvedExecutable> declaredMethods =
        ReflectionLookup.getAllMethods(thisType.getRawClass()).stream()
            .map(
                method ->
                    ResolvedExecutable.of(
                        method,
                        findDeclaringType.apply(method),
                        Arrays.stream(method.getTypeParameters())
                            .map(TypeVariableTerm::new)
                            .collect(Collectors.toList())))
            .collect(SetCollectors.toSet());

    // Interfaces have no superclass methods to merge, only those from super-interfaces.
    if (thisType.getRawClass().isInterface()) {
      // Start from the declared methods; inherited ones are appended in super-interface order.
      Set<ResolvedExecutable> collected = new LinkedHashSet<>(declaredMethods);
      // Inherit the non-static methods of the super-interfaces that are not overridden
      supertypeInfos.stream()
          .flatMap(SupertypeInfo::accessibleMethods)
          .filter(
              method ->
                  !Modifier.isStatic(method.getModifiers()))
          .filter(
              method ->
                  declaredMethods.stream()
                      .noneMatch(
                          declared ->
                              !declared.getExecutable().equals(method.getExecutable())
                                  && new EquivalenceChecker(declared, method).isEquivalent()))
          .filter(
              method ->
                  supertypeInfos.stream()
                      .allMatch(
                          info -> {
                            // A super-interface whose class is a supertype of the method's
                            // defining type places no restriction; any other super-interface must
                            // not hold a different equivalent method.
                            if (info.declaringClass.isAssignableFrom(method.getDefiningType().getRawClass())) {
                              return true;
                            } else {
                              return info.methods.stream()
                                  .noneMatch(
                                      existedMethod ->
                                          !existedMethod.getExecutable().equals(method.getExecutable())
                                              && new EquivalenceChecker(existedMethod, method).isEquivalent());
                            }
                          }))
          .forEach(collected::add);
      return collected;
    } else {
      // For classes the result is built in order: declared methods, then concrete superclass
      // methods, abstract superclass methods and finally interface methods, each filtered for
      // overriding.
      Set<ResolvedExecutable> collected = new LinkedHashSet<>(declaredMethods);
      // A concrete superclass method is inherited unless a different declared method is equivalent
      // to it.
      superInfo.accessibleMethods()
          .filter(
              m ->
                  !Modifier.isAbstract(m.getModifiers()))
          .filter(
              candidate ->
                  declaredMethods.stream()
                      .noneMatch(
                          declared ->
                              !declared.getExecutable().equals(candidate.getExecutable())
                                  && new EquivalenceChecker(declared, candidate).isEquivalent()))
          .forEach(collected::add);
      // Abstract superclass methods must also pass the per-interface rule, so an interface holding
      // a different equivalent method suppresses them.
      superInfo.accessibleMethods()
          .filter(
              m ->
                  Modifier.isAbstract(m.getModifiers()))
          .filter(
              candidate ->
                  declaredMethods.stream()
                      .noneMatch(
                          declared ->
                              !declared.getExecutable().equals(candidate.getExecutable())
                                  && new EquivalenceChecker(declared, candidate).isEquivalent()))
          .filter(
              candidate ->
                  supertypeInfos.stream()
                      .allMatch(
                          info -> {
                            if (info.declaringClass.isAssignableFrom(candidate.getDefiningType().getRawClass())) {
                              return true;
                            } else {
                              return info.methods.stream()
                                  .noneMatch(
                                      existedMethod ->
                                          !existedMethod.getExecutable().equals(candidate.getExecutable())
                                              && new EquivalenceChecker(existedMethod, candidate).isEquivalent());
                            }
                          }))
          .forEach(collected::add);

      // Interface methods additionally must not match any superclass method, checked against all
      // superclass methods rather than only the accessible ones.
      supertypeInfos.stream()
          .flatMap(SupertypeInfo::accessibleMethods)
          .filter(
              method ->
                  !Modifier.isStatic(method.getModifiers()))
          .filter(
              key ->
                  declaredMethods.stream()
                      .noneMatch(
                          val ->
                              !val.getExecutable().equals(key.getExecutable())
                                  && new EquivalenceChecker(val, key).isEquivalent()))
          .filter(
              key ->
                  superInfo.methods.stream()
                      .noneMatch(
                          val ->
                              !val.getExecutable().equals(key.getExecutable())
                                  && new EquivalenceChecker(val, key).isEquivalent()))
          .filter(
              key ->
                  supertypeInfos.stream()
                      .allMatch(
                          info -> {
                            if (info.declaringClass.isAssignableFrom(key.getDefiningType().getRawClass())) {
                              return true;
                            } else {
                              return info.methods.stream()
                                  .noneMatch(
                                      existedMethod ->
                                          !existedMethod.getExecutable().equals(key.getExecutable())
                                              && new EquivalenceChecker(existedMethod, key).isEquivalent());
                            }
                          }))
          .forEach(collected::add);

      return collected;
    }
  }

  /** Is {@code to} the primitive {@code from} itself or a primitive widening of it? */
  @VisibleForTesting
  private static boolean isWideningPair(Class<?> from, Class<?> to) {
    // Classes missing from the table map to an empty list, so a boxed class such as Integer
    // against long gives false; int against long gives true.
    return primitiveWidenings.getOrDefault(from, Collections.emptyList()).contains(to);
  }

  /**
   * Substitute the given type variables of the class term with their values in the class term's
   * substitution, with wildcards erased.
   */
  public static ClassTypeTerm substituteVariables(
      ClassTypeTerm classToSubstitute, Set<TypeVariable<?>> itlVariables) {
    // Only variables present in the class term's substitution are kept, each mapped to its value
    // after shallow wildcard erasure.
    final Map<TypeVariable<?>, TypeTerm> capturedVariables =
        itlVariables.stream()
            .filter(variable -> classToSubstitute.getSubstitution().getMappings().containsKey(variable))
            .collect(
                Collectors.toMap(
                    Function.identity(),
                    variable ->
                        eraseWildcards(classToSubstitute.getSubstitution().getMappings().get(variable)),
                    (a, b) -> a));
    // If none of the given variables occurs, the input term is returned unchanged.
    if (capturedVariables.size() > 0) {
      // A fresh term for the raw class serves as a template whose own variables receive the new
      // bindings.
      final TypeTerm refType = TypeTerm.forClass(classToSubstitute.getRawClass());
      assert refType instanceof ClassTypeTerm : "expected ClassTypeTerm, but " + refType;
      final ClassTypeTerm classTypeTerm = (ClassTypeTerm) refType;
      // Maps each type variable of the class to the type variable of its representative term
      Map<TypeVariable<?>, TypeVariable<?>> typeVariablesMap =
          classTypeTerm
              .getSubstitution()
              .getMappings()
              .entrySet()
              .stream()
              .collect(
                  Collectors.toMap(
                      Map.Entry::getKey,
                      e ->(
                              (TypeVariable<?>)
                                  e.getValue()
                                      .asVariable()
                                      .get())));
      TypeSubstitution substitution = new TypeSubstitution();
      for (Map.Entry<TypeVariable<?>, TypeTerm> entry :
          classToSubstitute.getSubstitution().getMappings().entrySet()) {
        final TypeVariable<?> currentVariable = typeVariablesMap.get(entry.getKey());
        // Captured variables take their erased value, all others keep their original one; if
        // List<? extends Number> maps E to the wildcard, substituting {E} gives List<Number>.
        if (capturedVariables.containsKey((TypeVariable<?>) entry.getKey())) {
          substitution.addBinding(
              currentVariable, capturedVariables.get(entry.getKey()));
        } else {
          substitution.addBinding(
              currentVariable, classToSubstitute.getSubstitution().getMappings().get(entry.getKey()));
        }
      }

      TypeTerm result = substitution.apply(classTypeTerm);
      assert result instanceof ClassTypeTerm :
              "expected ClassTypeTerm, but " + result;

      return (ClassTypeTerm) result;
    }
    return classToSubstitute;
  }

  /** Get the component type of an array term. */
  private static TypeTerm getArrayComponent(TypeTerm arrayTerm) {
    return ((ArrayTypeTerm) arrayTerm).getComponent();
  }

  private static List<ResolvedExecutable> filterList(
      List<ResolvedExecutable> candidates,
      Predicate<ResolvedExecutable> filter) {
    return candidates.stream().filter(filter).collect(Collectors.toList());
  }

  /** Converts a Constructor instance to a ResolvedExecutable under thisType. */
  private static ResolvedExecutable toConstructorTerm(
      ClassTypeTerm thisType, Constructor constructor) {
    // The constructor's declaring type is the given class term, and its own type parameters stay
    // as variable terms.
    return ResolvedExecutable.of(
        constructor,
        thisType,
        Arrays.stream(constructor.getTypeParameters())
            .map(TypeVariableTerm::new)
            .collect(Collectors.toList()));
  }

  /**
   * Decides whether two resolved executables have matching signatures: same name, same count of
   * type parameters, and equal parameter types after renaming the right side's method variables to
   * the left side's. Return types are not compared.
   */
  static final class EquivalenceChecker {

    private final boolean sameShape;
    /**
     * Null only when the shapes differ; isEquivalent checks sameShape first, so argsMatch never
     * sees a null substitution.
     */
    @Nullable private final TypeSubstitution substitution;
    private final TypeTerm[] leftArgs;
    private final TypeTerm[] rightArgs;

    EquivalenceChecker(ResolvedExecutable left, ResolvedExecutable right) {
      leftArgs = left.getParameterTypes();
      rightArgs = right.getParameterTypes();
      TypeVariable[] leftTypeVariables = left.getExecutable().getTypeParameters();
      TypeVariable[] rightTypeVariables = right.getExecutable().getTypeParameters();
      sameShape =
          left.getName().equals(right.getName())
              && leftTypeVariables.length == rightTypeVariables.length;
      if (sameShape) {
        substitution = new TypeSubstitution();
        for (int i = 0; i < leftTypeVariables.length; i++) {
          // Pairs method type variables by position, so <T> m(List<T>) and <U> m(List<U>) compare
          // as m(List<T>) against m(List<T>).
          substitution.addBinding(
              rightTypeVariables[i], new TypeVariableTerm(leftTypeVariables[i]));
        }
      } else {
        substitution = null;
      }
    }

    private boolean argsMatch(TypeTerm[] left, TypeTerm[] right) {
      // Arrays.equals also compares lengths, so methods with different arity never match.
      return Arrays.equals(
          left,
          Arrays.stream(right)
              .map(substitution::apply)
              .toArray(TypeTerm[]::new));
    }

    final boolean isEquivalent() {
      // The second comparison replaces the right side's top-level type arguments with raw terms;
      // the left side is never stripped, so the check is not symmetric.
      return sameShape
          && (argsMatch(leftArgs, rightArgs)
              || argsMatch(
                  leftArgs,
                  Arrays.stream(rightArgs).map(TypeUtils2::stripTypeArguments).toArray(TypeTerm[]::new)));
    }
  }

  /**
   * Holds the methods of one direct supertype, its raw class, and whether it shares the package of
   * the type being examined.
   */
  private static final class SupertypeInfo {
    private boolean samePackage;
    final Set<ResolvedExecutable> methods;
    final Class<?> declaringClass;

    private SupertypeInfo(
        boolean samePackage, Set<ResolvedExecutable> methods, Class<?> declaringClass) {
      this.samePackage = samePackage;
      this.methods = methods;
      this.declaringClass = declaringClass;
    }

    public static SupertypeInfo empty() {
      // Empty info for a type with no superclass; its empty method set means it adds nothing.
      return new SupertypeInfo(false, Collections.emptySet(), Object.class);
    }

    /**
     * Returned as a function so it can be mapped over supertype terms; each call recurses into
     * getAllMethods for that supertype.
     */
    public static Function<ClassTypeTerm, SupertypeInfo> forPackage(Package pkg) {
      return type ->
          new SupertypeInfo(
              type.getRawClass().getPackage().equals(pkg),
              TypeUtils2.getAllMethods(type),
              type.getRawClass());
    }

    final Stream<ResolvedExecutable> accessibleMethods() {
      return methods.stream()
          .filter(
              key -> {
                int modifiers = key.getModifiers();
                // Private methods are always excluded; package-private ones are kept only within
                // the same package, protected and public ones always.
                return !Modifier.isPrivate(modifiers)
                    && (samePackage || Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers));
              });
    }

    @Override
    public final String toString() {
      return String.format(
          "%s (%s package): %s", declaringClass, samePackage ? "same" : "other", methods);
    }
  }

  /**
   * A type term visitor that replaces the type arguments of class terms by raw terms, leaving
   * wildcards, variables and raw terms unchanged.
   */
  public static final class EquivalenceErasure implements TypeTermVisitor {
    static final EquivalenceErasure INSTANCE = new EquivalenceErasure();

    @Override
    public final TypeTerm visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
      return wildcard;
    }

    @Override
    public final TypeTerm visitVariableTypeTerm(TypeVariableTerm variable) {
      return variable;
    }

    @Override
    public final TypeTerm visitRawTypeTerm(RawTypeTerm raw) {
      return raw;
    }

    @Override
    public final TypeTerm visitClassTypeTerm(ClassTypeTerm classTerm) {
      // The argument count is kept and each argument becomes the raw term; the enclosing type is
      // not passed on.
      return new ClassTypeTerm(
          classTerm.getRawClass(),
          IntStream.range(0, classTerm.arguments().length)
              .mapToObj(i -> RawTypeTerm.INSTANCE)
              .toArray(TypeTerm[]::new));
    }

    @Override
    public final TypeTerm visitArrayTypeTerm(ArrayTypeTerm arrayTerm) {
      // Recurses into the component so nested arrays are stripped at their element.
      return new ArrayTypeTerm((TypeTerm) arrayTerm.arguments()[0].accept(this));
    }
  }

  /** Finds the supertype of a type term that corresponds to the target class. */
  final static class SupertypeVisitor implements TypeTermVisitor {
    final private Class<?> targetClass;

    SupertypeVisitor(Class<?> targetClass) {
      this.targetClass = targetClass;
    }

    /**
     * Maps each variable argument of the supertype, by position, to a wildcard upper-bounded by
     * the matching type parameter's declared bounds.
     */
    private static TypeSubstitution buildSubstitution(ClassTypeTerm supertype) {
      assert Arrays.stream(supertype.arguments())
              .map(TypeTerm::asVariable)
              .allMatch(Optional::isPresent)
          : "Supertype " + supertype + " not in expected format";
      try {
        return TypeSubstitution.fromArrays(
                Arrays.stream(supertype.arguments())
                    .map(TypeTerm::asVariable)
                    .map(optVar -> optVar.orElseThrow(AssertionError::new))
                    .toArray(TypeVariable<?>[]::new),
            Arrays.stream(supertype.getRawClass().getTypeParameters())
                .map(
                    variable -> {
                      try {
                        return WildcardTypeTerm.withUpperBounds(
                            TypeTerm.fromBounds(Arrays.asList(variable.getBounds())));
                      } catch (TypeTermException e) {
                        throw new AssertionError(
                            "Can't parse bounds of " + variable, e);
                      }
                    })
                .toArray(TypeTerm[]::new));
      } catch (SubstitutionCycleException e) {
        // A cycle is reported as AssertionError, unchecked, to the caller.
        throw new AssertionError("Cyclic substitution when building supertype", e);
      }
    }

    public final TypeTerm visitWildcardTypeTerm(WildcardTypeTerm wildcard) {
      // Only class and array terms have a supertype walk; wildcards, variables and raw terms
      // throw.
      throw new UnsupportedOperationException("Can't find supertype for wildcard");
    }

    public final TypeTerm visitVariableTypeTerm(TypeVariableTerm variable) {
      throw new UnsupportedOperationException("Can't find supertype for type variable");
    }

    public final TypeTerm visitRawTypeTerm(RawTypeTerm raw) {
      throw new UnsupportedOperationException("Can't find supertype for raw type");
    }

    public final TypeTerm visitClassTypeTerm(ClassTypeTerm classTerm) {
      assert targetClass.isAssignableFrom(classTerm.getRawClass())
          : "Can't assign " + classTerm.getRawClass() + " to " + targetClass;
      // Object is returned directly without walking the hierarchy.
      if (targetClass.equals(Object.class)) {
        return TypeUtils2.objectType;
      }
      ClassTypeTerm thisType = classTerm;
      // Walk up the hierarchy until a type of the target class is reached
      while (!thisType.getRawClass().isAssignableFrom(targetClass)) {
        // Candidates are tried in order: superclass, interfaces, then the enclosing type;
        // non-class terms are dropped.
        Optional<ClassTypeTerm> candidateSuper =
            Stream.concat(
                    Stream.concat(
                            StreamUtils.ofNullable(thisType.getRawClass().getAnnotatedSuperclass()),
                            Arrays.stream(thisType.getRawClass().getAnnotatedInterfaces()))
                        .map(
                            superType -> {
                              try {
                                return TypeTerm.fromType(superType.getType());
                              } catch (TypeTermException e) {
                                throw new AssertionError(
                                    "Can't parse " + superType, e);
                              }
                            }),
                    StreamUtils.ofNullable(thisType.getEnclosingType()))
                .filter(ClassTypeTerm.class::isInstance)
                .map(ClassTypeTerm.class::cast)
                .filter(superType -> targetClass.isAssignableFrom(superType.getRawClass()))
                .findFirst();
        if (!candidateSuper.isPresent()) {
          // Thrown unconditionally, not only with assertions enabled.
          throw new AssertionError(
              "Stuck on path from "
                  + classTerm
                  + " to "
                  + targetClass
                  + " via "
                  + thisType);
        }
        // When the current type still has variable arguments and the candidate is given purely by
        // variables, the candidate's variables become bounded wildcards instead of being bound.
        if (Stream.of(thisType.arguments()).anyMatch(ptype -> ptype instanceof TypeVariableTerm)
            && Stream.of(candidateSuper.get().arguments())
              .allMatch(ptype -> ptype instanceof TypeVariableTerm)) {
          thisType = (ClassTypeTerm) buildSubstitution(candidateSuper.get()).apply(candidateSuper.get());
        } else {
          // Otherwise the substitution from bindParameters for the current raw class and its
          // arguments is applied to the candidate.
          thisType =
              (ClassTypeTerm)
                  com.zalviren.tir.constraint.TypeUtils2.bindParameters(thisType.getRawClass(), thisType.arguments())
                      .apply(candidateSuper.get());
        }
      }
      return thisType;
    }

    // For array-to-interface and array-to-Object conversion
    public final TypeTerm visitArrayTypeTerm(ArrayTypeTerm arrayTerm) {
      ArrayTypeTerm thisArray = (ArrayTypeTerm) arrayTerm;
      // An array target recurses into the component with the target's component class and wraps
      // the result in an array term again.
      if (targetClass.isArray()) {
        return new ArrayTypeTerm(
            (TypeTerm) thisArray
                .arguments()[0]
                .accept(
                    new SupertypeVisitor(targetClass.getComponentType())));
      } else {
        // Non-array targets of an array, such as Object, Cloneable or Serializable, are asserted
        // to be non-generic and returned as plain class terms.
        assert thisArray.asClass().isPresent()
                && targetClass.isAssignableFrom(thisArray.asClass().get())
            : "Can't assign array to " + targetClass;
        assert targetClass.getTypeParameters().length == 0 : "Arrays don't have generic supertypes";
        return TypeTerm.forClass(targetClass);
      }
    }
  }
}
