/*
 * Counts how many nodes a tree rewrite would swap for a replacement step. A MatchVisitor is driven
 * by TreeRewriter's RewriteVisitor over a single step, or over each child of a block, and it
 * tallies each visited node whose parent is the target.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.StepBlock;
import com.zalviren.tir.matchers.Step;

public final class ParameterCounter {
  private static final class MatchVisitor implements TreeRewriter.Replacer {
    private final Step target;
    private final Step replacement;
    private int count; // Number of replacements seen

    public MatchVisitor(Step target, Step replacement) {
      this.target = target;
      this.replacement = replacement;
    }

    @Override
    public Step replace(Step current, Step parent) {
      // This check runs before the parent test, so a node that already is the replacement is left
      // alone and not counted; with three children under the target, one of them already the
      // replacement, the count ends at 2.
      if (current == replacement) {
        return null;
      }

      if (parent == target) {
        ++this.count;
        return replacement;
      }

      return null;
    }

    public int getCount() {
      return this.count;
    }
  }

  public static int countReplacements(Step step, Step target, Step replacement) {
    MatchVisitor visitor = new MatchVisitor(target, replacement);
    step.accept(new TreeRewriter.RewriteVisitor(visitor, true));
    return visitor.getCount();
  }

  /**
   * The block itself is not visited; one rewriter is shared across its children, so the counts
   * from all children add up in a single visitor.
   */
  public static int countReplacements(StepBlock block, Step target, Step replacement) {
    MatchVisitor visitor = new MatchVisitor(target, replacement);
    TreeRewriter.RewriteVisitor rewriter = new TreeRewriter.RewriteVisitor(visitor, true);
    for (Step node : block.getChildren()) {
      node.accept(rewriter);
    }

    return visitor.getCount();
  }
}
