// Replacement for outside code (the host's Mockito proxy): Mockito refused to mock a class's
// static methods (e.g. the class is already mocked statically on this thread).
package com.zalviren.fuzztest.shared.proxy.mockito;

public class MockStaticException extends RuntimeException {
    public MockStaticException(final Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
