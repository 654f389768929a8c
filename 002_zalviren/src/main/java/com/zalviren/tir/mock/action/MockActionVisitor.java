/*
 * Double-dispatch target covering each of the four concrete mock actions; the caller chooses U.
 */
package com.zalviren.tir.mock.action;

public interface MockActionVisitor<U> {
  U visitCallRealMethod(CallRealMethodAction action);

  U visitDoNothing(DoNothingAction action);

  U visitReturn(ReturnAction action);

  U visitThrow(ThrowAction action);
}
