package com.zalviren.tir.resolve;

import java.util.List;

/** A small class under test for parameter names and for type parameters bounded by each other. */
public class ResolveSample {
    public static class Chain<A extends B, B extends C, C> {}

    public static <T extends Comparable<T>> int count(List<? extends T> items) {
        return items.size();
    }

    public static <T, U extends T, V extends List<U>> V pick(V value) {
        return value;
    }

    /**
     * Static, so from takes slots 0 and 1, count slot 2 and unit slot 3.
     */
    public static long span(long from, int count, String unit) {
        return from + count + unit.length();
    }
}
