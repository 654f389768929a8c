package com.zalviren.cover.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code where the named static-analysis warnings are expected and accepted. */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {
  /** The names of the suppressed warnings. */
  String[] values() default {};
}
