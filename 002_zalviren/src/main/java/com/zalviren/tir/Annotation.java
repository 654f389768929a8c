/*
 * Models an annotation as a kind plus a map of named parameter values, with value semantics.
 * Equality and hashing compare array parameters by content and ignore map order. toString renders
 * values in a source-like form: strings in double quotes, characters in single quotes, classes as
 * Name.class, and reference arrays in brackets. The static hasKind helper scans a list for an
 * annotation of a given kind.
 */
package com.zalviren.tir;

import com.zalviren.cover.annotation.AnnotationKind;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Annotation {
    private final AnnotationKind kind;
    /**
     * Stored as passed, not copied, so a caller that keeps and later changes the map also changes
     * this annotation's equality and hash; the one-argument constructor supplies an empty map.
     */
    private final Map<String, Object> params;

    public Annotation(AnnotationKind kind) {
        this(kind, Collections.emptyMap());
    }

    public Annotation(AnnotationKind kind, Map<String, Object> params) {
        this.kind = kind;
        this.params = params;
    }

    public final AnnotationKind getKind() {
        return kind;
    }

    public final Map<String, Object> getParams() {
        return params;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Annotation that = (Annotation) o;

        // parameter values are compared deeply, so array values match by content
        return kind == that.kind &&
                params.keySet().equals(that.params.keySet()) &&
                params.entrySet().stream()
                        .allMatch(e -> Objects.deepEquals(e.getValue(), that.params.get(e.getKey())));
    }

    @Override
    public final int hashCode() {
        // array values are hashed by content to stay consistent with equals
        int paramsHash = 0;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Wrapping the value in a one-element array lets deepHashCode hash an array value by
            // content and a null value as 0. Summing the per-entry terms makes the result
            // independent of map iteration order, which matches equals.
            paramsHash += Objects.hashCode(entry.getKey()) ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return Objects.hash(kind, paramsHash);
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Annotation{kind=")
                .append(kind)
                .append(", params={");

        String sep = "";
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            result.append(sep)
                    .append(entry.getKey())
                    .append('=');
            // Only reference arrays are printed element by element; a primitive array such as
            // int[] is not an Object[] and falls through to the last branch.
            if (entry.getValue() instanceof Object[]) {
                result.append('[');
                String sep2 = "";
                for (Object element : (Object[]) entry.getValue()) {
                    result.append(sep2).append(element);
                    sep2 = ",";
                }
                result.append(']');
            } else if (entry.getValue() instanceof Class) {
                result.append(((Class<?>)entry.getValue()).getCanonicalName()).append(".class");
            } else if (entry.getValue() instanceof String) {
                result.append('"').append(entry.getValue()).append('"');
            } else if (entry.getValue() instanceof Character) {
                result.append('\'').append(entry.getValue()).append('\'');
            } else {
                result.append(entry.getValue());
            }
            sep = ",";
        }
        result.append('}');
        return result.toString();
    }

    public static boolean hasKind(List<Annotation> annotations, AnnotationKind kind) {
        // Uses equals on each annotation's kind, so an empty list yields false.
        return annotations.stream().anyMatch(annotation -> annotation.kind.equals(kind));
    }
}
