package com.zalviren.tir.matchers.answers;

/** Visitor with a <code>visit</code> method for every concrete subclass of AbstractAnswer */
public interface AnswerVisitor<U> {
  /**
   * One method for each concrete answer class; a new answer kind needs a method here.
   */
  U visitCallRealMethod(CallRealMethodAnswer answer);

  U visitDoNothing(DoNothingAnswer answer);

  U visitReturn(ReturnAnswer answer);

  U visitThenAnswer(ThenAnswer answer);

  U visitThrow(ThrowAnswer answer);
}
