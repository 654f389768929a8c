/*
 * Maps the ResolvedType of each of the eight wrapper classes to the ResolvedType of its primitive.
 * A second map is filled at class load by inverting the first. toPrimitive is a plain lookup, so a
 * type that is not a wrapper gives null. toPrimitiveIfBoxed instead returns such a type unchanged.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.resolve.ResolvedType;

import java.util.HashMap;
import java.util.Map;

public final class PrimitiveBoxing {
  private static final Map<ResolvedType, ResolvedType> boxToPrimitive = new HashMap<>();
  private static final Map<ResolvedType, ResolvedType> primitiveToBox = new HashMap<>();

  static {
    boxToPrimitive.put(ResolvedType.forClass(Boolean.class), ResolvedType.forClass(Boolean.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Byte.class), ResolvedType.forClass(Byte.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Short.class), ResolvedType.forClass(Short.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Integer.class), ResolvedType.forClass(Integer.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Long.class), ResolvedType.forClass(Long.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Float.class), ResolvedType.forClass(Float.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Double.class), ResolvedType.forClass(Double.TYPE));
    boxToPrimitive.put(ResolvedType.forClass(Character.class),
      ResolvedType.forClass(Character.TYPE));
    // mirror boxToPrimitive
    for (Map.Entry<ResolvedType, ResolvedType> boxedPrimitive : boxToPrimitive.entrySet()) {
      // Value and key swap, e.g. int maps back to Integer.
      primitiveToBox.put(boxedPrimitive.getValue(), boxedPrimitive.getKey());
    }
  }

  public static ResolvedType toPrimitive(ResolvedType boxedType) {
    // The lookup needs ResolvedType equality and hashing to match the forClass keys; any other
    // type yields null.
    return boxToPrimitive.get(boxedType);
  }

  public static ResolvedType toPrimitiveIfBoxed(ResolvedType type) {
    if (type.isBoxedPrimitive()) {
      return toPrimitive(type);
    }
    return type;
  }
}
