/*
 * Computes the direct supertypes of a type term as a visitor. It pushes each one to the consumer
 * rather than returning it. Class terms are the main case: primitives give their next widening
 * type, and other classes give their declared superclass and interfaces, with type arguments
 * substituted or stripped, plus variants with one argument expanded. Array terms expand through a
 * nested expander whose consumer wraps each element supertype back into an array. Type variables
 * yield their bounds, while wildcards and raw terms yield nothing. The budget caps how many
 * argument expansions are emitted.
 */
package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.stream.StreamUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.SubstitutionCycleException;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class TypeExpander implements TypeTerm.Visitor {

  private final Consumer<TypeTerm> consumer;
  private final Set<Class<?>> classes;
  private final Budget limiter;

  public TypeExpander(
      final Consumer<TypeTerm> consumer,
      final Set<Class<?>> classes,
      final Budget limiter) {
    this.consumer = consumer;
    this.classes = classes;
    this.limiter = limiter;
  }

  private Void expandClassType(final ClassTypeTerm classTerm) {
    final Class<?> clazz = classTerm.getRawClass();
    if (clazz.isPrimitive()) {
      // primitive types expand to their direct widening supertype
      if (clazz == byte.class) {
        consumer.accept(TypeUtils2.boxedShort);
      } else if (clazz == short.class || clazz == char.class) {
        consumer.accept(TypeUtils2.boxedInt);
      } else if (clazz == int.class) {
        consumer.accept(TypeUtils2.boxedLong);
      } else if (clazz == long.class) {
        consumer.accept(TypeUtils2.boxedFloat);
      } else if (clazz == float.class) {
        consumer.accept(TypeUtils2.boxedDouble);
      }
      // boolean, double and void match no branch and emit nothing.
      return null;
    }
    final Stream<TypeTerm> stream;
    // An interface with no superinterfaces has a null generic superclass, so Object is used as its
    // only supertype. For Object itself the superclass is null, and ofNullable drops it, leaving
    // no supertypes.
    if (clazz.isInterface()
        && clazz.getGenericSuperclass() == null
        && clazz.getGenericInterfaces().length == 0) {
      stream = Stream.of(TypeUtils2.objectType);
    } else {
      stream =
          Stream.concat(
                  StreamUtils.ofNullable(clazz.getGenericSuperclass()),
                  Arrays.stream(clazz.getGenericInterfaces()))
              .map(TypeTerm::fromTypeUnchecked);
    }
    final TypeTerm[] arguments = classTerm.arguments();
    if (arguments.length == 0) {
      // With no arguments the supertypes are emitted as declared, still mentioning the class's own
      // type parameters if it has any.
      stream.forEach(consumer);
    } else {
      if (Arrays.asList(arguments).contains(RawTypeTerm.INSTANCE)) {
        // If any argument is raw, only the stripped supertypes are emitted, and no argument
        // expansion follows.
        stream.map(TypeUtils2::stripTypeArguments).forEach(consumer);
      } else {
        final TypeVariable<? extends Class<?>>[] typeParameters = clazz.getTypeParameters();
        // When an argument mentions one of the class's own type parameters, no supertypes are
        // emitted, but the stripped term and the argument expansions below still are.
        if (Arrays.stream(arguments)
            .noneMatch(argument -> Arrays.stream(typeParameters).anyMatch(argument.freeVariables()::contains))) {
          final TypeSubstitution substitution = new TypeSubstitution();
          // The loop assumes arguments has at least as many entries as typeParameters. For
          // List<String>, E is bound to String, so the declared Collection<E> is emitted as
          // Collection<String>.
          for (int index = 0; index < typeParameters.length; index++) {
            try {
              substitution.bind(typeParameters[index], arguments[index]);
            } catch (final SubstitutionCycleException exception) {
              throw new BaseException(new UnexpectedMessage("Occur check failed", exception));
            }
          }
          stream.map(substitution::apply).forEach(consumer);
        }
        // The class term with its arguments stripped is always emitted for a parameterised,
        // non-raw term.
        consumer.accept(TypeUtils2.stripTypeArguments(classTerm));
        for (int index = 0; index < typeParameters.length; index++) {
          // Each argument position is expanded separately, and only that position is replaced. If
          // expandOneStep returns {Number, Comparable<Integer>} for the Integer in List<Integer>,
          // then List<Number> and List<Comparable<Integer>> are emitted.
          final Set<TypeTerm> set =
              com.zalviren.tir.constraint.TypeUtils2.expandOneStep(arguments[index], this.classes, this.limiter);
          // stop once the limiter grants fewer expansions than were found
          if (limiter.take(set.size()) < set.size()) {
            // Returning here skips the remaining positions, while terms already emitted for
            // earlier positions stay with the consumer.
            return null;
          }
          for (final TypeTerm element : set) {
            // A fresh copy per element gives each emitted term its own array and leaves arguments
            // unchanged for later elements and positions.
            final TypeTerm[] copied = Arrays.copyOf(arguments, arguments.length);
            copied[index] = element;
            consumer.accept(new ClassTypeTerm(clazz, copied));
          }
        }
      }
    }
    return null;
  }

  @Override
  public final Object visitWildcardTypeTerm(final WildcardTypeTerm wildcard) {
    return null;
  }

  @Override
  public final Object visitVariableTypeTerm(final TypeVariableTerm variable) {
    // A type variable's supertypes are its bounds.
    variable.bounds().forEach(this.consumer);
    return null;
  }

  @Override
  public final Object visitRawTypeTerm(final RawTypeTerm rawTerm) {
    return null;
  }

  @Override
  public final Object visitClassTypeTerm(final ClassTypeTerm classTerm) {
    return this.expandClassType(classTerm);
  }

  @Override
  public final Object visitArrayTypeTerm(final ArrayTypeTerm arrayTerm) {
    // Arrays of primitives (isArrayTerm) or of Object only widen to the fixed array supertypes
    // Object, Serializable and Cloneable.
    if (arrayTerm.arguments()[0].isArrayTerm()
        || arrayTerm.arguments()[0].equals(TypeUtils2.objectType)) {
      consumer.accept(TypeUtils2.objectType);
      consumer.accept(TypeUtils2.serializableType);
      consumer.accept(TypeUtils2.cloneableType);
    } else {
      // Element types that are neither a class nor a variable, such as wildcards or raw terms,
      // produce no array supertypes. For String[], the nested expander sees String and wraps each
      // of its supertypes, so Object[] and CharSequence[] are among the results.
      if (arrayTerm.arguments()[0].asClass().isPresent()
          || arrayTerm.arguments()[0].asVariable().isPresent()) {
        // The nested expander shares classes and limiter, so array expansion draws on the same
        // budget.
        arrayTerm.arguments()[0].accept(
            new TypeExpander(
                element -> consumer.accept(new ArrayTypeTerm(element)),
                classes,
                limiter));
      }
    }
    return null;
  }
}
