/*
 * Start and stop pairs for recording read and write accesses, plus getters for what each stop call
 * captured.
 */
package com.zalviren.tir.execute;

import com.zalviren.cover.agent.readwrite.Access;

import java.util.Set;

public interface AccessRecording {
    void startRecordingReads();

    void stopRecordingReads();

    Set<Access> getRecordedReads();

    void startRecordingWrites();

    void stopRecordingWrites();

    Set<Access> getRecordedWrites();
}
