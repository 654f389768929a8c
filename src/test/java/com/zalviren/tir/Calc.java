package com.zalviren.tir;

/** A small class under test, shared by the tests. */
public class Calc {
    private final Offset offset;

    /**
     * offset stays null here, so shifted throws NullPointerException on an instance built this
     * way.
     */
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
        // A right operand of zero throws ArithmeticException.
        return left / right;
    }

    public int shifted(int value) {
        return value + offset.offset(value);
    }

    public static int twice(int value) {
        return 2 * value;
    }

    /** Labels the same id twice with different varargs. */
    public static String labelTwice(Labeler labeler) {
        return labeler.label(42, "a", "b") + labeler.label(42, "a", "c");
    }

    /** A class with a generic constructor. */
    public static class Tagged {
        /**
         * T erases to Object, so the descriptor is "(Ljava/lang/Object;)V".
         */
        public <T> Tagged(T tag) {
        }
    }

    /** A collaborator with a varargs method. */
    public interface Labeler {
        String label(Integer id, String... parts);
    }

    /** A functional interface whose method returns a supertype of what a lambda body may give. */
    public interface Source {
        Number next();
    }

    /** The collaborator that tests mock. */
    public interface Offset {
        int offset(int value);
    }
}
