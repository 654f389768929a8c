package com.zalviren.methodutil;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ParameterBuilder {
  public static List<AbstractMatcher> createParameters(ResolvedExecutable m) {
    // Every parameter gets an any-instance matcher, keeping the varargs flag so a trailing array
    // parameter still matches spread arguments.
    List<AbstractMatcher> parameters = new ArrayList<>();
    Parameter[] methodParams = m.getExecutable().getParameters();
    TypeTerm[] methodParametersTypes = m.getParameterTypes();
    assert methodParams.length == methodParametersTypes.length : "parameter and parameterType lengths differ";

    for (int i = 0, vi = methodParametersTypes.length; i < vi; ++i) {
      parameters.add(
          new AnyInstanceMatcher(
              methodParametersTypes[i],
              methodParams[i].isVarArgs()));
    }
    return parameters;
  }


  /**
   * Create new parameters for `ResolvedExecutable m`.
   * <br/>
   * If `mocks` is specified, ie not {@code null}, and exactly one distinct value was observed
   * for a parameter, then that parameter gets a matcher created from that value: an
   * {@link ImmediateMatcher} wrapping an {@link ImmediateExpr} for simple types, otherwise an
   * {@link IsAMatcher}. All other parameters get an {@link AnyInstanceMatcher}.
   *
   *
   * @param m The resolve executable that we repackage the parameters for.
   * @param mocks The recorded invocations of mocked methods.
   * @param objectToBeMocked The object that we are attempting to mock.
   * @return The parameters again but now wrapped into the AbstractMatcher
   */
  public static List<AbstractMatcher> createParametersFromMocks(
      ResolvedExecutable m,
      @Nullable MockMethodInvocations mocks,
      @Nullable Object objectToBeMocked) {
    List<AbstractMatcher> parameters = new ArrayList<>();
    Parameter[] methodParams = m.getExecutable().getParameters();
    TypeTerm[] methodParametersTypes = m.getParameterTypes();
    assert methodParams.length == methodParametersTypes.length : "parameter and parameterType lengths differ";

    final List<List<Object>> observedArguments;
    if (mocks != null && m.getExecutable() instanceof Method) {
      final Method toMock = (Method) m.getExecutable();
      // Only mocks equal to objectToBeMocked that recorded at least one call to this method count;
      // none or several such mocks give no observed values, and every parameter falls back to
      // any-instance.
      final List<Object> targets = mocks
          .getMockedObjects()
          .stream()
          .filter(mock -> mock.equals(objectToBeMocked))
          .filter(
              mock ->
                  !mocks
                      .getObservedArgumentsForMockedMethod(mock, toMock, true)
                      .isEmpty()
          )
          .collect(Collectors.toList());
      if (targets.size() != 1) {
        observedArguments = Collections.emptyList();
      } else {
        observedArguments = mocks.getObservedArgumentsForMockedMethod(targets.get(0), (Method) m.getExecutable(), true);
      }
    } else {
      observedArguments = Collections.emptyList();
    }

    for (int i = 0, vi = methodParametersTypes.length; i < vi; ++i) {
      List<Object> possibleMockParametersAtI = new LinkedList<>();

      for (List<Object> mockParameters : observedArguments) {
        // Recorded calls whose argument count differs from the parameter count are skipped, so
        // get(i) stays in range.
        if (mockParameters.size() == methodParametersTypes.length) {
          Object mockParameter = mockParameters.get(i);
          possibleMockParametersAtI.add(mockParameter);
        }
      }

      // distinct uses equals, so calls passing equal values count as one value.
      possibleMockParametersAtI = possibleMockParametersAtI
          .stream()
          .distinct()
          .collect(Collectors.toList());

      // A fixed matcher is only built when every kept call passed the same value at this position;
      // e.g. calls with (1,"a") and (1,"b") fix the first parameter to 1 and leave the second as
      // any-instance.
      if (possibleMockParametersAtI.size() == 1) {
        Object mockParameter = possibleMockParametersAtI.get(0);
        if (TypeUtils2.isSimpleType(methodParametersTypes[i])) {
          ImmediateExpr constant = new ImmediateExpr(methodParametersTypes[i], mockParameter);
          // Validation runs before the matcher is added, so a value that doesn't fit the parameter
          // type fails here.
          constant.validate();
          parameters.add(new ImmediateMatcher(constant));
        } else {
          // For non-simple types the value itself is not embedded; only the type, varargs flag and
          // whether the seen value was null are kept.
          parameters.add(new IsAMatcher(methodParametersTypes[i], methodParams[i].isVarArgs(), mockParameter == null));
        }
      } else {
        parameters.add(
            new AnyInstanceMatcher(
                methodParametersTypes[i],
                methodParams[i].isVarArgs()));
      }
    }
    return parameters;
  }


  @Deprecated
  public static List<AbstractMatcher> createParameters(com.zalviren.tir.types.ResolvedExecutable r) {
    return createParameters(ResolvedExecutable.fromInvocation(r));
  }
}
