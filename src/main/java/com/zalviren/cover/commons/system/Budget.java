package com.zalviren.cover.commons.system;

/** A budget of work units, handed out until it is used up. */
public final class Budget {
  private int remaining;

  public Budget(final int units) {
    this.remaining = units;
  }

  /** Takes up to {@code units} from the budget and returns how many were granted. */
  public final int take(final int units) {
    final int granted = Math.max(0, Math.min(units, remaining));
    remaining -= granted;
    return granted;
  }

  /** True once every unit has been handed out. */
  public final boolean isExhausted() {
    return remaining == 0;
  }
}
