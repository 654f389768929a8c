// Plain stand-in for the host: the scope in which the agent records the coverage of the classes
// the filter selects. It records nothing.
package com.zalviren.cover.agent.coverage;

import com.zalviren.fuzztest.shared.CriticalSection;

import javax.annotation.Nullable;

public final class ClassCoverageRecording implements CriticalSection {
    public ClassCoverageRecording(@Nullable final RecordingFilter filter) {
    }

    @Override
    public void close() {
    }
}
