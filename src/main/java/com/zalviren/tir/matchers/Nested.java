package com.zalviren.tir.matchers;

/**
 * Marker interface.
 */
public interface Nested {

}
