package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The value of a parameter of an {@link Annotation2}: a string, a class, an enum constant or an
 * array of such values.
 */
public abstract class AnnotationValue {

  /**
   * Only the nested classes below can call this constructor, so a value is always one of these
   * four kinds.
   */
  private AnnotationValue() {}

  /** Returns the value as written to JSON: a string, a JSON object for a class, or an array. */
  public abstract Object toJsonValue();

  /** Returns the value as it is written in an annotation in Java source. */
  public abstract String toDisplayString();

  @Override
  public final String toString() {
    // Final, so every kind prints exactly as toDisplayString renders it.
    return toDisplayString();
  }

  /** A string value. */
  public static final class StringValue extends AnnotationValue {
    private final String value;

    public StringValue(String value) {
      this.value = value;
    }

    @Override
    public final Object toJsonValue() {
      return value;
    }

    @Override
    public final String toDisplayString() {
      // The raw value is wrapped in double quotes, so abc displays as "abc".
      return "\"" + value + "\"";
    }

    @Override
    public final boolean equals(Object o) {
      return o instanceof StringValue && Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public final int hashCode() {
      return Objects.hashCode(value);
    }
  }

  /** A class value, written with its package and class name. */
  public static final class ClassValue extends AnnotationValue {
    private final ClassName value;

    public ClassValue(ClassName value) {
      this.value = value;
    }

    @Override
    public final Object toJsonValue() {
      final JSONObject json = new JSONObject();
      // JSON keeps the package and the class name as separate keys, while the display string shows
      // only the class name.
      json.put("packageName", value.getPackageName());
      json.put("className", value.getClassName());
      return json;
    }

    @Override
    public final String toDisplayString() {
      // The package is dropped here, but equals still compares the whole ClassName.
      return value.getClassName() + ".class";
    }

    @Override
    public final boolean equals(Object o) {
      return o instanceof ClassValue && Objects.equals(value, ((ClassValue) o).value);
    }

    @Override
    public final int hashCode() {
      return Objects.hashCode(value);
    }
  }

  /** An enum constant, given by its enum class and its name. */
  public static final class EnumValue extends AnnotationValue {
    private final ClassName enumClass;
    private final String constant;

    public EnumValue(ClassName enumClass, String constant) {
      this.enumClass = enumClass;
      this.constant = constant;
    }

    @Override
    public final Object toJsonValue() {
      // Only the constant name goes to JSON, so equal constant names of two different enums give
      // the same JSON.
      return constant;
    }

    @Override
    public final String toDisplayString() {
      return enumClass.getClassName() + "." + constant;
    }

    @Override
    public final boolean equals(Object o) {
      return o instanceof EnumValue
          && Objects.equals(enumClass, ((EnumValue) o).enumClass)
          && Objects.equals(constant, ((EnumValue) o).constant);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(enumClass, constant);
    }
  }

  /** An array of values. */
  public static final class ArrayValue extends AnnotationValue {
    private final List<AnnotationValue> values;

    public ArrayValue(List<AnnotationValue> values) {
      this.values = values;
    }

    @Override
    public final Object toJsonValue() {
      final JSONArray json = new JSONArray();
      // Elements are converted one by one, so nested arrays become nested JSON arrays in the same
      // order.
      for (AnnotationValue value : values) {
        json.add(value.toJsonValue());
      }
      return json;
    }

    @Override
    public final String toDisplayString() {
      // For example, a string a and a class B give {"a", B.class}. An empty list gives {}.
      return values.stream()
          .map(AnnotationValue::toDisplayString)
          .collect(Collectors.joining(", ", "{", "}"));
    }

    @Override
    public final boolean equals(Object o) {
      // List equality is element by element and depends on order.
      return o instanceof ArrayValue && Objects.equals(values, ((ArrayValue) o).values);
    }

    @Override
    public final int hashCode() {
      return Objects.hashCode(values);
    }
  }
}
