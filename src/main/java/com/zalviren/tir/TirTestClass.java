/*
 * Holds the mutable parts of a test class: its fields kept sorted, its class annotations in
 * insertion order and an optional base class. The copy constructor gives the copy its own
 * collections holding the same elements, so later additions on either side do not affect the
 * other. toString wraps appendDetails, which prints only the sections that are not empty, one
 * indented line per item.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * A test class under construction, with its base class, class annotations and fields.
 */
public class TirTestClass implements FieldContainer {
  /**
   * A TreeSet without a comparator orders fields by their natural ordering and drops any
   * declaration that compares equal to one already present.
   */
  private final SortedSet<FieldDeclaration> fields;
  private final List<Annotation2> annotations;

  /** Base class. */
  @Nullable private ClassName baseClass;

  public TirTestClass() {
    fields = new TreeSet<>();
    annotations = new ArrayList<>();
  }

  public TirTestClass(TirTestClass other) {
    fields = new TreeSet<>(other.fields);
    annotations = new ArrayList<>(other.annotations);
    baseClass = other.baseClass;
  }

  @Override
  public final SortedSet<FieldDeclaration> getFields() {
    return fields;
  }

  /**
   * A linear scan that returns the first match in the set's sorted order.
   */
  public final Optional<FieldDeclaration> findField(String name) {
    return fields.stream().filter(field -> field.getName().equals(name)).findFirst();
  }

  /**
   * Returns the live list, so callers can add to it or remove from it.
   */
  public final List<Annotation2> getAnnotations() {
    return annotations;
  }

  public final void addAnnotations(Collection<Annotation2> annotations) {
    this.annotations.addAll(annotations);
  }

  /**
   * Returns the field with the given name, declaring it if it does not exist yet.
   *
   * @param fieldType  The type of the field
   * @return A reference to the declared (or already existing) field
   */
  public final FieldDeclaration getOrCreateField(TypeTerm fieldType,
                                                 String fieldName,
                                                 List<Annotation2> annotations) {
    // Matching is by name only; when a match exists, the annotations argument is ignored and the
    // type is only checked if assertions are enabled.
    Optional<FieldDeclaration> optField =
        fields.stream().filter(field -> field.getName().equals(fieldName)).findAny();
    if (optField.isPresent()) {
      assert fieldType.equals(optField.get().getType()) : "Existing field has wrong type";
      return optField.get();
    }

    FieldDeclaration field = new FieldDeclaration(fieldType, fieldName, annotations);
    fields.add(field);
    return field;
  }

  public final void addFields(List<FieldDeclaration> fields) {
    this.fields.addAll(fields);
  }

  public final Optional<ClassName> getBaseClass() {
    return Optional.ofNullable(baseClass);
  }

  public final void setBaseClass(@Nullable ClassName baseClass) {
    this.baseClass = baseClass;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    String newline = System.lineSeparator();
    String indent = "  ";
    builder.append("== begin tir test class ==").append(newline);

    appendDetails(builder, indent, newline);

    builder.append("== end tir test class ==");
    return builder.toString();
  }

  /**
   * Takes the indent and line separator as parameters; toString passes two spaces and the platform
   * line separator.
   */
  final void appendDetails(StringBuilder builder, String indent, String newline) {
    if (baseClass != null) {
      builder.append("Base class name:").append(newline);
      builder.append(indent).append(baseClass).append(newline);
    }

    if (!annotations.isEmpty()) {
      builder.append("Class annotations:").append(newline);
      for (Annotation2 annotation : annotations) {
        builder.append(indent).append(annotation).append(newline);
      }
    }

    if (!fields.isEmpty()) {
      builder.append("Fields:").append(newline);
      for (FieldDeclaration field : fields) {
        builder.append(indent).append(field).append(newline);
      }
    }
  }
}
