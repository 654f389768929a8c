/*
 * A single shared recorder that forwards each start call to the agent Runtime and stores the
 * access set that the matching stop call returns. Reads and writes are tracked separately. Each
 * getter returns the set from the latest finished recording of its kind, or null before the first
 * one.
 */
package com.zalviren.tir.execute;

import com.zalviren.cover.agent.readwrite.Access;

import java.util.Set;

public enum AccessRecorder implements AccessRecording {
    /**
     * Being an enum constant, this is the only instance, so every stop call overwrites the set
     * seen by all callers.
     */
    INSTANCE;

    private Set<Access> recordedWrites;
    private Set<Access> recordedReads;

    @Override
    public final void startRecordingReads() {
        com.zalviren.cover.agent.readwrite.Runtime.startRecordingReads();
    }

    @Override
    public final void stopRecordingReads() {
        recordedReads = com.zalviren.cover.agent.readwrite.Runtime.stopRecordingReads();
    }

    @Override
    public final Set<Access> getRecordedReads() {
        return recordedReads;
    }

    @Override
    public final void startRecordingWrites() {
        com.zalviren.cover.agent.readwrite.Runtime.startRecordingWrites();
    }

    @Override
    public final void stopRecordingWrites() {
        recordedWrites = com.zalviren.cover.agent.readwrite.Runtime.stopRecordingWrites();
    }

    @Override
    public final Set<Access> getRecordedWrites() {
        return recordedWrites;
    }
}
