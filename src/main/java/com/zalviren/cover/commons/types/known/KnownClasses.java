package com.zalviren.cover.commons.types.known;

import com.zalviren.cover.commons.reflect.ClassName;

/** Names of classes the library treats specially. */
public final class KnownClasses {
  private KnownClasses() {}

  /**
   * The exception class that the host running user code wraps a user exception in. No code in this
   * library throws it, so no exception is unwrapped for it here.
   */
  public static ClassName wrapperException() {
    // A new ClassName is built on each call, so compare it with equals, not ==.
    return new ClassName("com.zalviren.cover.sandbox.execution", "WrappedUserException");
  }
}
