/*
 * Starts a document builder with metadata from the resolver, an empty test class and an empty step
 * block; getBlock marks the result built before returning stepRecorder.
 */
package com.zalviren.tir;

import com.zalviren.tir.resolve.TypeResolver2;

/**
 * Helper class to build a document.
 */
public final class TestDocument extends BaseBuilder {
  public static TestDocument create(TypeResolver2 resolver) {
    return new TestDocument(resolver);
  }

  private TestDocument(TypeResolver2 resolver) {
    super(MetaInfo.create(resolver), new TirTestClass(), new StepBlock());
  }

  public final StepBlock getBlock() {
    markResultBuilt();
    return stepRecorder;
  }
}
