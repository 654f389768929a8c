package com.zalviren.tir.typeterm;

import java.lang.reflect.Type;

/** Thrown when a {@link Type} has no {@link TypeTerm} representation. */
public final class TypeTermException extends RuntimeException {

  /** The type that could not be converted. */
  public final Type type;

  public TypeTermException(String message, Type type) {
    super(message);
    // Any Type implementation other than the five kinds fromType handles ends up here.
    this.type = type;
  }
}
