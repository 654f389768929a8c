package com.zalviren.tir.execute;

import java.util.function.Function;

/** A class under test for ExecutorRulesTest: fields, wide parameters, a void collaborator, an inner construction. */
public class RulesSample {
    public static int total;
    public int count;
    private final Sink sink;

    public RulesSample() {
        this(null);
    }

    public RulesSample(Sink sink) {
        this.sink = sink;
    }

    public int count() {
        return count;
    }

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
        if (value < 0) {
            throw new IllegalArgumentException("negative");
        }
        return true;
    }

    /** Parses the text with the parser, or answers -1 when the parser throws NumberFormatException. */
    public static int parsedOr(Function<String, Integer> parser, String text) {
        try {
            return parser.apply(text);
        } catch (NumberFormatException e) {
            return -1;
        }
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
