/*
 * Describes one field as a type term, a normalized name and a list of annotations. Identity,
 * hashing and ordering all use the name alone, so two declarations with the same name but
 * different types are equal and collapse into one in a set. create derives the name from the type
 * through a NameScope instead of taking it from the caller.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.naming.NameScope;
import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Represent a field declaration of a class.
 */
public final class FieldDeclaration implements Comparable {

  /**
   * Every instance shares this declaring class, because no constructor sets it.
   */
  private final ClassTypeTerm declaringClass = TestClassForwardDeclaration.TYPE_TERM;
  private final TypeTerm type;
  private final String name;
  private final List<Annotation2> annotations;

  public FieldDeclaration(final TypeTerm type, final String name, final List<Annotation2> annotations) {
    this.type = type;
    // The name is stored normalized, so equals, hashCode and compareTo all compare normalized
    // names.
    this.name = Identifiers.normalize(name);
    this.annotations = Objects.requireNonNull(annotations, "annotations");
  }

  public final ClassTypeTerm getDeclaringClass() {
    return declaringClass;
  }

  public final TypeTerm getType() {
    return type;
  }

  public final String getName() {
    return name;
  }

  public final List<Annotation2> getAnnotations() { return annotations; }

  public final boolean hasAnnotation(AnnotationKind annotationKind) {
    return Annotation2.hasAnnotation(annotations, annotationKind);
  }

  @Override
  public final String toString() {
    return "FieldDeclaration{" +
        "declaringClass=" + declaringClass +
        ", type=" + type +
        ", name='" + name + '\'' +
        ", annotations=" + annotations +
        '}';
  }

  @Override
  public final int hashCode() {
    return name.hashCode();
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    return this.name.equals(((FieldDeclaration)obj).name);
  }

  /**
   * The enclosing name of the type is turned into a variable name and passed through
   * containingClass.freshName. Arrays.asList wraps the varargs array in a fixed-size list, so the
   * annotations list can't grow or shrink.
   */
  public static FieldDeclaration create(final TypeTerm type, final NameScope containingClass, final Annotation2... annotations) {
    return new FieldDeclaration(type,
                                containingClass.freshName(Identifiers.toVariableName(TypeUtils2.getEnclosingName(type))),
                                Arrays.asList(annotations));
  }

  @Override
  public final int compareTo(Object o) {
    // Casts without checking, so a non-FieldDeclaration argument throws ClassCastException.
    // Ordering by name keeps it consistent with equals.
    final FieldDeclaration rhs = (FieldDeclaration)o;
    return name.compareTo(rhs.name);
  }
}
