package com.zalviren.tir;

import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;

/**
 * When creating a new test this builder ties across all other {@link BaseBuilder} classes to return a single fully
 * formed {@link StepResultBlock}.
 *
 */
public final class TirBuilder2 extends BaseBuilder {

  public static TirBuilder2 create(TypeResolver2 typeResolver2) {
    return new TirBuilder2(typeResolver2);
  }

  private TirBuilder2(final TypeResolver2 typeResolver2) {
    super(MetaInfo.create(typeResolver2), new TirTestClass(), new StepBlock());
  }

  /**
   * Marks the result as built before checking the recorder, so a failed kind check still leaves
   * this builder marked.
   */
  public final StepResultBlock buildNode(Step step) {
    markResultBuilt();
    // The step's kind must already be recorded
    stepRecorder.findByKind(step.getKind()).orElseThrow(IllegalStateException::new);
    return new StepResultBlock(stepRecorder.getChildren(), step);
  }
}
