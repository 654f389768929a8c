package com.zalviren.tir.expression;

/** Marker interface. */
public interface Addressable {}
