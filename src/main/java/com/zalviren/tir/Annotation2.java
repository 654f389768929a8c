package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** A representation of an annotation within a TIR test document: an {@link AnnotationKind}
 * and the named parameters of the annotation.
 */
public final class Annotation2 {

  private final AnnotationKind kind;
  private final Map<String, AnnotationValue> params;

  public Annotation2(AnnotationKind kind) {
    this(kind, Collections.emptyMap());
  }

  public Annotation2(AnnotationKind kind, AnnotationValue value) {
    // A single value is stored under the key "value", the implicit annotation element name.
    this(kind, Collections.singletonMap("value", value));
  }

  public Annotation2(AnnotationKind kind, Map<String, AnnotationValue> params) {
    this.kind = kind;
    this.params = params;
  }

  public final AnnotationKind getKind() {
    return kind;
  }

  public final Map<String, AnnotationValue> getParams() {
    return params;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final Annotation2 other = (Annotation2) o;
    // Compares kind by identity and params entry by entry, so maps of different Map classes with
    // the same content are equal.
    return this.kind == other.kind
        && this.params.keySet().equals(other.params.keySet())
        && this.params.entrySet().stream().allMatch( //
            e -> e.getValue().equals(other.params.get(e.getKey())));
  }

  @Override
  public final int hashCode() {
    return Objects.hash(kind, params);
  }

  @Override
  public final String toString() {
    // Two closing braces follow: one for the params map, one for the annotation.
    final StringBuilder sb = new StringBuilder("Annotation{");
    sb.append("kind=").append(kind);
    sb.append(", params={");
    sb.append(
        params.entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining(",")));
    sb.append("}");
    sb.append('}');
    return sb.toString();
  }

  /**
   * Tells whether the argument annotation list contains the given kind of annotation.
   *
   * @param annotations  The annotation list to scan
   * @param kind  The kind of annotation to search for
   * @return True if the annotation list contains at least one element of the given kind, false otherwise
   */
  public static boolean hasAnnotation(List<Annotation2> annotations, AnnotationKind kind) {
    return annotations.stream().anyMatch(annotation -> annotation.kind.equals(kind));
  }

  public static Annotation2 contextConfiguration(TestScope testScope) {
    return new Annotation2(AnnotationKind.CONTEXT_CONFIGURATION, testScope.toJsonMap());
  }

  public static Annotation2 autowired() {
    return new Annotation2(AnnotationKind.AUTOWIRED);
  }

  /**
   * Empty lists leave their element out; with both empty the annotation has no params.
   */
  public static Collection<Annotation2> testPropertySource(
      List<String> value, List<String> properties) {
    Map<String, AnnotationValue> params = new LinkedHashMap<>();
    if (!value.isEmpty()) {
      List<AnnotationValue> values =
          value.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList());
      params.put("value", new AnnotationValue.ArrayValue(values));
    }
    if (!properties.isEmpty()) {
      List<AnnotationValue> props =
          properties.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList());
      params.put("properties", new AnnotationValue.ArrayValue(props));
    }
    return Collections
        .singletonList(new Annotation2(AnnotationKind.TEST_PROPERTY_SOURCE, params));
  }

  /**
   * An empty profile list yields no annotation at all rather than one with an empty array.
   */
  public static Collection activeProfiles(List profiles) {
    if (profiles.isEmpty()) {
      return Collections.emptyList();
    }

    // Raw types: each element is passed to the StringValue constructor, so it must be a String or
    // the call fails.
    List<AnnotationValue> values = (List<AnnotationValue>) profiles.stream()
        .map(profile -> new AnnotationValue.StringValue((String) profile))
        .collect(Collectors.toList());
    Map<String, AnnotationValue> params =
        Collections.singletonMap("value", new AnnotationValue.ArrayValue(values));
    return Collections
        .singletonList(new Annotation2(AnnotationKind.ACTIVE_PROFILES, params));
  }

  /**
   * Tells whether any annotation of the list, if any, is of {@link AnnotationKind#TRANSACTIONAL} or
   * {@link AnnotationKind#DATA_JPA_TEST}.
   */
  public static boolean hasTransactionalOrJpaTest(List<Annotation2> annotations) {
    return hasAnnotation(annotations, AnnotationKind.TRANSACTIONAL)
        || hasAnnotation(annotations, AnnotationKind.DATA_JPA_TEST);
  }

  /** Builds a {@link org.springframework.test.annotation.DirtiesContext} annotation to be put on the
   * test class so that it is refreshed for every test method.
   */
  public static Annotation2 dirtiesContextAfterEachMethod() {
    return new Annotation2(AnnotationKind.DIRTIES_CONTEXT,
        Collections.singletonMap("classMode",
            new AnnotationValue.EnumValue(
                new ClassName("org.springframework.test.annotation", "DirtiesContext")
                    .nested("ClassMode"),
                "AFTER_EACH_TEST_METHOD")));
  }

  /**
   * Builds a @WebFluxTest annotation instance for the given controllers.
   */
  public static Annotation2 webFluxTest(List<Class<?>> controllerTypes) {
    // Each controller class becomes a class value in the "controllers" array, in list order.
    List<AnnotationValue> controllers =
        controllerTypes.stream()
            .map(ClassName::of)
            .map(AnnotationValue.ClassValue::new)
            .collect(Collectors.toList());

    return new Annotation2(AnnotationKind.WEB_FLUX_TEST,
                           Collections.singletonMap("controllers",
                                                    new AnnotationValue.ArrayValue(controllers)));
  }
}
