package com.zalviren.tir.matchers;

// Something holding an operand that also permits replacing it
public interface TargetHolder extends Receiving {
  /**
   * Replaces the step returned by `getTarget`.
   */
  void setTarget(Step operand);
}
