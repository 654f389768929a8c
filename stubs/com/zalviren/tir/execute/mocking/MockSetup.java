// Plain stand-in for the host: the coverage set-up around one run; it records nothing.
package com.zalviren.tir.execute.mocking;

import com.zalviren.tir.Tir;

/**
 * Coverage set-up around the execution of one TIR. Coverage itself is gathered by the agent
 * (BlockCoverageRuntime); start and finish only mark the span of the run, and do nothing when no
 * agent is present.
 */
public final class MockSetup {
    public MockSetup(Tir tir) {
    }

    public final void start() {
    }

    public final void finish() {
    }
}
