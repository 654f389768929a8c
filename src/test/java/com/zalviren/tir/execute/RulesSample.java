package com.zalviren.tir.execute;

/** A class under test for ExecutorRulesTest: fields, wide parameters, a void collaborator, an inner construction. */
public class RulesSample {
    public static int total;
    public int count;
    private final Sink sink;

    public RulesSample() {
        // Leaves sink null, so push needs the other constructor with a real or mocked Sink.
        this(null);
    }

    public RulesSample(Sink sink) {
        this.sink = sink;
    }

    public int count() {
        return count;
    }

    /**
     * Takes a long, so an int argument has to widen.
     */
    public long widened(long value) {
        return value;
    }

    public RulesSample self() {
        return this;
    }

    public int[] pair(int first, int second) {
        return new int[] {first, second};
    }

    public Object text(String value) {
        return value;
    }

    public boolean check(int value) {
        // Negative values throw; zero and above return true.
        if (value < 0) {
            throw new IllegalArgumentException("negative");
        }
        return true;
    }

    public int push(int value) {
        sink.accept(value);
        return value;
    }

    public int partValue() {
        return new Part().value();
    }

    /** The void collaborator that tests mock. */
    public interface Sink {
        void accept(int value);
    }

    /** Made inside partValue, so only a mocked construction can replace it. */
    public static class Part {
        public int value() {
            return 1;
        }
    }

    /** Inherits count. */
    public static class Child extends RulesSample {
    }
}
