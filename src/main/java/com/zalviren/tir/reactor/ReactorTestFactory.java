/*
 * Builds resolved executables for Reactor step-verification calls. The constructor loads four
 * classes once through a TypeResolver2; each factory method then finds a public method on one of
 * them by name and parameter types and pairs it with a ClassTypeTerm for that class and an array
 * of argument type terms. A missing method surfaces as an IllegalStateException, since the checked
 * NoSuchMethodException is caught.
 */
package com.zalviren.tir.reactor;

import com.zalviren.cover.commons.reactor.ReactorClasses;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.function.Consumer;

/**
 * Factory class to create the reactor test AST nodes.
 */
public final class ReactorTestFactory {
  /**
   * Each field holds the class loaded for a ReactorClasses constant: verifierClass for
   * STEP_VERIFIER, assertionClass for STEP, stepClass for LAST_STEP and creatorClass for
   * PUBLISHER.
   */
  private final Class<?> verifierClass;
  private final Class<?> assertionClass;
  private final Class<?> stepClass;
  private final Class<?> creatorClass;

  public ReactorTestFactory(TypeResolver2 resolver2) {
    this.verifierClass = resolver2.loadClass(ReactorClasses.STEP_VERIFIER);
    this.assertionClass = resolver2.loadClass(ReactorClasses.STEP);
    this.stepClass = resolver2.loadClass(ReactorClasses.LAST_STEP);
    this.creatorClass = resolver2.loadClass(ReactorClasses.PUBLISHER);
  }

  /**
   * Resolves the verifier's {@code create} method for the given publisher type.
   * @param publisher the type of the publisher to be verified
   */
  public final ResolvedExecutable create(TypeTerm publisher) {
    try {
      // Finds create with a single parameter of the PUBLISHER class; the given publisher term
      // becomes the sole argument type.
      return ResolvedExecutable.ofArray(verifierClass.getMethod("create", creatorClass),
        new ClassTypeTerm(verifierClass), new TypeTerm[]{publisher});
    } catch (NoSuchMethodException e) {
      // getMethod's checked exception is turned into an unchecked one so callers need no throws
      // clause.
      throw new IllegalStateException("Environment checks should ensure reactor test can be "
                                      + "loaded from this scenario");
    }
  }

  /**
   * Performs assertions on the incoming elements.
   * @param consumer asserts on the consumed object
   */
  public final ResolvedExecutable assertNext(TypeTerm consumer) {
    try {
      // The consumer term goes into the receiver's ClassTypeTerm together with the STEP class, and
      // the argument type array stays empty.
      return ResolvedExecutable.ofArray(assertionClass.getMethod("assertNext", Consumer.class),
        new ClassTypeTerm(assertionClass, consumer), new TypeTerm[0]);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Environment checks should ensure reactor test can be "
                                      + "loaded from this scenario");
    }
  }

  public final ResolvedExecutable thenCancel() {
    try {
      // thenCancel, expectComplete and expectError all take no parameters and are looked up on the
      // LAST_STEP class.
      return ResolvedExecutable.ofArray(stepClass.getMethod("thenCancel"), new ClassTypeTerm(stepClass),
        new TypeTerm[0]);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Environment checks should ensure reactor test can be "
                                      + "loaded from this scenario");
    }
  }

  public final ResolvedExecutable expectComplete() {
    try {
      return ResolvedExecutable.ofArray(stepClass.getMethod("expectComplete"), new ClassTypeTerm(stepClass),
        new TypeTerm[0]);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Environment checks should ensure reactor test can be "
                                      + "loaded from this scenario");
    }
  }

  public final ResolvedExecutable expectError() {
    try {
      return ResolvedExecutable.ofArray(stepClass.getMethod("expectError"), new ClassTypeTerm(stepClass),
        new TypeTerm[0]);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Environment checks should ensure reactor test can be "
                                      + "loaded from this scenario");
    }
  }

  public final ResolvedExecutable verify() {
    try {
      // verify is looked up on the verifier class, the same one create uses.
      return ResolvedExecutable.ofArray(verifierClass.getMethod("verify"), new ClassTypeTerm(verifierClass),
        new TypeTerm[0]);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Environment checks should ensure reactor test can be "
                                      + "loaded from this scenario");
    }
  }
}
