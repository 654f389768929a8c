// Plain stand-in for the host: the agent's block coverage. No coverage is recorded, so there is
// nothing to reset.
package com.zalviren.cover.agent.coverage;

public final class BlockCoverageRuntime {
    private BlockCoverageRuntime() {
    }

    public static void reset() {
    }
}
