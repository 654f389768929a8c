package com.zalviren.tir.resolve;

/** A small class under test for parameter names. */
public class ResolveSample {
    public static long span(long from, int count, String unit) {
        return from + count + unit.length();
    }
}
