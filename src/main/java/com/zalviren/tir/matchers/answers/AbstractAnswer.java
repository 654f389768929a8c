package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;

import java.util.List;

/**
 * An answer of a stubbed method call.
 */
public abstract class AbstractAnswer implements Matcher {
  /**
   * Gets the step arguments of this answer
   *
   * @return List of steps
   */
  public abstract List<Step> getArguments();

  /**
   * Dispatches to the visitor method for the concrete answer kind.
   */
  public abstract <U> U accept(AnswerVisitor<U> visitor);
}
