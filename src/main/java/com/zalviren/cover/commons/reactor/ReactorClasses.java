package com.zalviren.cover.commons.reactor;

/** Binary names of the reactor-test and Reactive Streams classes a reactive test uses. */
public final class ReactorClasses {
  private ReactorClasses() {}

  public static final String STEP_VERIFIER = "reactor.test.StepVerifier";
  /** The step type of {@code assertNext}. */
  public static final String STEP = "reactor.test.StepVerifier$Step";
  /** The step type of {@code thenCancel}, {@code expectComplete} and {@code expectError}. */
  public static final String LAST_STEP = "reactor.test.StepVerifier$LastStep";
  /**
   * This is the type that reactive code under test returns.
   */
  public static final String PUBLISHER = "org.reactivestreams.Publisher";
}
