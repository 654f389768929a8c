/*
 * Declares how an AttributeValue is turned into a StepListener for a named parameter, checked for
 * resolvability, or narrowed against a class type term using a type predicate.
 */
package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.execute.StepListener;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public interface AttributeResolver {

  StepListener resolve(AttributeValue attribute, String parameterName, @Nullable ClassName expectedType);

  boolean isResolvable(AttributeValue attribute);

  AttributeValue narrow(ClassTypeTerm classTypeTerm, AttributeValue guessValue, Predicate<TypeTerm> matcher);
}
