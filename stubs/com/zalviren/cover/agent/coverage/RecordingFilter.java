// Plain stand-in for the host: selects the classes whose coverage the agent records.
package com.zalviren.cover.agent.coverage;

public interface RecordingFilter {
}
