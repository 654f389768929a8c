package com.zalviren.tir.stubbing;

import javax.annotation.Nullable;

/**
 * Answers by adding the value as an "id" key to the key list of a key holder.
 */
public final class KeyHolderAction<T> implements StubAction<T> {
	@Nullable
	private Class<?> keyHolderClass;
	public final T value;

	public KeyHolderAction(@Nullable final Class<?> keyHolderClass, final T value) {
		this.keyHolderClass = keyHolderClass;
		this.value = value;
	}

	@Override
	public <U> U accept(final ActionVisitor<T, U> visitor) {
		return visitor.visit(this);
	}

	@Nullable
	public Class<?> getKeyHolderClass() {
		return keyHolderClass;
	}
}
