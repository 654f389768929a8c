package com.zalviren.tir.matchers;

import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.typeterm.TypeTerm;

/**
 * Base class of leaf steps, which are also immediate.
 */
public abstract class TypedStep extends Step {

  protected TypedStep(ExprKind exprKind, TypeTerm info) {
    super(exprKind, info);
  }

  /**
   * Leaf steps count as immediate by default. Only this method may be overridden; `isLeaf` is
   * final.
   */
  @Override
  public boolean isImmediate() {
    return true;
  }

  @Override
  public final boolean isLeaf() {
    return true;
  }
}
