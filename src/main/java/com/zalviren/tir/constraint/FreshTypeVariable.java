/*
 * Builds synthetic type variables that have no bounds, annotations or declaring element. Each
 * instance is named "V" plus a number taken from a static counter, so every new variable in a run
 * gets a distinct name.
 */
package com.zalviren.tir.constraint;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class FreshTypeVariable<D extends GenericDeclaration>
    implements TypeVariable<D> {

  /**
   * Shared by every instance and never reset.
   */
  private static int counter = 0;

  @Override
  public Type[] getBounds() {
    return new Type[0];
  }

  @Override
  public D getGenericDeclaration() {
    // No declaring element exists, so callers get null.
    return null;
  }

  @Override
  public String getName() {
    return getTypeName();
  }

  @Override
  public AnnotatedType[] getAnnotatedBounds() {
    return new AnnotatedType[0];
  }

  @Override
  public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
    return null;
  }

  @Override
  public Annotation[] getAnnotations() {
    return new Annotation[0];
  }

  @Override
  public Annotation[] getDeclaredAnnotations() {
    return new Annotation[0];
  }

  /**
   * Set when the instance is created: the first gets 0 (named V0), the next 1 (V1).
   */
  private int id = counter++;

  @Override
  public String getTypeName() {
    return "V" + id;
  }

  @Override
  public String toString() {
    return getTypeName();
  }
}
