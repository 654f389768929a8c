package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.collect.SetCollectors;
import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeTermException;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;
import com.google.common.collect.Sets;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class TypeUtils2 {
  private static final Logger logger = Loggers.getLogger(TypeUtils2.class);

  private TypeUtils2() {
  }

  /**
   * Picks the first term that is a supertype of every non-variable term; variables are ignored. A
   * raw term is returned at once if it comes first, and any non-class term other than raw makes
   * every class term fail, so the result then falls back to Object.
   */
  public static TypeTerm selectMostSpecific(List<TypeTerm> types) {
    List<TypeTerm> nonVariables = types
        .stream()
        .filter(t -> !(t instanceof TypeVariableTerm))
        .collect(Collectors.toList());

    return nonVariables
        .stream()
        .filter(
            t -> {
              if (t instanceof RawTypeTerm) {
                return true;
              }
              if (!(t instanceof ClassTypeTerm)) {
                return false;
              }
              ClassTypeTerm classTypeTerm = (ClassTypeTerm) t;
              // One non-class term (e.g. an array) disqualifies every class term, so the outcome
              // cannot depend on list order.
              if (nonVariables
                  .stream()
                  .anyMatch(t2 -> !(t2 instanceof ClassTypeTerm))) {
                return false;
              }
              Class<?> c = classTypeTerm.getRawClass();
              return nonVariables
                  .stream()
                  .allMatch(t2 -> {
                    if ((t2 instanceof ClassTypeTerm)) {
                      return c.isAssignableFrom(((ClassTypeTerm) t2).getRawClass());
                    } else {
                      return false;
                    }
                  });
            })
        .findFirst()
        .orElse(new ClassTypeTerm(Object.class));
  }

  /**
   * Opposite direction to selectMostSpecific: finds a term whose class is assignable to every
   * other, i.e. a subtype of all. Empty when the list is empty after removing variables, or any
   * term is not a class term.
   */
  public static Optional<TypeTerm> findMostSpecific(List<TypeTerm> types) {

    List<TypeTerm> nonVariables = types
        .stream()
        .filter(t -> !(t instanceof TypeVariableTerm))
        .collect(Collectors.toList());

    return nonVariables
        .stream()
        .filter(
            t -> {
              if (!(t instanceof ClassTypeTerm)) {
                return false;
              }
              ClassTypeTerm classTypeTerm = (ClassTypeTerm) t;
              if (nonVariables
                  .stream()
                  .anyMatch(t2 -> !(t2 instanceof ClassTypeTerm))) {
                return false;
              }
              Class<?> rawClass = classTypeTerm.getRawClass();
              return nonVariables
                  .stream()
                  .allMatch(t2 -> {
                    // The cast holds because the check above has already rejected lists holding
                    // any non-class term.
                    return ((ClassTypeTerm) t2).getRawClass().isAssignableFrom(rawClass);
                  });
            })
        .findFirst();
  }

  /**
   * Keeps the constraint kind: an equality stays an equality and a subtype constraint stays a
   * subtype constraint, with both sides substituted.
   */
  public static TypeConstraint substitute(
      TypeSubstitution substitution, TypeConstraint constraint) {
    TypeTerm subbedLhs = substitution.apply(constraint.lhs);
    TypeTerm subbedRhs = substitution.apply(constraint.rhs);

    if (constraint.isEquality) {
      return TypeConstraint.builderFor(subbedLhs).equalTo(subbedRhs);
    } else {
      return TypeConstraint.builderFor(subbedLhs).subtypeOf(subbedRhs);
    }
  }

  /**
   * Recurses through arguments, so a variable nested in List<Map<K, T>> is found at any depth.
   */
  public static boolean mentionsVariable(TypeVariable<?> typeVariable, TypeTerm constraint) {
    return isVariableOf(constraint, typeVariable)
        || Arrays
            .stream(constraint.arguments())
            .anyMatch(p -> mentionsVariable(typeVariable, p));
  }

  public static boolean containsVariable(TypeTerm constraint) {
    if (constraint instanceof TypeVariableTerm) {
      return true;
    }
    return Arrays
        .stream(constraint.arguments())
        .anyMatch(TypeUtils2::containsVariable);
  }

  public static boolean isVariableOf(TypeTerm constraint, TypeVariable<?> typeVariable) {
    return constraint
        .asVariable()
        .map((tv) -> tv.equals(typeVariable))
        .orElse(false);
  }

  public static Stream<TypeTerm> operands(TypeConstraint constraint) {
    return Stream.of(constraint.lhs, constraint.rhs);
  }

  /**
   * Returns all the free type variables in the constraint.
   *
   * @param constraint the constraint to extract free type variables from.
   * @return the free type variables.
   */
  public static Set<TypeVariable<?>> typeVariables(TypeConstraint constraint) {
    // The result is a live Guava view over both sets, not a copy.
    return Sets.union(constraint.rhs.freeVariables(), constraint.lhs.freeVariables());
  }

  public static Pair<List<TypeConstraint>, TypeTerm> decompose(Type t) {
    // Depth 2 expands a type and one level of its arguments' bounds; deeper parts become plain
    // terms with no constraints.
    return decompose(t, /* Depth */ 2);
  }

  /**
   * Converts a type to a list of constraints and a term.
   *
   * @param t the type to decompose.
   * @param depth how far to recurse into the type.
   * @return a pair containing the list of constraints, and the type term representing this type.
   *     (The type term is necessary because not all types actually become constraints, e.g. `List&lt;
   *     String&gt;`.)
   */
  private static Pair<List<TypeConstraint>, TypeTerm> decompose(Type t, int depth) {
    try {
      // Wildcards are handled before the depth check, so a wildcard always becomes a fresh
      // variable bounded by its lower bounds (as equalities) and upper bounds (as subtypes), even
      // at depth 0.
      if (t instanceof WildcardType) {
        WildcardType wt = (WildcardType) t;

        FreshTypeVariable<GenericDeclaration> fresh = new FreshTypeVariable<>();
        List<TypeConstraint> constraints = new ArrayList<>();

        for (Type superType : wt.getLowerBounds()) {
          try {
            constraints.add(
                TypeConstraint.builderFor(TypeTerm.fromType(superType)).equalTo(new TypeVariableTerm(fresh)));
          } catch (TypeTermException e) {
            // A bound that cannot be turned into a term is skipped.
          }
        }

        for (Type subType : wt.getUpperBounds()) {
          try {
            constraints.add(
                TypeConstraint.builderForVariable(fresh).subtypeOf(TypeTerm.fromType(subType)));
          } catch (TypeTermException e) {
            // A bound that cannot be turned into a term is skipped.
          }
        }
        return Pair.of(constraints, new TypeVariableTerm(fresh));
      }

      if (depth <= 0) {
        return Pair.of(Collections.emptyList(), TypeTerm.fromType(t));
      }

      if (t instanceof ParameterizedType) {
        ParameterizedType pt = (ParameterizedType) t;
        List<TypeConstraint> constraints = new ArrayList<>();

        TypeTerm[] pArgs = new TypeTerm[pt.getActualTypeArguments().length];
        for (int i = 0; i < pArgs.length; i++) {
          Pair<List<TypeConstraint>, TypeTerm> constraint =
              decompose(pt.getActualTypeArguments()[i], depth - 1);
          constraints.addAll(constraint.first);
          pArgs[i] = constraint.second;
        }
        Type rawType = pt.getRawType();
        if (rawType instanceof Class) {
          return Pair.of(constraints, new ClassTypeTerm((Class<?>) rawType, pArgs));
        } else {
          throw new TypeTermException("expected raw type of parameterized type to be a Class", pt);
        }
      } else if (t instanceof GenericArrayType) {
        Pair<List<TypeConstraint>, TypeTerm> component =
            decompose(((GenericArrayType) t).getGenericComponentType(), depth - 1);
        return Pair.of(component.first, new ArrayTypeTerm(component.second));
      } else if (t instanceof Class && depth > 0 && !((Class<?>) t).isArray()) {
        TypeVariable<?>[] typeParameters = ((Class<?>) t).getTypeParameters();
        TypeTerm[] typeParameterTerms = new TypeTerm[typeParameters.length];
        List<TypeConstraint> constraints = new ArrayList<>();
        for (int i = 0; i < typeParameterTerms.length; i++) {
          typeParameterTerms[i] = TypeTerm.fromType(typeParameters[i]);
          for (Type bound : typeParameters[i].getBounds()) {
            Pair<List<TypeConstraint>, TypeTerm> decomposed = decompose(bound, depth - 1);
            constraints.addAll(decomposed.first);
            constraints.add(
                TypeConstraint.builderFor(typeParameterTerms[i]).subtypeOf(decomposed.second));
          }
        }
        // We just replace the bounds of the class by their constraints.
        return Pair.of(constraints, new ClassTypeTerm((Class<?>) t, typeParameterTerms));
      } else {
        return Pair.of(Collections.emptyList(), TypeTerm.fromType(t));
      }
    } catch (Throwable thrown) {
      // Rethrows checked exceptions from reflection or term building unchanged, with no wrapping.
      throw rethrow(thrown);
    }
  }

  /**
   * Returns whether the base type and all the other types are free of type variables and all the
   * other types are reachable from the base type.
   *
   * @param base the base type.
   * @param others the types.
   * @param limit the limit.
   * @return the result of the evaluation.
   */
  public static boolean allCovered(
      TypeTerm base, List<TypeTerm> others, Budget limit) {
    // Recomputes reachableTypes for each element, though the cache usually answers repeated calls.
    // An empty list gives true.
    return others
        .stream()
        .allMatch(
            other -> base.freeVariables().isEmpty()
                && other.freeVariables().isEmpty()
                && reachableTypes(base, limit).contains(other));
  }

  /**
   * Given class parameters, and actual types for them, generates type bindings for a substitution.
   *
   * @param cls the class parameters are for.
   * @param args the type arguments.
   * @return the substitution.
   */
  public static TypeSubstitution bindParameters(Class<?> cls, TypeTerm[] args) {
    // zip pairs parameters with args by position; any extra on either side is dropped. A duplicate
    // parameter would make toMap throw.
    Map<TypeVariable<?>, TypeTerm> bindings =
        StreamUtils
            .zip(cls.getTypeParameters(), args)
            .collect(Collectors.toMap(p -> (TypeVariable<?>) p.first, p -> (TypeTerm) p.second));
    try {
      return TypeSubstitution.fromMap(bindings);
    } catch (SubstitutionCycleException e) {
      throw new RuntimeException(e);
    }
  }

  public static final class SupertypeInfo {
    public final List<TypeConstraint> bounds = new ArrayList<>();
    public TypeTerm superType;

    /**
     * Get the constraints and type as a super type under the substitution.
     *
     * @param type the type to get constraints for under the substitution.
     * @param subst the substitution to use.
     * @return the substituted type information.
     */
    public static SupertypeInfo of(Type type, TypeSubstitution subst) {
      SupertypeInfo supertypeInfo = new SupertypeInfo();
      Pair<List<TypeConstraint>, TypeTerm> decomposed = decompose(type);
      supertypeInfo.bounds.addAll(
          decomposed
              .first
              .stream()
              .map(constraint -> TypeUtils2.substitute(subst, constraint))
              .collect(Collectors.toList()));
      supertypeInfo.superType = subst.apply(decomposed.second);
      return supertypeInfo;
    }
  }

  /**
   * Get all declared supertypes from a type.
   *
   * @param type the type to get supertypes from.
   * @return the supertypes.
   */
  public static List<TypeUtils2.SupertypeInfo> supertypesOf(ClassTypeTerm type)
      throws TypeTermException {
    Class<?> cls = type.getRawClass();
    TypeVariable<?>[] typeParameters = cls.getTypeParameters();

    // This substitution lets us work out the type of the superclasses.
    TypeSubstitution foundSuperTypes = new TypeSubstitution();
    TypeTerm[] typeArguments = type.arguments();

    for (int i = 0; i < typeParameters.length; i++) {
      // Fewer arguments than parameters, as with a raw use, leaves the rest unbound.
      if (i >= typeArguments.length) {
        break;
      }
      try {
        foundSuperTypes.bind(typeParameters[i], typeArguments[i]);
      } catch (SubstitutionCycleException e) {
        throw new TypeTermException(e.getMessage(), cls);
      }
    }
    List<TypeUtils2.SupertypeInfo> superTypes = new ArrayList<>();

    AnnotatedType superClass = cls.getAnnotatedSuperclass();
    // Null for Object, interfaces, primitives and void; those add only their interfaces.
    if (superClass != null) {
      superTypes.add(TypeUtils2.SupertypeInfo.of(superClass.getType(), foundSuperTypes));
    }

    AnnotatedType[] interfaces = cls.getAnnotatedInterfaces();
    for (AnnotatedType anInterface : interfaces) {
      superTypes.add(TypeUtils2.SupertypeInfo.of(anInterface.getType(), foundSuperTypes));
    }

    return superTypes;
  }

  static final class ExpansionVisitor extends TypeTerm.DefaultVisitor<Stream<TypeTerm>> {
    private final Set<Class<?>> visitedClasses;
    private final Budget limit;

    ExpansionVisitor(
        Set<Class<?>> visiting, Budget lim) {
      this.visitedClasses = visiting;
      this.limit = lim;
    }

    private static Stream<TypeTerm> withArgumentCandidates(TypeTerm t) {
      return Stream.of(
          t,
          WildcardTypeTerm.withUpperBound(t),
          WildcardTypeTerm.withLowerBound(t));
    }

    /**
     * The first bound is the one that gets expanded; the other bounds must be reachable from each
     * candidate. visitedClasses is added to here and removed again in finally, so recursion
     * through a class already being expanded is cut off without leaving the shared set changed
     * afterwards.
     */
    private Stream<TypeTerm> expandArguments(
        WildcardTypeTerm w, List<TypeTerm> bounds) {
      TypeTerm target = bounds.get(0);
      // The target class is already being expanded, so this falls back to the unbounded wildcard
      // to stop infinite recursion.
      if (target.asClass().isPresent() && !this.visitedClasses.add(target.asClass().get())) {
        return Stream.of(w.replaceUpperBounds(Collections.emptyList()));
      }
      try {
        return Stream.concat(
            reachableTypesWithin(target, this.visitedClasses, this.limit)
                .stream()
                .filter(
                    t -> TypeUtils2.allCovered(t, bounds.subList(1, bounds.size()), this.limit))
                .map(Collections::singletonList),
            Stream.of(Collections.<TypeTerm>emptyList()))
            .map(w::replaceUpperBounds);
      } finally {
        target.asClass().ifPresent(this.visitedClasses::remove);
      }
    }

    @Override
    public Stream<TypeTerm> visitWildcardUnbounded(WildcardTypeTerm ty) {
      return Stream.of(ty.replaceUpperBounds(Collections.emptyList()));
    }

    @Override
    public Stream<TypeTerm> visitWildcardBound(WildcardTypeTerm ty, TypeTerm bound) {
      // A single bound yields a lower-bounded form, an unbounded form and a form bounded above by
      // Object.
      return Stream.concat(
          singleton(bound).stream().map(ty::replaceLowerBound),
          Stream.of(
              ty.replaceUpperBounds(Collections.emptyList()),
              ty.replaceUpperBounds(Collections.singletonList(com.zalviren.tir.types.TypeUtils2.objectType))));
    }

    @Override
    public Stream<TypeTerm> visitWildcardBounds(
        WildcardTypeTerm ty, List<TypeTerm> bounds) {
      return expandArguments(ty, bounds);
    }

    @Override
    public Stream<TypeTerm> visitVariableTypeTerm(TypeVariableTerm ty) {
      return withArgumentCandidates(ty);
    }

    @Override
    public Stream<TypeTerm> visitRawTypeTerm(RawTypeTerm ty) {
      // Raw terms are never expanded.
      return Stream.empty();
    }

    @Override
    public Stream<TypeTerm> visitClassTypeTerm(ClassTypeTerm ty) {
      return withArgumentCandidates(ty);
    }

    @Override
    public Stream<TypeTerm> visitArrayTypeTerm(ArrayTypeTerm arrayTypeTerm) {
      return withArgumentCandidates(arrayTypeTerm);
    }
  }

  /**
   * Expands one child elements of the term, following all generics.
   *
   * @param t the term to expand.
   * @param visitedClasses classes not to include in the expansion.
   * @param limit the number of times to expand.
   * @return the set of terms reachable from the expansion of `t`, by generic relation.
   */
  public static Set<TypeTerm> expandOneStep(
      TypeTerm t, Set<Class<?>> visitedClasses, Budget limit) {

    return
        t
            .accept(new ExpansionVisitor(visitedClasses, limit))
            .collect(SetCollectors.toSet());
  }

  /**
   * Given the type `ty`, generates a set of all possible instantiations for this type. These are
   * possible instantiations by using generic relationships between types.
   *
   * @param startingTerm     the type to find compatible classes to.
   * @param limit            the maximum number of search steps to make.
   * @return the set of compatible classes we can reach.
   */
  public static Set<TypeTerm> transitiveClosure(
      TypeTerm startingTerm, Budget limit) {
    // Breadth-first search: each round removes already-seen terms, adds the new ones, then expands
    // them. The budget is charged the size of each new frontier, and the search stops once it
    // cannot pay in full.
    Set<TypeTerm> reachableTypes = new LinkedHashSet<>();
    Set<TypeTerm> currentFrontier = new LinkedHashSet<>();
    currentFrontier.add(startingTerm);
    while (!currentFrontier.isEmpty()) {
      currentFrontier.removeAll(reachableTypes);
      reachableTypes.addAll(currentFrontier);
      currentFrontier =
          currentFrontier
              .stream()
              .map(t -> expandOneStep(t, new LinkedHashSet<>(), limit))
              .flatMap(Collection::stream)
              .collect(SetCollectors.toSet());

      if (limit.take(currentFrontier.size()) < currentFrontier.size()) {
        break;
      }
    }
    return reachableTypes;
  }

  /**
   * Given the class `ty` generates a set of all possible instantiations for this class. The
   * returned set is limited and contains classes that can be reached by applying one non
   * self-recursive relation step starting from `ty`.
   *
   * @param ty A TypeTerm to generate concrete instantiations of.
   * @param limit the maximum number of search steps to make (number of types returned).
   * @return A set of possible instantiations of ty.
   */
  public static Set<TypeTerm> reachableTypes(
      TypeTerm ty, Budget limit) {
    return reachableTypesWithin(ty, new LinkedHashSet<>(), limit);
  }

  private static final int MAX_RECURSION_COUNT = 10;
  /**
   * The cache is shared across all calls, keyed only by the start term and used only when visited
   * is empty; a set the limit may have cut short is not stored. Past 10000 entries the oldest
   * insertion is evicted. Nothing here synchronizes access.
   */
  private static final Map<TypeTerm, Set<TypeTerm>> cache = new LinkedHashMap<TypeTerm, Set<TypeTerm>>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<TypeTerm, Set<TypeTerm>> eldest) {
      return size() > 10000;
    }
  };

  /**
   * Collects all reachable types to depth `limit`.
   *
   * @param ty            the starting type.
   * @param visited       classes to skip.
   * @param limit         the maximum number of times to try to expand.
   * @return the reachable types.
   */
  public static Set<TypeTerm> reachableTypesWithin(
      TypeTerm ty,
      Set<Class<?>> visited,
      Budget limit) {
    boolean useCache = visited.isEmpty();
    if (useCache && cache.containsKey(ty)) {
      return cache.get(ty);
    }
    Set<TypeTerm> reachable = new LinkedHashSet<>();
    Queue<TypeTerm> visiting = new ArrayDeque<>();

    TypeExpander visitor =
        new TypeExpander(
            t -> {
              // The callback queues only terms not yet in reachable; the polling loop below adds
              // and expands them.
              if (!reachable.contains(t)) {
                visiting.add(t);
              }
            },
            visited,
            limit);
    RecursionLimiter visitLimiter = new RecursionLimiter();

    visiting.add(ty);
    while (!visiting.isEmpty()) {
      TypeTerm t = visiting.poll();
      if (!reachable.add(t)) {
        continue;
      }
      // Each class, and all non-class terms together, may be expanded at most MAX_RECURSION_COUNT
      // (10) times per call.
      if (visitLimiter.tryAcquire(t)) {
        t.accept(visitor);
      }
    }
    if (useCache && !limit.isExhausted()) {
      cache.put(ty, reachable);
    }
    return reachable;
  }

  static Set<TypeTerm> singleton(TypeTerm typeTerm) {
    return Collections.singleton(typeTerm);
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception escape without being declared. The return type
    // only exists so callers can write "throw rethrow(x)".
    throw (T) thrown;
  }

  /** Used by the `reachableTypes` algorithm to prevent excessive recursion. */
  private static final class RecursionLimiter implements Predicate<TypeTerm> {

    private final Map<Class<?>, AtomicInteger> recursionCounts;
    private final AtomicInteger otherRecursionCount;

    public RecursionLimiter() {
      recursionCounts = new LinkedHashMap<>();
      otherRecursionCount = new AtomicInteger(0);
    }

    public boolean tryAcquire(TypeTerm ty) {
      AtomicInteger countToUse =
          ty.asClass()
              .map(cls -> recursionCounts.computeIfAbsent(cls, key -> new AtomicInteger(0)))
              .orElse(otherRecursionCount);
      if (countToUse.get() < MAX_RECURSION_COUNT) {
        countToUse.incrementAndGet();
        return true;
      } else {
        return false;
      }
    }

    @Override
    public boolean test(TypeTerm ty) {
      return tryAcquire(ty);
    }
  }
}
