package com.zalviren.tir.mock.action;

/** A class under test nested two levels deep, for the names of the generated test. */
public class NamingSample {
    public static class Mid {
        /**
         * Nested two deep, so Inner's binary name is NamingSample$Mid$Inner.
         */
        public static class Inner {
            public Inner() {
            }
        }
    }
}
