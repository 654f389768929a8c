package com.zalviren.cover.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Helpers for stack traces. */
public final class StackTraces {
  private StackTraces() {}

  /**
   * Returns the frames of the throwable, then those of its causes and suppressed throwables, depth
   * first; a throwable seen before is not visited again, so cycles end.
   */
  public static StackTraceElement[] allFrames(final Throwable throwable) {
    final List<StackTraceElement> frames = new ArrayList<>();
    // An identity set, so distinct throwables that are equal by equals are still each visited
    // once.
    collect(throwable, Collections.newSetFromMap(new IdentityHashMap<>()), frames);
    return frames.toArray(new StackTraceElement[0]);
  }

  private static void collect(
      final Throwable throwable, final Set<Throwable> seen, final List<StackTraceElement> frames) {
    // Null ends a branch, and add returns false for a throwable already visited, which is what
    // stops cycles.
    if (throwable == null || !seen.add(throwable)) {
      return;
    }
    Collections.addAll(frames, throwable.getStackTrace());
    // The cause chain is walked before the suppressed throwables, so frames of a chain stay
    // together.
    collect(throwable.getCause(), seen, frames);
    for (final Throwable suppressed : throwable.getSuppressed()) {
      collect(suppressed, seen, frames);
    }
  }
}
