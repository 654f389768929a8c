/*
 * Abstract base for expressions that report themselves as terminal; subclasses cannot undo this
 * because isTerminal is final.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.resolve.ResolvedType;

/** Terminal expression. */
public abstract class Leaf extends Expression {

  protected Leaf(ExpressionKind kind, ResolvedType type) {
    super(kind, type);
  }

  @Override
  public final boolean isTerminal() {
    return true;
  }
}
