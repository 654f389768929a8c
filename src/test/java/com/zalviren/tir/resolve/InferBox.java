package com.zalviren.tir.resolve;

/** A small generic class under test for type-argument inference. */
public class InferBox<T extends Number> {
    private T value;

    public T get() {
        return value;
    }
}
