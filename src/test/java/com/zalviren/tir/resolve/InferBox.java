package com.zalviren.tir.resolve;

import java.util.List;

/** Small generic classes under test for type-argument inference. */
public class InferBox<T extends Number> {
    private T value;

    public T get() {
        return value;
    }

    /**
     * X comes from the list's element type; an empty list throws IndexOutOfBoundsException here.
     */
    public static <X extends Number> X first(List<X> values) {
        return values.get(0);
    }

    /** Arguments that wait on earlier ones: C on A, D on C. */
    public static class Pending<A, B, C extends List<A>, D extends List<C>> {
    }

    /** A self-bounded parameter. */
    public static class Sorted<S extends Comparable<S>> {
    }
}
