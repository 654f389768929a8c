package com.zalviren.tir.mocking;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.tir.AttributeValue;
import com.zalviren.tir.TirTestClass;
import com.zalviren.tir.typeterm.ClassTypeTerm;

import java.util.List;

/**
 * Creates the Mocker that runs the steps of a test of the given class.
 */
public interface MockerFactory {
  /**
   * Returns the Mocker for this test class, built from the extracted values, type term and filter.
   */
  Mocker create(
      TirTestClass testClass,
      List<AttributeValue> extractedValues,
      ClassTypeTerm typeTerm,
      RecordingFilter filter);
}
