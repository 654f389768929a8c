package com.zalviren.tir;

/** A small class under test, shared by the tests. */
public class Calc {
    private final Offset offset;

    public Calc() {
        this(null);
    }

    public Calc(Offset offset) {
        this.offset = offset;
    }

    public int add(int left, int right) {
        return left + right;
    }

    public int divide(int left, int right) {
        return left / right;
    }

    public int shifted(int value) {
        return value + offset.offset(value);
    }

    public static int twice(int value) {
        return 2 * value;
    }

    /** The collaborator that tests mock. */
    public interface Offset {
        int offset(int value);
    }
}
