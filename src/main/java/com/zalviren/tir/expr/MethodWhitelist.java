/*
 * Holds a fixed set of method names and answers whether a MethodSignature belongs to it by joining
 * its class name and method name with a dot and looking that string up. The set is built once when
 * the class loads and cannot change afterwards. It covers date, collection, stream, exception,
 * system property, path, URI and file object methods, plus Hamcrest and Spring MockMvc test
 * matchers.
 */
package com.zalviren.tir.expr;

import com.zalviren.util.MethodSignature;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Fully qualified names of whitelisted methods. */
public final class MethodWhitelist {

  /**
   * The unmodifiable wrapper makes any add or remove throw UnsupportedOperationException.
   * LinkedHashSet keeps the listed order, though lookup needs only membership. Each entry is a
   * class name, a dot and a method name with no parameter types, so all overloads of a name share
   * one entry.
   */
  private static final Set<String> WHITELIST =
      Collections.unmodifiableSet(
          new LinkedHashSet<>(
              Arrays.asList(
                  "java.time.LocalDate.ofEpochDay",
                  "java.util.List.size",
                  "java.util.Set.size",
                  "java.util.stream.Collectors.toList",
                  "org.hamcrest.Matchers.containsString",
                  "org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post",
                  "org.springframework.test.web.servlet.result.ContentResultMatchers.contentType",
                  "org.springframework.test.web.servlet.result.ContentResultMatchers.string",
                  "org.springframework.test.web.servlet.result.MockMvcResultMatchers.content",
                  "org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl",
                  "org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl",
                  "org.springframework.test.web.servlet.result.MockMvcResultMatchers.model",
                  "org.springframework.test.web.servlet.result.MockMvcResultMatchers.status",
                  "org.springframework.test.web.servlet.result.MockMvcResultMatchers.view",
                  "org.springframework.test.web.servlet.result.ModelResultMatchers.attributeExists",
                  "org.springframework.test.web.servlet.result.ModelResultMatchers.size",
                  "org.springframework.test.web.servlet.result.StatusResultMatchers.isOk",
                  "org.springframework.test.web.servlet.result.StatusResultMatchers.isFound",
                  "org.springframework.test.web.servlet.result.ViewResultMatchers.name",
                  "java.lang.Throwable.getCause",
                  "java.lang.Throwable.getLocalizedMessage",
                  "java.lang.Throwable.getMessage",
                  "java.lang.Throwable.toString",
                  "java.util.List.get",
                  "java.lang.System.getProperty",
                  "java.net.URI.toURL",
                  "java.nio.file.Path.toUri",
                  "java.nio.file.Paths.get",
                  "javax.tools.SimpleJavaFileObject.getAccessLevel",
                  "javax.tools.SimpleJavaFileObject.getLastModified",
                  "javax.tools.SimpleJavaFileObject.getName",
                  "javax.tools.SimpleJavaFileObject.getNestingKind",
                  "javax.tools.SimpleJavaFileObject.toString")));

  /**
   * Tells whether {@code method} is a whitelisted method or not.
   *
   * @param method the method to check for whitelisting
   * @return true if whitelisted. False otherwise.
   */
  public static boolean isWhitelisted(MethodSignature method) {
    // Matching is exact and case-sensitive on the joined string. For example, className
    // "java.util.List" with methodName "size" gives "java.util.List.size", which is present, while
    // "java.util.ArrayList.size" is not found.
    return WHITELIST.contains(method.className + "." + method.methodName);
  }
}
