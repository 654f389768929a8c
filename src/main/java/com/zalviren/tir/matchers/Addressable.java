package com.zalviren.tir.matchers;

/**
 * Something that has a textual form.
 */
public interface Addressable {
  /**
   * No format is fixed here; each implementation chooses its text.
   */
  String getFieldName();

}
