package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassDescriptor;
import com.zalviren.tir.execute.StepListener;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public interface AttributeResolver {

  /**
   * expectedType may be null.
   */
  StepListener resolve(AttributeValue attribute, String parameterName, @Nullable ClassDescriptor expectedType);

  boolean isResolvable(AttributeValue attribute);

  AttributeValue narrow(ClassTypeTerm classTypeTerm, AttributeValue guessValue, Predicate<TypeTerm> matcher);
}
