package com.zalviren.tir.inspect;

/**
 * Interface used to filter classes.
 */
public interface ClassFilter {

  /**
   * Tests if a class passes filter.
   *
   * @param clazz     class to be tested
   * @return {@code true} if the class passes the test, otherwise {@code false}
   */
  boolean accepts(Class<?> clazz);

  /**
   * Tests if a class passes filter.
   *
   * @param clazz     class to be tested
   * @param isProtected determines if its a protected class or not
   * @return {@code true} if the class passes the test, otherwise {@code false}
   */
  boolean accepts(Class<?> clazz, boolean isProtected);
}
