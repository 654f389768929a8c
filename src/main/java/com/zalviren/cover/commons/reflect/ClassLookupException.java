package com.zalviren.cover.commons.reflect;

/** A class that could not be looked up by its name. */
public final class ClassLookupException extends RuntimeException {
  public ClassLookupException(final String className, final Throwable cause) {
    // The cause is kept so that the underlying loading failure stays visible.
    super("Cannot look up class " + className, cause);
  }
}
