/*
 * Holds a test's scope as three insertion-ordered sets: source locations, classes and
 * class-initializer names. Factories seed a single set, and the mutators add, remove or prepend
 * classes or add initializers. toJsonMap, toJson and toString each render every non-empty set as
 * an array under its own key, so an empty scope yields an empty map, object or string.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.AnnotationValue.ArrayValue;
import com.zalviren.tir.AnnotationValue.ClassValue;
import com.zalviren.tir.AnnotationValue.StringValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * The classes set is not final because prependClassList replaces it with a new set. The other two
 * sets are only changed in place.
 */
public final class TestScope {

  /**
   * Classes included in the test scope.
   */
  private Set<Class<?>> classes;

  /**
   * Class initializers included in the test scope.
   */
  private final Set<ClassName> initializers;

  /**
   * Locations included in the test scope.
   */
  private final Set<String> locations;

  TestScope() {
    this(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
  }

  private TestScope(final Collection<String> locations,
                    final Collection<Class<?>> classes,
                    final List<ClassName> initializers) {
    // Copying into LinkedHashSets drops duplicates, keeps first-seen order, and leaves the
    // caller's collections unshared.
    this.locations = new LinkedHashSet<>(locations);
    this.classes = new LinkedHashSet<>(classes);
    this.initializers = new LinkedHashSet<>(initializers);
  }

  public static TestScope create() {
    return new TestScope();
  }

  public static TestScope ofClasses(final Collection<Class<?>> classes) {
    return new TestScope(Collections.emptyList(), classes, Collections.emptyList());
  }

  public static TestScope ofClassArray(final Class<?>... classes) {
    return ofClasses(Arrays.asList(classes));
  }

  public static TestScope ofLocations(final List<String> locations) {
    return new TestScope(locations, Collections.emptyList(), Collections.emptyList());
  }

  public final boolean isEmpty() {
    return locations.isEmpty() && classes.isEmpty() && initializers.isEmpty();
  }

  public final boolean hasLocations() {
    return !locations.isEmpty();
  }

  /**
   * Returns the live set, so callers can change this scope's locations through it, unlike
   * getClasses.
   */
  public final Set<String> getLocations() {
    return locations;
  }

  /**
   * Returns true when at least one given initializer was not already present.
   */
  public final boolean addInitializers(final List<ClassName> initializersToAdd) {
    return initializers.addAll(initializersToAdd);
  }

  /**
   * The read-only view wraps the set that exists at call time. A later prepend swaps in a new set,
   * so an earlier view keeps showing the old contents.
   */
  public final Set<Class<?>> getClasses() {
    return Collections.unmodifiableSet(classes);
  }

  public final boolean containsClass(final Class<?> clazz) {
    return classes.contains(clazz);
  }

  public final boolean removeClass(final Class<?> clazz) {
    return classes.remove(clazz);
  }

  public final boolean addClasses(final Collection<Class<?>> classes) {
    return this.classes.addAll(classes);
  }

  public final boolean prependClasses(final Class<?>... classes) {
    return prependClassList(Arrays.asList(classes));
  }

  public final boolean prependClassList(final List<Class<?>> classes) {
    // The result is true only if some given class was missing. Given classes go first, in their
    // own order, and existing ones follow. Example: with [B, C], prepending [C] gives [C, B] and
    // returns false, so the order can change even when nothing is added.
    boolean anyAdded = !this.classes.containsAll(classes);
    Set<Class<?>> newSet = new LinkedHashSet<>();
    newSet.addAll(classes);
    newSet.addAll(this.classes);
    this.classes = newSet;
    return anyAdded;
  }

  /**
   * A key is present only for a non-empty set.
   */
  public final Map<String, AnnotationValue> toJsonMap() {
    final Map<String, AnnotationValue> entries = new LinkedHashMap<>();
    if (!locations.isEmpty()) {
      entries.put("locations", toLocationsJson(locations));
    }
    if (!classes.isEmpty()) {
      entries.put("classes", toClassesJson(classes));
    }
    if (!initializers.isEmpty()) {
      entries.put("initializers", toInitializersJson(initializers));
    }
    return entries;
  }

  /**
   * Each Class is first turned into a ClassName, because ClassValue is built from ClassName, just
   * as for initializers.
   */
  private static ArrayValue toClassesJson(final Set<Class<?>> classes) {
    return new ArrayValue(
        classes.stream()
            .map(ClassName::of)
            .map(ClassValue::new)
            .collect(Collectors.toList()));
  }

  private static ArrayValue toInitializersJson(final Set<ClassName> initializers) {
    return new ArrayValue(
        initializers.stream()
            .map(ClassValue::new)
            .collect(Collectors.toList()));
  }

  private static ArrayValue toLocationsJson(final Set<String> locations) {
    return new ArrayValue(
        locations.stream()
            .map(StringValue::new)
            .collect(Collectors.toList()));
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    if (!locations.isEmpty()) {
      builder.append("locations = ").append(toLocationsJson(locations).toDisplayString());
    }
    if (!classes.isEmpty()) {
      // A separator is written only when an earlier section is already in the builder.
      if (builder.length() != 0) {
        builder.append(", ");
      }
      builder.append("classes = ").append(toClassesJson(classes).toDisplayString());
    }
    if (!initializers.isEmpty()) {
      if (builder.length() != 0) {
        builder.append(", ");
      }
      builder.append("initializers = ").append(toInitializersJson(initializers).toDisplayString());
    }
    return builder.toString();
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TestScope testScope = (TestScope) o;
    // Set equality ignores order, so two scopes with the same members in a different order are
    // equal.
    return Objects.equals(locations, testScope.locations) &&
        Objects.equals(classes, testScope.classes) &&
        Objects.equals(initializers, testScope.initializers);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(locations, classes, initializers);
  }

  /**
   * Uses the same keys and skipping rules as toJsonMap, but each array is converted to its JSON
   * value.
   */
  public final JSONObject toJson() {
    final JSONObject result = new JSONObject();
    if (!locations.isEmpty()) {
      result.put("locations", toLocationsJson(locations).toJsonValue());
    }
    if (!classes.isEmpty()) {
      result.put("classes", toClassesJson(classes).toJsonValue());
    }
    if (!initializers.isEmpty()) {
      result.put("initializers", toInitializersJson(initializers).toJsonValue());
    }
    return result;
  }
}
