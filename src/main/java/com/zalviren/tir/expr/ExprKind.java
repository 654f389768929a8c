package com.zalviren.tir.expr;

import java.util.LinkedHashMap;
import java.util.Map;

/** Determines the kind of the instruction. */
public enum ExprKind {
  /* === Expressions === */
  immediate,
  constructor,
  reflectiveConstructor, // similar to constructor but the receiver type can be loaded dynamically
  reflectiveMock,
  instanceMethod,
  staticMethod,
  arrayLiteral,
  arrayConstructor,
  arrayLoad,
  arrayStore,
  arrayGetLength,
  fieldGet, // Reads an instance field.
  fieldPut, // Writes an instance field.
  injectDependency,
  staticFieldGet,
  staticFieldPut,
  reflectiveFieldPut, // writes a field based on a string variable name
  reflectiveFieldGet, // reads a field based on a string variable name
  methodReference,
  anonymousFunction,
  argument,
  mockClass,
  mockInstance,
  mockInstanceMethod,

  mockConstructor,

  mockStaticMethod,
  spyInstance,

  /* === Assertions === */
  verifyMock,
  assertEquals,
  assertEqualsFloat, // assertEquals overload for numerical types.
  assertSame,
  assertException,
  assertArrayEquals,
  assertInstanceOf,
  assertInvoke, // A catch for all other methods that aren't specially highlighted.
  assertDoesNotThrow,

  /* === Other === */
  cast,
  thisExpr,
  ;

  /**
   * Assertion kinds given an explicit rank; lower ranks sort first, and any kind not listed ranks
   * as Integer.MAX_VALUE.
   */
  private static Map<ExprKind, Integer> priorityKinds = new LinkedHashMap<>();

  static {
    priorityKinds.put(verifyMock, 1);
    priorityKinds.put(assertInstanceOf, 2);
  }

  /** Whether a particular expression kind is an assert. */
  public boolean isAssert() {
    // Relies on naming: every kind whose name starts with "assert" is an assertion, and verifyMock
    // is added by hand.
    return this.toString().startsWith("assert") || this == verifyMock;
  }

  public int compareForAssertionOrder(ExprKind other) {
    int thisPriority = priorityKinds.getOrDefault(this, Integer.MAX_VALUE);
    int otherPriority = priorityKinds.getOrDefault(other, Integer.MAX_VALUE);

    // When neither kind is ranked, declaration order decides.
    if (thisPriority == Integer.MAX_VALUE && otherPriority == Integer.MAX_VALUE) {
      return this.compareTo(other);
    }
    // Ranks are small and positive, so this subtraction cannot overflow, e.g. verifyMock against
    // assertEquals gives 1 - MAX_VALUE, which is negative, so verifyMock comes first.
    return thisPriority - otherPriority;
  }

}
