// Replacement for outside code (the host's Mockito proxy): the calls made on mocks, by mock and
// method (shape as stubbing/EmptyMockInvocations implements it).
package com.zalviren.fuzztest.shared.proxy.mockito;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MockMethodInvocations {
    /** The mocks (objects, or the classes of static mocks) calls were recorded for. */
    Set<Object> getMockedObjects();

    /** How often each method of the mock was called. */
    Map<Method, Long> getStubbedMethodCountsFor(Object mock);

    /**
     * The arguments of each call of the method on the mock, in call order; with
     * onlyUnstubbedInvocations, only of the calls that no stubbing answered.
     */
    List<List<Object>> getObservedArgumentsForMockedMethod(Object mock, Method method, boolean onlyUnstubbedInvocations);
}
