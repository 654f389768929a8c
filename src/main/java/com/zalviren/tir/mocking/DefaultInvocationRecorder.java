package com.zalviren.tir.mocking;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.stubbing.EmptyMockInvocations;

/**
 * The invocation recorder of a mocker without a Mockito proxy: there are no mocks, so it records
 * nothing.
 */
final class DefaultInvocationRecorder extends MockInvocationRecorder {
  @Override
  public MockMethodInvocations getMockMethodInvocations() {
    // Returns a new empty result on every call, so no counts carry over between calls.
    return new EmptyMockInvocations();
  }
}
