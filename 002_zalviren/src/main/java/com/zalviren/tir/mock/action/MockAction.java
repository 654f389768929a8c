/*
 * Abstract base for mock actions; each concrete action dispatches itself to one method of
 * MockActionVisitor.
 */
package com.zalviren.tir.mock.action;

import com.zalviren.tir.expression.Structural;

public abstract class MockAction implements Structural {
  public abstract <U> U accept(final MockActionVisitor<U> visitor);
}
