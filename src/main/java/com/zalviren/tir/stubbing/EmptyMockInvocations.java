/*
 * Null-object MockMethodInvocations that reports no mocked objects, no stubbed counts, no
 * unstubbed-only methods and no observed arguments, whatever mock or method is passed. Each result
 * is an immutable shared empty collection from Collections, so callers cannot add to it.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EmptyMockInvocations implements MockMethodInvocations {

	@Override
	public Set<Object> getMockedObjects() {
		return Collections.emptySet();
	}

	@Override
	public Map<Method, Long> getStubbedMethodCountsFor(final Object mock) {
		return Collections.emptyMap();
	}

	public List<Method> getMethodsInvokedOnlyUnstubbedFor(final Object mock) {
		return Collections.emptyList();
	}

	@Override
	public List<List<Object>> getObservedArgumentsForMockedMethod(
			final Object mock,
			final Method method,
			final boolean onlyUnstubbedInvocations) {
		return Collections.emptyList();
	}
}
