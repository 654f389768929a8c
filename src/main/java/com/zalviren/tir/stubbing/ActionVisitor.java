/*
 * Visitor over the five stub action kinds; each visit returns a U.
 */
package com.zalviren.tir.stubbing;

public interface ActionVisitor<T, U> {
	U visit(CallRealMethodAction<T> method);

	U visit(DoNothingAction<T> method);

	U visit(ReturnValueAction<T> method);

	U visit(ThrowAction<T> method);

	U visit(KeyHolderAction<T> keyHolder);
}
