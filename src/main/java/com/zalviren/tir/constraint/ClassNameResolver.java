package com.zalviren.tir.constraint;

import com.zalviren.analysis.CodeInformation;
import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Attempts to resolve a class name to a Class instance, if possible.
 */
public interface ClassNameResolver extends Function<String, Stream<Class<?>>> {
  /**
   * Simple resolver that attempts to lookup a class with the given name in the given class loader.
   *
   * @param classLoader the ClassLoader used for the lookup.
   * @return the resolver.
   */
  static ClassNameResolver forLoader(ClassLoader classLoader) {
    // Uses false so the class is not initialized, meaning no static initializers run. Linkage
    // errors give an empty stream instead of propagating.
    return className ->
        AbsorbLinkageErrors
            .run(
                () -> Stream.of(
                    Class.forName(className, false, classLoader)),
                Stream.empty());
  }

  /**
   * Constructs a resolver that uses the code information for class name lookups.
   *
   * @param codeInformation the code information to use for lookups.
   * @param classLoader the class loader to use for actual lookups.
   * @return the resolver.
   */
  static ClassNameResolver forRelatedLookup(
      CodeInformation codeInformation, ClassLoader classLoader) {
    // Can yield several classes, one for each related name that loads. Names that fail to load are
    // dropped without error.
    return name ->
        codeInformation
            .findRelatedClassNames(name, TypeVariableLookup.lookup(name))
            .stream()
            .flatMap(foundClass ->
                AbsorbLinkageErrors
                    .run(
                        () -> Stream.of(
                            Class.forName(foundClass, false, classLoader)),
                        Stream.empty()));
  }

  /**
   * Gives a function that always fails to resolve the given class.
   *
   * @return the resolver.
   */
  static ClassNameResolver empty() {
    return name -> Stream.empty();
  }
}
