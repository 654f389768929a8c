/*
 * Recognizes a step that calls close() on a Closeable. The step must be an instance-method call
 * whose target type is assignable to Closeable and whose executable is close with descriptor ()V;
 * any other step gives an empty result.
 */
package com.zalviren.tir.utils;

import com.zalviren.cover.commons.reflect.MemberReference;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;

import java.util.Optional;

public final class CloseCalls {
  private static final MemberReference closeMethod = MemberReference.of("close", "()V");

  public static Optional<Invocation> findClose(Step step) {
    if (step instanceof InstanceMethodExpr) {
      Invocation call = (InstanceMethodExpr)step;

      if (JavaType.CLOSEABLE.isAssignableFrom(call.getTarget().getType().toSpec())
          && closeMethod.equals(call.getExecutable().getExecutableInfo())) {
        return Optional.of(call);
      }
    }

    return Optional.empty();
  }
}
