/*
 * Identifies one enum constant by its enum class and constant name. The Enum object is either
 * supplied up front or looked up by name on first request, then cached.
 */
package com.zalviren.tir;

import java.util.Objects;

public final class EnumConstant {

  private final Class<?> enumClass;

  private final String constantName;

  private Enum<?> value;

  public EnumConstant(String name, Class<?> enumClass) {
    this.enumClass = resolveEnumClass(enumClass);
    this.constantName = name;
    this.value = null;
  }

  public EnumConstant(Enum<?> value) {
    this.enumClass = resolveEnumClass(value.getClass());
    this.constantName = value.name();
    this.value = value;
  }

  /**
   * A constant with its own body has an anonymous subclass as its runtime class, so the enum is
   * that class's direct superclass. Any other class is rejected.
   */
  private static Class<?> resolveEnumClass(final Class<?> clazz) {
    if (clazz.isEnum()) {
      return clazz;
    }
    if (clazz.getSuperclass().isEnum()) {
      return clazz.getSuperclass();
    }
    throw new IllegalArgumentException(
        "Attempted to make an enum constant from a class that is not an enum: " + clazz);
  }

  public final String getConstantName() {
    return constantName;
  }

  /**
   * Scans the enum's constants for a matching name, caches the match in value, and throws when no
   * constant has that name.
   */
  public final Enum<?> getValue() {
    if (value != null) {
      return value;
    }
    Object[] enumConstants = enumClass.getEnumConstants();
    for (Object val : enumConstants) {
      if (((Enum<?>)val).name().equals(constantName)) {
        this.value = (Enum<?>)val;
        return value;
      }
    }
    throw new RuntimeException("Enum value " + constantName + " doesn't exist on type " + enumClass);
  }

  @Override
  public final String toString() {
    return enumClass + "." + constantName;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof EnumConstant)) {
      return false;
    }
    // Equality ignores the cached value, so lazily and eagerly built instances of the same
    // constant compare equal.
    return enumClass.equals(((EnumConstant)o).enumClass) && constantName.equals(((EnumConstant)o).constantName);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.enumClass, this.constantName);
  }
}
