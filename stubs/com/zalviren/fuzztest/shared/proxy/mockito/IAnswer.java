// Replacement for outside code (the host's Mockito proxy): an answer to a stubbed call, handed
// on to Mockito as an Answer.
package com.zalviren.fuzztest.shared.proxy.mockito;

@FunctionalInterface
public interface IAnswer {
    Object answer(IInvocationOnMock invocation) throws Throwable;
}
