/*
 * Applies stub actions to a non-void Mockito stubbing. applyStubActions gives each action a new
 * visitor holding the stubbing returned by the previous step, so actions chain in list order as
 * consecutive then calls. Return, throw, do-nothing and key-holder actions map onto thenReturn,
 * thenThrow, a null answer and a custom answer; calling the real method is rejected with
 * UnsupportedOperationException.
 */
package com.zalviren.tir.stubbing;

import com.zalviren.fuzztest.shared.proxy.mockito.IAnswer;
import com.zalviren.fuzztest.shared.proxy.mockito.IInvocationOnMock;
import com.zalviren.fuzztest.shared.proxy.mockito.IOngoingStubbing;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

public final class StubbingVisitor implements ActionVisitor<Object, Object> {
	private final IOngoingStubbing stubbing;

	private StubbingVisitor(final IOngoingStubbing stubbing) {
		this.stubbing = stubbing;
	}

	public static void applyStubActions(
			final IOngoingStubbing<?> stubbing,
			final List<StubAction<Object>> actions) {
		IOngoingStubbing ongoingStubbing = stubbing;
		// Stays true if the list is empty or the first action throws; the finally block then stubs
		// a throw of AssertionError, so the stubbed call throws instead of returning Mockito's
		// default.
		boolean noActionApplied = true;
		try {
			for (StubAction<Object> action : actions) {
				ongoingStubbing = (IOngoingStubbing) action.accept(new StubbingVisitor(ongoingStubbing));
				noActionApplied = false;
			}
		} finally {
			if (noActionApplied) {
				ongoingStubbing.thenThrow(AssertionError.class);
			}
		}
	}

	/**
	 * getKeyList is looked up once, here, so a class without it fails at stubbing time with
	 * IllegalStateException rather than when the stub is later called.
	 */
	private IOngoingStubbing answerWithKeyList(final KeyHolderAction<Object> keyHolder) {
		try {
			final Class<?> keyHolderClass = keyHolder.getKeyHolderClass();
			if (keyHolderClass == null) {
				throw new IllegalStateException("No key holder class");
			}
			final Method method = keyHolderClass.getMethod("getKeyList");
			return stubbing.thenAnswer(
					new IAnswer() {
						@Override
						@SneakyThrows
						public Object answer(final IInvocationOnMock mock) {
							// The key holder is the second argument of the stubbed call
							final Object target = mock.getArguments()[1];
							// Runs on every matching call, so two calls leave two id maps in the
							// same list.
							final List keys = (List) method.invoke(target);
							keys.add(Collections.singletonMap("id", keyHolder.value));
							return 1;
                        }
                    }
                );
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Unable to create Answer object.", e);
        }
    }

    @Override
    public Object visit(final KeyHolderAction<Object> keyHolder) {
        return answerWithKeyList(keyHolder);
    }

    @Override
    public Object visit(final ThrowAction<Object> throwAction) {
        return stubbing.thenThrow((Throwable) throwAction.throwable);
    }

    @Override
    public Object visit(final ReturnValueAction<Object> returnAction) {
        return stubbing.thenReturn(returnAction.value);
    }

	@Override
	public Object visit(final DoNothingAction<Object> returnAction) {
		// Answer that returns null for every call.
		return stubbing.thenAnswer(mock -> null);
	}

	@Override
	public Object visit(final CallRealMethodAction<Object> stubAction) {
		throw new UnsupportedOperationException(
				"Reflective visitor: mocking a method to call the real method "
						+ "is not supported yet");
	}
}
