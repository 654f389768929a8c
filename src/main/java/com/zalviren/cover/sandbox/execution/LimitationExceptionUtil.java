package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.util.Collection;

/** Explains failures that come from the limits user code runs under. */
public final class LimitationExceptionUtil {
  private LimitationExceptionUtil() {}

  /**
   * The message for a class that failed to load; it names the sandbox violations recorded so far,
   * if there are any, since they may be why the class did not load.
   */
  public static BaseMessage diagnoseClassLoadingException(
      final Throwable exception, final Collection<?> violations) {
    // The exception is always kept as the cause; only the message text depends on the violations.
    if (violations.isEmpty()) {
      return new UnexpectedMessage("Class loading failed", exception);
    }
    // The violations are appended through the collection's toString, so their wording comes from
    // the elements' toString.
    return new UnexpectedMessage(
        "Class loading failed after sandbox violations " + violations, exception);
  }
}
