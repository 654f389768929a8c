// Plain stand-in for the host: the recording filter for one class under test. Nothing is
// recorded, so it filters nothing.
package com.zalviren.cover.isolation.filter;

import com.zalviren.cover.agent.coverage.RecordingFilter;

public final class ClassRecordingFilter implements RecordingFilter {
    public ClassRecordingFilter(final Class<?> targetClass) {
    }
}
