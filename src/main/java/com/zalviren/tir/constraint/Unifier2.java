package com.zalviren.tir.constraint;

import com.zalviren.analysis.CodeInformation;
import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** An interface to {@code ConstraintSolver2}. Simplifies usage. */
public class Unifier2 {
  private static final Logger LOG = Loggers.getLogger(Unifier2.class);

  /**
   * Read once when the class loads from a JVM system property; later changes to that property are
   * ignored.
   */
  private static boolean debugEnabled = Boolean.getBoolean("com.zalviren.cover.debug-unifier");

  /**
   * These bounds every array type meets, so they are skipped when peeling array layers.
   */
  private static final Collection<Class<?>> IGNORED_BOUNDS =
      Arrays.asList(Object.class, Serializable.class, Cloneable.class);
  private final ClassNameResolver types;

  // Visits a type term and binds the type variables it contains to the given bounds, so that
  // one call can make several bindings.
  private final class BoundsVisitor implements TypeTerm.TypeTermVisitor<Void> {
    private final Type[] bounds;

    public BoundsVisitor(final Type[] bounds) {
      this.bounds = bounds;
    }

    @Override
    public final Void visitWildcardTypeTerm(final WildcardTypeTerm wildcardTypeTerm) {
      return null;
    }

    @Override
    public final Void visitVariableTypeTerm(final TypeVariableTerm variable) {
      for (final Type type : bounds) {
        // Each bound becomes its own subtype constraint on the variable.
        bind(variable).bound(TypeTerm.fromTypeUnchecked(type));
      }
      return null;
    }

    @Override
    public final Void visitRawTypeTerm(final RawTypeTerm rawTypeTerm) {
      return null;
    }

    @Override
    public final Void visitClassTypeTerm(final ClassTypeTerm classTerm) {
      // each argument is visited with the bounds of its type parameter
      StreamUtils.zip(classTerm.getRawClass().getTypeParameters(), classTerm.arguments())
          .forEach(
              pair -> pair.second.accept(Unifier2.this.new BoundsVisitor(pair.first.getBounds())));
      return null;
    }

    @Override
    public final Void visitArrayTypeTerm(final ArrayTypeTerm array) {
      // peel one array layer off each bound that is not ignored
      final Type[] types =
          Arrays.stream(bounds)
              .filter(type -> !IGNORED_BOUNDS.contains(type))
              .peek(
                  type -> {
                    // Every bound left after filtering must be an array type, or taking its
                    // component is meaningless.
                    assert type instanceof GenericArrayType
                            || (type instanceof Class && ((Class<?>) type).isArray())
                        : "Expected bounds to be an array type, got " + type;
                  })
              .map(
                  type -> {
                    if (type instanceof GenericArrayType) {
                      return ((GenericArrayType) type).getGenericComponentType();
                    } else {
                      return ((Class<?>) type).getComponentType();
                    }
                  })
              .toArray(Type[]::new);
      // The component is visited with the component bounds, one layer deeper.
      return array.getComponent().accept(Unifier2.this.new BoundsVisitor(types));
    }
  }

  /** Binds the type variables occurring in the current constraints to their declared bounds. */
  public final void resolveAll() {
    // Iterating over a copy matters because binding adds to the constraints while they are walked.
    new ArrayList<>(constraints)
        .forEach(
            constraint -> {
              addBoundsOf(constraint.left);
              addBoundsOf(constraint.right);
            });
  }

  private void addBoundsOf(final TypeTerm type) {
    // Starting with no bounds, a bare variable gets no constraint; only variables inside class
    // arguments get the bounds of their parameters.
    type.accept(new BoundsVisitor(new Type[0]));
  }

  /** Allows for a nicer fluent API. */
  public final class VariableBinder {

    private TypeTerm target;

    private VariableBinder(final TypeTerm target) {
      this.target = target;
    }

    /** Indicates that the variable managed by the binder must be a subtype of the given type. */
    public final SubtypeConstraint2 bound(final TypeTerm t) {
      // The new constraint is also recorded in this unifier before it is returned.
      return add(new SubtypeConstraint2(target, t));
    }
  }

  /** The constraints handed to {@link ConstraintSolver2}. */
  private final List<Constraint> constraints = new ArrayList<>();

  public Unifier2(final ClassNameResolver types) {
    this.types = types;
  }

  public Unifier2(final CodeInformation info, final ClassLoader classLoader) {
    this(ClassNameResolver.forRelatedLookup(info, classLoader));
  }

  public final VariableBinder bind(final TypeVariableTerm variable) {
    return new VariableBinder(variable);
  }

  /** Adds an arbitrary constraint and returns it. */
  public final <T extends Constraint> T add(final T constraint) {
    // No duplicate check is made, so an equal constraint can be added twice.
    constraints.add(constraint);
    return constraint;
  }

  public final void addAll(final List<Constraint> all) {
    constraints.addAll(all);
  }

  /** Tries to find a substitution that satisfies the constraints. */
  public final Optional<TypeSubstitution> solve() {
    final ConstraintSolver2 solver = new ConstraintSolver2(this.types);
    final Optional<TypeSubstitution> solution = solver.solve(constraints);
    if (debugEnabled) {
      solution.map(TypeSubstitution::toString).orElse("unsolved");
    }
    return solution;
  }

  /**
   * Like {@link #solve()}, but also binds the free variables that the solution leaves open by
   * their bounds.
   */
  public final Optional<TypeSubstitution> solveLenient() {
    final ConstraintSolver2 solver = new ConstraintSolver2(this.types);
    final Optional<TypeSubstitution> solution = solver.solveWithBounds(constraints);
    if (debugEnabled) {
      solution.map(TypeSubstitution::toString).orElse("unsolved");
    }
    return solution;
  }

  @Override
  public String toString() {
    return constraints.stream().map(Object::toString).collect(Collectors.joining(", ", "{", "}"));
  }
}
