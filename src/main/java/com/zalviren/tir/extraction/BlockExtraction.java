/*
 * Holds the outcome of extracting one method's bytecode: either a failure carrying an
 * ExtractionException, or the builder holding the reconstructed steps together with the method's
 * returned value. The two package-private constructors produce these two states, and the accessors
 * assume the successful one.
 */
package com.zalviren.tir.extraction;

import com.zalviren.util.MethodSignature;
import com.zalviren.tir.NodeList;
import com.zalviren.tir.TirBuilder2;
import com.zalviren.tir.matchers.Step;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public class BlockExtraction implements NodeList {
  private final MethodSignature methodRef;
  /**
   * Set only by the failure constructor, which leaves block and result null and steps empty.
   */
  @Nullable private final ExtractionException error;
  @Nullable private final TirBuilder2 block;
  private final List<Step> steps;
  /**
   * Null when the simulator saw no value-returning instruction, as for a void method.
   */
  @Nullable private final Step result;

  /* package */ BlockExtraction(MethodSignature ref, ExtractionException error) {
    this.methodRef = Objects.requireNonNull(ref);
    this.error = Objects.requireNonNull(error);
    this.block = null;
    this.steps = Collections.emptyList();
    this.result = null;
  }

  /* package */ BlockExtraction(
      final MethodSignature ref,
      final TirBuilder2 block,
      final List<Step>  steps,
      @Nullable final Step result) {
    this.methodRef = Objects.requireNonNull(ref);
    this.error = null;
    this.block = Objects.requireNonNull(block);
    this.steps = Objects.requireNonNull(steps);
    this.result = result;
  }

  /** The block of steps corresponding to the extracted method. */
  public final TirBuilder2 getBlock() {
    // With assertions enabled, calling this on a failed extraction stops here; otherwise it
    // returns null, and getChildren then has no block to read.
    assert error == null : String.format("BlockExtraction has an error: %s", error.getMessage());
    return block;
  }

  /** The value returned by the method. */
  public final Optional<Step> getResult() {
    assert error == null : String.format("BlockExtraction has an error: %s", error.getMessage());
    return Optional.ofNullable(result);
  }

  @Override
  public final List<Step> getChildren() {
    return getBlock().getChildren();
  }
}
