/*
 * Wraps a StepBlock together with the step whose value the block yields, requiring by assertion
 * that this result step is one of the block's steps. flatMap and mapSteps build new blocks by
 * extending the current steps from the result step, while insertBefore, removeStep and filter2
 * change the wrapped block in place.
 */
package com.zalviren.tir;

import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.utils.ParameterCounter;
import com.zalviren.tir.utils.StepTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A block of steps whose evaluation yields the value of its result step.
 */
public final class StepResultBlock implements RecursiveFilterable {
  private final StepBlock block;
  private final Step resultStep;

  public static StepResultBlock of(Step step) {
    return new StepResultBlock(Collections.singletonList(step), step);
  }

  /**
   * The list is copied into a new StepBlock, whose constructor asserts that the steps are
   * distinct.
   */
  public StepResultBlock(List<Step> steps, Step resultStep) {
    this(new StepBlock(steps), resultStep);
  }

  private StepResultBlock(StepBlock block, Step resultStep) {
    assert block.getChildren().contains(resultStep) : "The result step is missing from the block";
    this.block = block;
    this.resultStep = resultStep;
  }

  public final Step getResultStep() {
    return resultStep;
  }

  @Override
  public final List<Step> getChildren() {
    return block.getChildren();
  }

  /**
   * Compares only the step lists; the result steps are ignored.
   */
  public final boolean hasSameSteps(StepResultBlock other) {
    return SymbolUtils.elementsEqual(this.block.getChildren(), other.block.getChildren());
  }

  public final int isLongBlock() {
    return SymbolUtils.computeHashCode(this.block.getChildren(), 3);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(resultStep.describe());
    sb.append(": ");
    sb.append("{ ");
    sb.append(SymbolUtils.formatList(block.getChildren()));
    sb.append("}");
    return sb.toString();
  }

  /**
   * Keeps these steps, appends the steps of the block built from the result step, and takes that
   * block's result: [a, b] with result b, mapped to [c, d] with result d, gives [a, b, c, d] with
   * result d. A mapped block that reuses one of these steps trips StepBlock's distinctness
   * assertion.
   */
  public final StepResultBlock flatMap(Function<Step, StepResultBlock> mapping) {
    List<Step> steps = new ArrayList<>(block.getChildren());
    StepResultBlock other = mapping.apply(resultStep);
    steps.addAll(other.block.getChildren());
    return new StepResultBlock(steps, other.resultStep);
  }

  public final StepResultBlock mapSteps(final Function<Step, Step> mapping) {
    // Only the result step is passed to the mapping: [a, b] with result b, and b mapped to c,
    // gives [a, b, c] with result c.
    return flatMap(step -> StepResultBlock.of(mapping.apply(step)));
  }

  /**
   * Throws NoSuchElementException when step is not in the block, unless addition is empty, in
   * which case nothing happens.
   */
  public final void insertBefore(Step step, StepBlock addition) {
    StepBlock.StepBlockInserter.on(block).before(step).addBlock(addition);
  }

  public final int countReplacements(Step oldStep, ImmediateExpr newStep) {
    return ParameterCounter.countReplacements(block, oldStep, newStep);
  }

  public final void removeStep(Step step) {
    block.removeStep(step);
  }

  @Override
  public final void filter2(final Predicate<Step> filter) {
    block.filter2(filter);
  }

  public final StepResultBlock applyTransform(TypeResolver2 typeResolver2) {
    return StepTransformer.transformCall(this,
                                         typeResolver2,
                                         new StepTransformer.StepCopier(),
                                         false);
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final StepResultBlock that = (StepResultBlock) o;
    return Objects.equals(this.block, that.block) && Objects.equals(resultStep, that.resultStep);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.block, resultStep);
  }
}
