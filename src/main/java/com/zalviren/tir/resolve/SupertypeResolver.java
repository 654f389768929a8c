package com.zalviren.tir.resolve;

import com.zalviren.analysis.ClassEntry;
import com.zalviren.analysis.CodeInformation;
import com.zalviren.cover.commons.reflect.ReflectionLookup;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * Resolves a concrete type to use for a (possibly parameterized) supertype. By default the given
 * constraint class, or {@link Object}, is used; once configured, subtypes known from the scoped
 * code are tried as well.
 */
public final class SupertypeResolver {

  private SupertypeResolver() {
  }

  /**
   * Without configuration the constraint, or Object when there is none, is always returned and the
   * type is ignored.
   */
  private static final BiFunction<Type, Class<?>, Optional<Type>> DEFAULT_RESOLVER =
    (type, constraint) -> Optional.of(constraint != null ? constraint : Object.class);
  /**
   * Shared static state: initialize replaces the resolver for every later caller.
   */
  private static BiFunction<Type, Class<?>, Optional<Type>> resolver = DEFAULT_RESOLVER;

  /**
   * Configures {@link SupertypeResolver} with an implementation that can resolve base types against
   * source code using the given {@code packageFilter}, {@code classLoader}, and {@code
   * scopedClasses}. Candidate classes that fail to load are skipped.
   *
   * @param packageFilter The package filter passed on to the scoped classes.
   * @param classLoader An appropriate {@link ClassLoader} for the resolved types
   * @param scopedClasses The information on the code in scope, or {@code null} if there is none
   */
  public static void initialize(
    final String packageFilter,
    final ClassLoader classLoader,
    @Nullable final CodeInformation scopedClasses
  ) {
    // The lambda keeps the given filter, loader and scoped classes until the next initialize call.
    resolver = (type, constraint) -> {
      final Class rtype = TypeUtils.getRawType(type, null);
      // A constraint in scope that is a subtype of the raw type is used directly
      if (constraint != null
          && ReflectionLookup.getAllSupertypes(constraint).contains(rtype)
          && scopedClasses != null
          && scopedClasses.isInScope(constraint, packageFilter)) {
        // Parameterized by its own type variables, if it has any
        return Optional.of(constraint.getTypeParameters().length == 0 ? constraint :
          TypeUtils.parameterize(constraint, constraint.getTypeParameters()));
      }

      final ParameterizedType prt;
      if (!(type instanceof ParameterizedType)) {
        // Non-parameterized types are not matched against subtypes and resolve to Object.
        return Optional.of(Object.class);
      } else {
        prt = (ParameterizedType) type;
      }

      // Subtypes of the raw type known from the scoped code
      final Set<ClassEntry> rcs = scopedClasses != null
        ? scopedClasses.getSubtypes(rtype.getName(), packageFilter)
        : Collections.emptySet();

      final List<ClassEntry> candidateCs =
        new ArrayList(rcs);

      // Concrete classes are tried before abstract ones
      candidateCs.sort(Comparator.comparing(clazz -> Modifier.isAbstract(clazz.info.access)));

      final List<String> sortedCandidateNames
        = candidateCs.stream().map((clazz) -> clazz.className).collect(Collectors.toList());

      for (final String className : sortedCandidateNames) {
        Class subclass;
        try {
          // Loading initializes the class, so static initializer failures surface here and are
          // caught below.
          subclass = Class.forName(className, true, classLoader);
          Class cName = subclass;
          ParameterizedType prtCopy = prt;
          final Class prtName = (Class) prt.getRawType();
          Type[] superTypes = new Type[0];
          // For an interface target, only the candidate's directly declared interfaces are
          // inspected; for a class, only its direct superclass.
          if (prtName.isInterface()) {
            superTypes = cName.getGenericInterfaces();
          } else if (cName.getGenericSuperclass() != null) {
            superTypes = new Type[] {cName.getGenericSuperclass()};
          }

          boolean acceptableSubtype = false;
          for (final Type suprt : superTypes) {
            if (!(suprt instanceof ParameterizedType)) {
              continue;
            }
            final ParameterizedType cprt = (ParameterizedType) suprt;
            if (!prtName.equals(cprt.getRawType())) {
              // Only a supertype with a matching raw type is of interest
              continue;
            }

            // A type variable bounded by the supertype itself must be bound to the candidate
            // class in the candidate's supertype declaration
            final Type[] pca = prtCopy.getActualTypeArguments();
            final Type[] superPca = cprt.getActualTypeArguments();
            boolean correctlyBound = true;
            for (int i = 0; i < pca.length; ++i) {
              // For a self-bounded variable such as T extends Comparable<T>, the candidate must
              // declare the supertype with itself as that argument.
              if (pca[i] instanceof TypeVariable) {
                final TypeVariable declTV = (TypeVariable) pca[i];
                final Class boundDecl = TypeUtils.getRawType(declTV.getBounds()[0], null);

                if (boundDecl.equals(prtName) && !superPca[i].equals(cName)) {
                  correctlyBound = false;
                  break;
                }
              }
            }

            if (correctlyBound) {
              acceptableSubtype = true;
              break;
            }
          }

          // This class seems compatible with the bounds so let's return it
          if (acceptableSubtype) {
            // The candidate is returned with its own type variables, leaving them unbound.
            return Optional.of(subclass.getTypeParameters().length == 0 ? subclass :
              TypeUtils.parameterize(subclass, subclass.getTypeParameters()));
          }
        } catch (ClassNotFoundException | ExceptionInInitializerError | NoClassDefFoundError
            | TypeNotPresentException e) {
          // Candidates that can't be loaded are skipped
        }
      }

      // No candidate matched
      return Optional.of(Object.class);
    };
  }

  /**
   * Resolves the supertypes of the given type, according to its implementation in the {@code
   * constraint}
   *
   * @param type The supertype, potentially parameterized
   * @param constraint The associated concrete class, if any
   * @return The resolved type, or {@link Object} if none could be found.
   */
  public static Optional<Type> resolve(final Type type, @Nullable final Class<?> constraint) {
    return resolver.apply(type, constraint);
  }

}
