/*
 * Each method gives the extractor one bytecode shape: a static call, a call past a two-slot long,
 * a constructor chained into calls, and a two-return branch.
 */
package com.zalviren.tir.extraction;

/** Small methods whose bytecode BlockExtractorTest extracts. */
public class ExtractionSamples {
    static int max() {
        return Math.max(1, 2);
    }

    int subtractAfterLong(long skipped, int kept) {
        return Math.subtractExact(kept, 3);
    }

    static String reversed() {
        return new StringBuilder("ab").reverse().toString();
    }

    static int sign(int value) {
        if (value < 0) {
            return -1;
        }
        return 1;
    }
}
