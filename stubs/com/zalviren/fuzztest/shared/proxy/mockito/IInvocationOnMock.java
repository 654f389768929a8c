// Replacement for outside code (the host's Mockito proxy): the call an answer answers, handing
// on to Mockito's InvocationOnMock.
package com.zalviren.fuzztest.shared.proxy.mockito;

@FunctionalInterface
public interface IInvocationOnMock {
    Object[] getArguments();
}
