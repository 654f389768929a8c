/*
 * Abstract base for argument matchers: each reports its resolved type and dispatches itself to the
 * matching method of an ArgumentMatcherVisitor.
 */
package com.zalviren.tir.mock.action;

import com.zalviren.tir.expression.Structural;
import com.zalviren.tir.resolve.ResolvedType;

public abstract class ArgumentMatcher implements Structural {
  public abstract ResolvedType getType();

  public abstract <U> U accept(final ArgumentMatcherVisitor<U> visitor);
}
