package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.List;

public abstract class AbstractMatcher implements Matcher {
  /**
   * The steps this matcher wraps; these are what argument-based ordering compares.
   */
  public abstract List<Step> getArguments();

  public abstract <U> U accept(MatcherVisitor<U> visitor);

  /** @return The type of the value that this should match. */
  public abstract TypeTerm getType();
}
