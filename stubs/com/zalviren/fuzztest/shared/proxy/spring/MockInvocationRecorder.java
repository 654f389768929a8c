// Replacement for outside code (the host's Mockito proxy): records which mocks were used while
// recording was on, and reads what was called on them, with which arguments, from Mockito's own
// record of invocations (mockingDetails). Static mocks are keyed by their class, and can be read
// only on the thread that made them while they are open.
package com.zalviren.fuzztest.shared.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.mockito.MockingDetails;
import org.mockito.Mockito;
import org.mockito.invocation.Invocation;

public class MockInvocationRecorder {
    private boolean recording = false;
    /** The mocks made or handed in while recording, in that order. */
    private final List<Object> mocks = new ArrayList<>();
    /** Calls made while argument recording was stopped: they are not reported. */
    private final Set<Invocation> ignored = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The calls seen when argument recording stopped, or null while it runs. */
    @Nullable private Set<Invocation> seenAtPause = null;

    /** Starts a new recording: the mocks of the one before are forgotten. */
    public synchronized void startRecording() {
        mocks.clear();
        ignored.clear();
        seenAtPause = null;
        recording = true;
    }

    public synchronized void stopRecording() {
        recording = false;
    }

    /** The calls made from now until startArgumentRecording are not reported. */
    public synchronized void stopArgumentRecording() {
        seenAtPause = Collections.newSetFromMap(new IdentityHashMap<>());
        seenAtPause.addAll(invocations());
    }

    public synchronized void startArgumentRecording() {
        if (seenAtPause != null) {
            for (Invocation invocation : invocations()) {
                if (!seenAtPause.contains(invocation)) {
                    ignored.add(invocation);
                }
            }
            seenAtPause = null;
        }
    }

    /** What was called on the recorded mocks so far. */
    public synchronized MockMethodInvocations getMockMethodInvocations() {
        final Map<Object, List<Invocation>> calls = new LinkedHashMap<>();
        for (Object mock : mocks) {
            final MockingDetails details = Mockito.mockingDetails(mock);
            if (details.isMock()) {
                calls.put(mock, details.getInvocations().stream()
                        .filter(invocation -> !ignored.contains(invocation))
                        .collect(Collectors.toList()));
            }
        }
        return new RecordedInvocations(calls);
    }

    /** Adds a mock (or a statically mocked class) to the recording, if recording is on (MockitoProxy). */
    public synchronized void add(final Object mock) {
        if (recording && mocks.stream().noneMatch(known -> known == mock)) {
            mocks.add(mock);
        }
    }

    private List<Invocation> invocations() {
        final List<Invocation> result = new ArrayList<>();
        for (Object mock : mocks) {
            final MockingDetails details = Mockito.mockingDetails(mock);
            if (details.isMock()) {
                result.addAll(details.getInvocations());
            }
        }
        return result;
    }

    private static final class RecordedInvocations implements MockMethodInvocations {
        private final Map<Object, List<Invocation>> calls;

        private RecordedInvocations(final Map<Object, List<Invocation>> calls) {
            this.calls = calls;
        }

        @Override
        public Set<Object> getMockedObjects() {
            return new LinkedHashSet<>(calls.keySet());
        }

        @Override
        public Map<Method, Long> getStubbedMethodCountsFor(final Object mock) {
            return calls.getOrDefault(mock, Collections.emptyList()).stream()
                    .collect(Collectors.groupingBy(Invocation::getMethod, LinkedHashMap::new, Collectors.counting()));
        }

        @Override
        public List<List<Object>> getObservedArgumentsForMockedMethod(final Object mock, final Method method,
                final boolean onlyUnstubbedInvocations) {
            return calls.getOrDefault(mock, Collections.emptyList()).stream()
                    .filter(invocation -> invocation.getMethod().equals(method))
                    .filter(invocation -> !onlyUnstubbedInvocations || invocation.stubInfo() == null)
                    .map(invocation -> Arrays.asList(invocation.getRawArguments()))
                    .collect(Collectors.toList());
        }
    }
}
