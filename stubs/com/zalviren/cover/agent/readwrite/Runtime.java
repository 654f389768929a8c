// Plain stand-in for the host: the agent's recording of field reads, writes and values. No agent
// runs here; every recording is empty.
package com.zalviren.cover.agent.readwrite;

import java.util.Collections;
import java.util.Set;

public final class Runtime {
    private Runtime() {
    }

    /** The field values recorded between startRecordingValues and stopRecordingValues: none. */
    public static final class RecordedValues {
        private RecordedValues() {
        }

        /** Prints the recorded values: there are none. */
        public void print() {
        }
    }

    public static void startRecordingReads() {
    }

    public static Set<Access> stopRecordingReads() {
        return Collections.emptySet();
    }

    public static void startRecordingWrites() {
    }

    public static Set<Access> stopRecordingWrites() {
        return Collections.emptySet();
    }

    public static void startRecordingValues(final Class<?> ownerType) {
    }

    public static RecordedValues stopRecordingValues() {
        return new RecordedValues();
    }
}
