/*
 * Stub behaviour node; accept dispatches to the matching ActionVisitor overload.
 */
package com.zalviren.tir.stubbing;

public interface StubAction<T> {
	<U> U accept(ActionVisitor<T, U> mockVisitorResults);
}
