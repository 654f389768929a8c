package com.zalviren.tir;

import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.matchers.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A line block.
 */
public final class StepBlock implements RecursiveFilterable {
  private final List<Step> steps;

  public StepBlock() {
    this.steps = new ArrayList<>();
  }

  public StepBlock(Step... steps) {
    this(Arrays.asList(steps));
  }

  public StepBlock(List<Step> steps) {
    // Duplicate steps are rejected only when assertions are on; the list is copied, so later edits
    // to the argument do not affect the block.
    assert steps.stream().distinct().count() == steps.size() : "Steps in a block are expected to be distinct";
    this.steps = new ArrayList<>();
    this.steps.addAll(steps);
  }

  @Override
  public final List<Step> getChildren() {
    // Returns the live list; the inserter and filters modify it in place.
    return steps;
  }

  public final void removeStep(Step step) {
    steps.remove(step);
  }

  @Override
  public final void filter2(Predicate<Step> filter) {
    steps.removeIf(filter);
  }

  @Override
  public final String toString() {
    return "{ " + SymbolUtils.formatList(steps) + "}";
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StepBlock stepBlock = (StepBlock) o;
    return Objects.equals(steps, stepBlock.steps);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(steps);
  }

  /**
   * Helper class to insert steps in a block.
   *
   * <p>Call {@link StepBlockInserter#on} to create an inserter that will append after by default,
   * then call {@link #prepend}, {@link #append2}, {@link #before} or {@link #after} to
   * specify where to add the next call to {@link #addStep} or {@link #addBlock}.
   */
  public static final class StepBlockInserter {
    private final StepBlock block;
    /**
     * One of the InsertPosition constants.
     */
    private int position;
    /**
     * Cached index of the anchor (or last insertion point) to avoid a lookup per insertion.
     */
    private int index;
    private Step anchorStep;

    public static final class InsertPosition {
      public static final int PREPEND = 1;
      public static final int BEFORE = 2;
      public static final int AFTER = 3;
      public static final int APPEND = 4;

      private InsertPosition() {}
    }

    /** Inserts steps by appending them to the end of the block by default. */
    public static StepBlockInserter on(StepBlock block) {
      return new StepBlockInserter(block, InsertPosition.APPEND);
    }

    private StepBlockInserter(StepBlock block, int position) {
      this.block = block;
      this.position = position;
    }

    /** Inserts the next steps at the start of the block (subsequent runs insert after them). */
    public final StepBlockInserter prepend() {
      position = InsertPosition.PREPEND;
      anchorStep = null;
      return this;
    }

    /** Inserts the next steps at the end of the block (subsequent runs also insert at the end). */
    public final StepBlockInserter append2() {
      position = InsertPosition.APPEND;
      anchorStep = null;
      return this;
    }

    /**
     * Inserts the next step before the anchor step (subsequent runs also insert before).
     *
     * <p>If the anchor is not in the block, an exception will be thrown during the first insertion.
     *
     * @param anchor  The step that will stay after the inserted steps; its position may change in the block
     * @return This inserter, for chaining
     */
    public final StepBlockInserter before(Step anchor) {
      position = InsertPosition.BEFORE;
      anchorStep = anchor;
      return this;
    }

    /**
     * Inserts the next step after the anchor step (subsequent runs also insert after).
     *
     * <p>If the anchor is not in the block, an exception will be thrown during the first insertion.
     *
     * @param anchor  The step that will stay before the inserted steps; its position may change in the block
     * @return This inserter, for chaining
     */
    public final StepBlockInserter after(Step anchor) {
      position = InsertPosition.AFTER;
      anchorStep = anchor;
      return this;
    }

    /**
     * Inserts the step at the configured position in the block.
     *
     * <p>If the position was configured using {@link #before} or {@link #after}, the anchor used for
     * the position must be in the block or an exception will be thrown.
     *
     * @param step The step to insert
     */
    public final void addStep(Step step) {
      insertAll(Collections.singletonList(step));
    }

    /**
     * Inserts the steps from a block at the configured position in the block.
     *
     * <p>If the position was configured using {@link #before} or {@link #after}, the anchor used for
     * the position must be in the block or an exception will be thrown.
     *
     * @param steps The steps to insert
     */
    public final void addBlock(NodeList steps) {
      insertAll(steps.getChildren());
    }

    private void insertAll(List<Step> steps) {
      if (steps.isEmpty()) {
        return;
      }
      // For AFTER the index is the anchor's, and steps go at index + 1.
      block.steps.addAll(insertionIndex(), steps);
      // Moving the anchor to the last inserted step keeps later runs in order: prepending A then B
      // gives A, B, not B, A.
      if (position == InsertPosition.PREPEND || position == InsertPosition.AFTER) {
        // After a prepend or an insertion after the anchor, the last inserted step
        // becomes the anchor, so that the next insertion goes after it
        after(steps.get(steps.size() - 1));
      }
      // The remembered index moves by the number of inserted steps
      index += steps.size();
    }

    private int insertionIndex() {
      if (position == InsertPosition.PREPEND) {
        // Sets index as well as returning it, so the index update in insertAll tracks the
        // prepended run.
        return index = 0;
      } else if (position == InsertPosition.APPEND) {
        return index = block.steps.size();
      }

      // If we've already done at least one insertion using before or after,
      // we expect that we'll insert at the same position and that the anchor
      // has not moved. If it has moved, we redo an indexOf.
      if (index < 0 || index >= block.steps.size() || block.steps.get(index) != anchorStep) {
        index = block.steps.indexOf(anchorStep);
      }
      if (index < 0) {
        // Thrown when the anchor is absent from the block, including a null anchor.
        throw new NoSuchElementException();
      } else if (position == InsertPosition.AFTER) {
        return index + 1;
      }
      return index;
    }
  }
}
