/*
 * Runs a tree of test-program steps as a visitor, turning each step into calls on state.backend
 * and storing every produced value in state.values under that step, so later steps find their
 * operands there. Steps must therefore be visited in dependency order, because each one reads the
 * values of the steps it refers to. The shared ExecutionContext2 also carries the outcome: the
 * success flag, the throwable and return value of steps listed in stepsSet, the throwable of any
 * other failed call, failed assertions, and the mock handles created on the way. Throwables from
 * steps in stepsSet are kept in state.thrown for the throw assertions, while failures anywhere
 * else mark the run unsuccessful. Lambda steps become dynamic proxies that replay their child
 * steps on the same state each time they are called.
 */
package com.zalviren.tir.execute;

import com.zalviren.cover.commons.types.known.KnownClasses;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.sandbox.control.SandboxControl;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.mocking.Mocker;
import com.zalviren.tir.stubbing.ArgumentMatcher;
import com.zalviren.tir.stubbing.CallRealMethodAction;
import com.zalviren.tir.stubbing.DoNothingAction;
import com.zalviren.tir.stubbing.EqMatcher;
import com.zalviren.tir.stubbing.KeyHolderAction;
import com.zalviren.tir.stubbing.MockedConstructionHandle;
import com.zalviren.tir.stubbing.ReturnValueAction;
import com.zalviren.tir.stubbing.StubAction;
import com.zalviren.tir.stubbing.ThrowAction;
import com.zalviren.tir.stubbing.TypedArgumentMatcher;
import com.zalviren.tir.stubbing.TypedMatcher;
import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.CastExpr;
import com.zalviren.tir.expr.ConstructorExpr;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.expr.InjectDependencyExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.expr.MethodReference;
import com.zalviren.tir.expr.StaticMethodExpr;
import com.zalviren.tir.expr.ThisExpr;
import com.zalviren.tir.expr.array.ArrayConstructor;
import com.zalviren.tir.expr.array.ArrayLength;
import com.zalviren.tir.expr.array.ArrayLiteral;
import com.zalviren.tir.expr.array.ArrayLoad;
import com.zalviren.tir.expr.array.ArrayStore;
import com.zalviren.tir.assertion.AssertArrayEquals;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.assertion.AssertInstanceOf;
import com.zalviren.tir.assertion.AssertInvoke;
import com.zalviren.tir.assertion.AssertSame;
import com.zalviren.tir.assertion.AssertThrows;
import com.zalviren.tir.field.FieldGet;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThenAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.MockStaticMethodStatement;
import com.zalviren.tir.mock.MockStaticStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mock.VerifyMockStatement;
import com.zalviren.tir.f.reflect.ReflectiveConstructorTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm;
import com.zalviren.tir.f.reflect.ReflectiveMockTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * Visitor that executes {@link Step}s, recording the values they produce and the outcome of the
 * execution in the shared execution state.
 */
class StepExecutor implements TirVisitor {
  /**
   * Failures in this visitor are logged at warn level through the logger obtained for Executor.
   */
  private static final Logger LOG = Loggers.getLogger(Executor.class);

  /**
   * Shared with the creator and with the child executors that lambda proxies build, so values,
   * flags and registered mocks written here are seen by all of them.
   */
  private ExecutionContext2 state;

  StepExecutor(ExecutionContext2 state) {
    this.state = state;
  }

  /**
   * Looks up the value of each step in order and returns them in a new list, one entry per step,
   * for use as call arguments. For example, steps [a, b] with values {a=1, b="x"} give [1, "x"].
   */
  private static <T> List<T> collectValues(List<Step> steps, Map<Step, T> valueMap) {
    ArrayList<T> values = new ArrayList<>();
    for (Step argument : steps) {
      values.add(valueMap.get(argument));
    }
    return values;
  }

  /**
   * Array sizes and indexes come back from the value map as Objects, so they must be boxed
   * numbers; intValue narrows them, so a Long 7 gives 7 and a Double 2.9 gives 2.
   */
  private static int toInt(Object value) {
    assert value instanceof Number : "Can't cast to Number";
    return ((Number) value).intValue();
  }

  /**
   * Creates an array whose size is the value of the dimension step and whose component type is the
   * first type argument of the step's type. A failure inside the backend marks the run
   * unsuccessful, and no value is stored for the step.
   */
  private Void visitArrayConstructor(ArrayConstructor star) {
    try {
      state.values.put(
          star,
          state.backend.newMultiArray(
              toInt(state.values.get(star.getDimension())),
              star.getType().arguments()[0]));

    } catch (InvocationTargetException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", star.describe(), star.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Writes the value step's value into the array at the index step's value; a failure inside the
   * backend only clears the success flag.
   */
  private Void visitArrayStore(ArrayStore store) {
    try {
      state.backend.setArrayElement(
          state.values.get(store.getArray()),
          toInt(state.values.get(store.getIndex())),
          state.values.get(store.getValue()));
    } catch (InvocationTargetException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", store.describe(), store.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Assertion failures follow one rule, shared by the equality, instance-of and identity checks:
   * the run is marked unsuccessful only when state has no failedAssertionSet, otherwise the
   * assertion is collected there and execution goes on.
   */
  private Void visitAssertArrayEquals(AssertArrayEquals assertArrayEquals) {
    try {
      assertArrayEquals.getMessage();
      state.backend.assertArraysEqual(
          state.values.get(assertArrayEquals.getLeft()),
          state.values.get(assertArrayEquals.getRight()),
          assertArrayEquals.isNegated());
    } catch (Mocker.ArrayMismatchException e) {
      LOG.warn(
          "Execution failure at '{}' in '{}': '{}'",
          assertArrayEquals.describe(),
          assertArrayEquals.toString(),
          e);
      // Without a collecting set the first failed assertion fails the whole run; with one, every
      // failing assertion can be gathered in a single pass.
      if (state.failedAssertionSet == null) {
        state.success = false;
      } else {
        state.failedAssertionSet.add(assertArrayEquals);
      }
    }
    return null;
  }

  /**
   * The backend compares the left and right values, with the isNegated flag turning the check into
   * an inequality check; only its EqualityException counts as an assertion failure.
   */
  private Void visitAssertEquals(AssertEquals assertEquals) {
    try {
      assertEquals.getMessage();
      state.backend.checkEquality(
          state.values.get(assertEquals.getLeft()),
          state.values.get(assertEquals.getRight()),
          assertEquals.isNegated());
    } catch (Mocker.EqualityException e) {
      // Both operand values are logged as well, so a mismatch can be read from the log without
      // rerunning the steps.
      LOG.warn(
          "Execution failure at '{}' in '{}' (left:'{}', right:'{}'): '{}'",
          assertEquals.describe(),
          assertEquals.toString(),
          state.values.get(assertEquals.getLeft()),
          state.values.get(assertEquals.getRight()),
          e);
      if (state.failedAssertionSet == null) {
        state.success = false;
      } else {
        state.failedAssertionSet.add(assertEquals);
      }
    }
    return null;
  }

  /**
   * The backend checks the instance value against the type term, inverted when the assertion is
   * negated; only InstanceException is treated as a failed assertion.
   */
  private Void visitAssertInstanceOf(AssertInstanceOf assertInstanceOf) {
    try {
      Object instance = state.values.get(assertInstanceOf.getInstance());
      TypeTerm type = assertInstanceOf.getType();
      assertInstanceOf.getMessage();
      state.backend.checkInstanceOf(
          instance,
          type,
          assertInstanceOf.isNegated());
    } catch (Mocker.InstanceException e) {
      LOG.warn(
          "Execution failure at '{}' in '{}': '{}'",
          assertInstanceOf.describe(),
          assertInstanceOf.toString(),
          e);
      if (state.failedAssertionSet == null) {
        state.success = false;
      } else {
        state.failedAssertionSet.add(assertInstanceOf);
      }
    }
    return null;
  }

  /**
   * Unlike the value assertions, a failed invocation here always clears the success flag and is
   * never collected into failedAssertionSet. On success the method's result becomes this step's
   * value.
   */
  private Void visitAssertInvoke(AssertInvoke assertInvoke) {
    try {
      state.values.put(
          assertInvoke,
          state.backend.invokeMethod(
              assertInvoke.getExecutable(),
              state.values.get(assertInvoke.getTarget()),
              collectValues(assertInvoke.getArguments(), state.values),
              false));
    } catch (InvocationTargetException e) {
      // The cause is logged rather than the wrapper, so the log shows what the invoked method
      // itself threw.
      LOG.warn(
          "Execution failure at '{}' in '{}': '{}'",
          assertInvoke.describe(),
          assertInvoke.toString(),
          e.getCause());
      state.success = false;
    } catch (ForbiddenByPolicyException e) {
      // The success flag is cleared before the policy exception is rethrown, so the caller sees a
      // failed run even though this method exits abruptly.
      state.success = false;
      throw e;
    } catch (Exception e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'",
          assertInvoke.describe(),
          assertInvoke.toString(),
          e);
      state.success = false;
    }
    return null;
  }

  /**
   * Checks reference identity of the two values, inverted when negated; only IdentityException
   * counts as an assertion failure.
   */
  private Void visitAssertSame(AssertSame assertSame) {
    try {
      assertSame.getMessage();
      state.backend.checkSame(
          state.values.get(assertSame.getLeft()),
          state.values.get(assertSame.getRight()),
          assertSame.isNegated());
    } catch (Mocker.IdentityException e) {
      LOG.warn(
          "Execution failure at '{}' in '{}': '{}'",
          assertSame.describe(),
          assertSame.toString(),
          e);
      if (state.failedAssertionSet == null) {
        state.success = false;
      } else {
        state.failedAssertionSet.add(assertSame);
      }
    }

    return null;
  }

  /**
   * Passes only when state.thrown is still null, that is, no step in stepsSet has recorded a
   * throwable; in that case the method returns early.
   */
  private Void visitAssertDoesNotThrow(AssertDoesNotThrow assertDoesNotThrow) {
    if (state.thrown == null) {
      try {
        state.values.get(assertDoesNotThrow.getOperand());
        return null;
      } catch (Exception e) {
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            assertDoesNotThrow.describe(),
            assertDoesNotThrow.toString(),
            e);
      }
    }
    // Reached when a throwable was recorded or the lookup above threw; either way the assertion
    // fails under the usual rule.
    if (state.failedAssertionSet == null) {
      state.success = false;
    } else {
      state.failedAssertionSet.add(assertDoesNotThrow);
    }
    return null;
  }

  /**
   * Reads the named field, declared on the owner type, from the target value and stores it as this
   * step's value.
   */
  private Void visitFieldGet(FieldGet fieldGet) {
    try {
      Object instance = state.values.get(fieldGet.getTarget());
      Object value = state.backend.readField(instance, fieldGet.getOwner(), fieldGet.getFieldName());
      state.values.put(fieldGet, value);
    } catch (NullPointerException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", fieldGet.describe(), fieldGet.toString(), e);
      recordFailure(e);
    } catch (Exception e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", fieldGet.describe(), fieldGet.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Records a failure outside the steps under test: the throwable is kept in arrangeThrowable and
   * the run is marked unsuccessful.
   */
  private void recordFailure(Throwable thrown) {
    state.arrangeThrowable = thrown;
    state.success = false;
  }

  /**
   * getDeclaredField finds only fields declared directly on the owner's raw class, so an inherited
   * field ends in NoSuchFieldException and an unsuccessful run.
   */
  private Void visitFieldPut(FieldPut fieldPut) {
    try {
      state.backend.writeField(
          state.values.get(fieldPut.getTarget()),
          fieldPut.getOwner().getRawClass().getDeclaredField(fieldPut.getFieldName()),
          state.values.get(fieldPut.getValue()));
    } catch (NullPointerException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", fieldPut.describe(), fieldPut.toString(), e);
      recordFailure(e);
    } catch (NoSuchFieldException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", fieldPut.describe(), fieldPut.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Constructors in stepsSet go through invokeMethod with the flag set to true and keep their
   * outcome in returnValue or thrown. Other constructors go through backend.invoke, and their
   * failures count as failed setup.
   */
  private Void visitCall(ConstructorExpr constructor) {
    // For steps under test a thrown exception is an expected outcome, not a failure, so success
    // stays untouched and the throwable is stored for later assertions.
    if (state.stepsSet.contains(constructor)) {
      try {
        Object returnedValue = state.backend.invokeMethod(
            constructor.getExecutable(),
            null,
            collectValues(constructor.getArguments(), state.values),
            true
        );
        state.values.put(constructor, returnedValue);
        state.returnValue = returnedValue;
      } catch (InvocationTargetException e) {
        // The reflective wrapper is removed so that thrown holds exactly what the constructor
        // threw.
        state.thrown = e.getCause();
      } catch (ForbiddenByPolicyException e) {
        // Policy violations are passed on to the caller instead of being stored as the
        // constructor's outcome.
        throw e;
      } catch (Exception e) {
        state.thrown = e;
      }
    } else {
      // Only InvocationTargetException is caught here, so other exceptions from backend.invoke
      // propagate to the caller.
      try {
        state.values.put(constructor, state.backend.invoke(
            constructor.getExecutable(),
            collectValues(constructor.getArguments(), state.values)));
      } catch (InvocationTargetException e) {
        recordFailure(e.getCause());
      }
    }

    return null;
  }

  /**
   * Instance calls in stepsSet keep their result in returnValue and their throwable in thrown.
   * Other instance calls are dispatched by shape (collection adds, map puts, void methods,
   * value-returning methods), and any failure among them is recorded as failed setup.
   */
  private Void visitInstanceMethod(InstanceMethodExpr instanceMethod) {
    if (state.stepsSet.contains(instanceMethod)) {
      try {
        Object returnedValue = state.backend.invokeMethod(
            instanceMethod.getExecutable(),
            state.values.get(instanceMethod.getTarget()),
            collectValues(instanceMethod.getArguments(), state.values),
            true
        );
        state.values.put(instanceMethod, returnedValue);
        state.returnValue = returnedValue;
      } catch (InvocationTargetException e) {
        state.thrown = e.getCause();
        // When the thrown object is the known wrapper exception, its cause is kept instead. The
        // match is by fully qualified class name, so it holds for a class of that name from any
        // class loader.
        if (state.thrown.getClass().getName()
            .equals(KnownClasses.wrapperException().getQualifiedClassName())) {
          state.thrown = state.thrown.getCause();
        }
        try {
          LOG.warn(
              "Execution failure at '{}' in '{}': '{}'",
              instanceMethod.describe(),
              instanceMethod.toString(),
              state.thrown);
        } catch (Exception ex) {
          // Fall back to the message if the thrown object cannot be logged
          LOG.warn(
              "Execution failure at '{}' in '{}': '{}'",
              instanceMethod.describe(),
              instanceMethod.toString(),
              state.thrown.getMessage());
        }
      } catch (ForbiddenByPolicyException e) {
        throw e;
      } catch (Exception e) {
        state.thrown = e;
        LOG.warn("Execution failure at '{}' in '{}': '{}'",
            instanceMethod.describe(),
            instanceMethod.toString(),
            state.thrown);
      }
    } else {
      // The collection checks compare the receiver's raw class with the interface itself, so a
      // call declared on a concrete type such as ArrayList falls through to the general branches.
      try {
        // Only the one-argument add qualifies, since List also has add(int, E) with two arguments.
        if (instanceMethod
            .getExecutable()
            .getReceiverType()
            .getRawClass()
            .equals(List.class)
            && instanceMethod.getExecutable().getName().equals("add")
            && instanceMethod.getArguments().size() == 1) {
          // Collection and map updates go through dedicated backend calls, and none of the three
          // stores a value for the step.
          state.backend.addToList(
              state.values.get(instanceMethod.getTarget()),
              state.values.get(instanceMethod.getArguments().get(0)));
        } else if (instanceMethod
            .getExecutable()
            .getReceiverType()
            .getRawClass()
            .equals(Set.class)
            && instanceMethod.getExecutable().getName().equals("add")) {
          state.backend.addToSet(
              state.values.get(instanceMethod.getTarget()),
              state.values.get(instanceMethod.getArguments().get(0)));
        } else if (instanceMethod
            .getExecutable()
            .getReceiverType()
            .getRawClass()
            .equals(Map.class)
            && instanceMethod.getExecutable().getName().equals("put")) {
          // The first argument's value is the key and the second's is the value.
          state.backend.putInMap(
              state.values.get(instanceMethod.getTarget()),
              state.values.get(instanceMethod.getArguments().get(0)),
              state.values.get(instanceMethod.getArguments().get(1)));
        } else if (instanceMethod
              .getExecutable()
              .getDescriptor()
              .endsWith(")V")) {
          // Method that has a void return
          ResolvedExecutable setter = instanceMethod.getExecutable();
          // Methods whose descriptor ends in ")V", for example "(Ljava/lang/String;)V", return
          // nothing, so the result is not stored.
          try {
            state.backend.invokeMethod(
                setter,
                state.values.get(instanceMethod.getTarget()),
                collectValues(instanceMethod.getArguments(), state.values),
                false);
          } catch (IllegalAccessException e) {
            // AssertionError is an Error, not an Exception, so it passes the outer catch clauses
            // and stops the whole execution.
            throw new AssertionError("Can't access setter method " + setter, e);
          } catch (InstantiationException e) {
            throw new AssertionError("Trying to use a constructor as a setter", e);
          }
        } else {
          // Any remaining instance method is invoked with the flag false, and its result becomes
          // the step's value.
          state.values.put(instanceMethod, state.backend.invokeMethod(
              instanceMethod.getExecutable(),
              state.values.get(instanceMethod.getTarget()),
              collectValues(instanceMethod.getArguments(), state.values),
              false));
        }
      } catch (InvocationTargetException e) {
        recordFailure(e.getCause());
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            instanceMethod.describe(),
            instanceMethod.toString(),
            e);
      } catch (ForbiddenByPolicyException e) {
        // Policy exceptions clear the success flag and then propagate to the caller.
        state.success = false;
        throw e;
      } catch (Exception e) {
        recordFailure(e);
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            instanceMethod.describe(),
            instanceMethod.toString(),
            e);
      }
    }
    return null;
  }

  /**
   * Static calls in stepsSet keep their result in returnValue and their throwable in thrown. Other
   * static calls count as setup, so their failures go through recordFailure.
   */
  private Void visitStaticCall(StaticMethodExpr staticMethod) {
    ResolvedExecutable invocation = staticMethod.getExecutable();
    // here the invocation may be as Class.<T>forName(<...>), but we want to use actual
    // class loader for this part

    if (!state.stepsSet.contains(staticMethod)) {
      try {
        Object returnedValue;
        // Class.forName is served by the backend through state.classLoader instead of being called
        // reflectively. Its first argument must be an immediate string step; any other argument
        // raises a ClassCastException, which the general catch below records as a failure.
        if ((invocation.getReceiverType().getRawClass() == Class.class
            && invocation.getName().equals("forName"))) {
          String className =
              (String) ((ImmediateExpr) staticMethod.getArguments().get(0)).getRawValue();
          returnedValue = state.backend.loadClass(className, state.classLoader);
        } else {
          returnedValue = state.backend.invokeMethod(
              invocation,
              null,
              collectValues(staticMethod.getArguments(), state.values),
              false);
        }
        state.values.put(staticMethod, returnedValue);
      } catch (InvocationTargetException e) {
        recordFailure(e.getCause());
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            staticMethod.describe(),
            staticMethod.toString(),
            e);
      } catch (ForbiddenByPolicyException e) {
        state.success = false;
        throw e;
      } catch (Exception e) {
        recordFailure(e);
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            staticMethod.describe(),
            staticMethod.toString(),
            e);
      }
    } else {
      // Here a throwable from the called method is an outcome and not a failure, so only thrown is
      // set and success is left as it was.
      try {
        Object returnedValue = state.backend.invokeMethod(
            invocation,
            null,
            collectValues(staticMethod.getArguments(), state.values),
            true
        );
        state.values.put(staticMethod, returnedValue);
        state.returnValue = returnedValue;
      } catch (InvocationTargetException e) {
        state.thrown = e.getCause();
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            staticMethod.describe(),
            staticMethod.toString(),
            state.thrown);
      } catch (ForbiddenByPolicyException e) {
        throw e;
      } catch (Exception e) {
        state.thrown = e;
        LOG.warn(
            "Execution failure at '{}' in '{}': '{}'",
            staticMethod.describe(),
            staticMethod.toString(),
            state.thrown);
      }
    }
    return null;
  }

  /**
   * Map the tir matcher into the appropriate matcher required by the backend.
   *
   * @param matcher an abstract matcher representing the argument type
   *
   * @return a translated argument matcher
   */
  private ArgumentMatcher<Object> toArgumentMatcher(AbstractMatcher matcher) {
    // The equality matcher compares against the value the referenced step already produced, so
    // that step must have run before the mocking statement.
    if (matcher instanceof ImmediateMatcher) {
      return new EqMatcher<>(state.values.get(((ImmediateMatcher) matcher).invocationMatcher));
    } else if (matcher instanceof IsAMatcher) {
      // Passes on the type, exact and primitive flags of the is-a matcher unchanged.
      return new TypedMatcher<>(
          ((IsAMatcher) matcher).type,
          ((IsAMatcher) matcher).exact,
          ((IsAMatcher) matcher).primitive);
    } else if (matcher instanceof AnyInstanceMatcher) {
      // Passes on the type and nullable flag of the any-instance matcher.
      return new TypedArgumentMatcher<>(
          ((AnyInstanceMatcher) matcher).type,
          ((AnyInstanceMatcher) matcher).nullable);
    } else {
      throw new IllegalArgumentException("TIR executor: unknown mocking argument matcher type.");
    }
  }

  /**
   * Maps each answer kind to a backend stub action and throws IllegalArgumentException for an
   * unknown kind. Return and throw answers take the value their step has already produced.
   */
  private StubAction<Object> toAnswer(AbstractAnswer answer) {
    if (answer instanceof ReturnAnswer) {
      return new ReturnValueAction<>(state.values.get(((ReturnAnswer) answer).value));
    }
    if (answer instanceof ThrowAnswer) {
      return new ThrowAction<>(state.values.get(((ThrowAnswer) answer).value));
    }
    if (answer instanceof CallRealMethodAnswer) {
      return new CallRealMethodAction<>();
    }
    if (answer instanceof DoNothingAnswer) {
      return new DoNothingAction<>();
    }
    if (answer instanceof ThenAnswer) {
      ThenAnswer loadKey = (ThenAnswer) answer;
      // The key comes from the value of the answer's keyMatcher step, paired with the answer's
      // type.
      return new KeyHolderAction<>(loadKey.getType(), state.values.get(loadKey.keyMatcher));
    }
    throw new IllegalArgumentException("TIR executor: unknown mock action type.");
  }

  /**
   * Matchers and answers are converted before the backend call, so an unknown matcher or answer
   * kind throws out of this method instead of being logged. Errors from applying the stubbing only
   * clear the success flag.
   */
  private Void visitMockInstanceMethod(MockInstanceMethodStatement mock) {
    List<ArgumentMatcher<Object>> argumentMatchers = mock
        .getMatchers()
        .stream()
        .map(this::toArgumentMatcher)
        .collect(Collectors.toList());

    List<StubAction<Object>> answers = mock
        .getAnswers()
        .stream()
        .map(this::toAnswer)
        .collect(Collectors.toList());

    try {
      state.backend.applyMockActions(
          mock.getMockExpression(),
          state.values.get(mock.getTarget()),
          argumentMatchers,
          answers);
    } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", mock.describe(), mock.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Converts matchers and answers the same way as for instance mocks; here the target value is the
   * handle that the static mock statement stored.
   */
  private Void visitMockStaticMethod(MockStaticMethodStatement mock) {
    List<ArgumentMatcher<Object>> argumentMatchers = mock
        .getMatchers()
        .stream()
        .map(this::toArgumentMatcher)
        .collect(Collectors.toList());

    List<StubAction<Object>> answers = mock
        .getAnswers()
        .stream()
        .map(this::toAnswer)
        .collect(Collectors.toList());

    try {
      state.backend.applyMockActions(
          mock.getMockExpression(),
          state.values.get(mock.getTarget()),
          argumentMatchers,
          answers);
    } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", mock.describe(), mock.toString(), e);
      state.success = false;
    }

    return null;
  }

  /**
   * Mirrors constructor calls: in stepsSet the outcome goes to returnValue or thrown, otherwise a
   * failure inside the invoked constructor is recorded as failed setup. Other exceptions in the
   * second branch propagate.
   */
  private Void visitReflectiveConstructor(ReflectiveConstructorTerm reflectiveCall) {
    if (state.stepsSet.contains(reflectiveCall)) {
      try {
        Object returnedValue = state.backend.invokeMethod(
            reflectiveCall.getExecutable(),
            null,
            collectValues(reflectiveCall.getArguments(), state.values),
            true
        );
        state.values.put(reflectiveCall, returnedValue);
        state.returnValue = returnedValue;
      } catch (InvocationTargetException e) {
        state.thrown = e.getCause();
        LOG.warn("Execution failure at '{}' in '{}': '{}'", reflectiveCall.describe(), reflectiveCall.toString(), state.thrown);
      } catch (ForbiddenByPolicyException e) {
        throw e;
      } catch (Exception e) {
        state.thrown = e;
        LOG.warn("Execution failure at '{}' in '{}': '{}'", reflectiveCall.describe(), reflectiveCall.toString(), state.thrown);
      }
    } else {
      try {
        state.values.put(reflectiveCall, state.backend.invoke(
            reflectiveCall.getExecutable(),
            collectValues(reflectiveCall.getArguments(), state.values)));
      } catch (InvocationTargetException e) {
        recordFailure(e.getCause());
        LOG.warn("Execution failure at '{}' in '{}': '{}'", reflectiveCall.describe(), reflectiveCall.toString(), e);
      }
    }

    return null;
  }

  /**
   * Reads a field by name on the given class type; every exception, including a missing field, is
   * recorded through recordFailure.
   */
  private Void visitReflectiveFieldGet(ReflectiveFieldGetTerm reflectiveFieldGet) {
    try {
      Object instance = state.values.get(reflectiveFieldGet.getTarget());
      Object value =
          state.backend.readFieldByName(
              reflectiveFieldGet.getClassType(), instance, reflectiveFieldGet.getFieldName());
      state.values.put(reflectiveFieldGet, value);
    } catch (Exception e) {
      recordFailure(e);
    }
    return null;
  }

  /**
   * Writes a field by name; as with the read, every exception becomes the arrange throwable and an
   * unsuccessful run.
   */
  private Void visitReflectiveFieldPut(ReflectiveFieldPutTerm reflectiveFieldPut) {
    try {
      Object instance = state.values.get(reflectiveFieldPut.getTarget());
      Object value = state.values.get(reflectiveFieldPut.getValue());
      state.backend.writeFieldByName(
          reflectiveFieldPut.getClassType(), instance, reflectiveFieldPut.getFieldName(), value);
    } catch (Exception e) {
      recordFailure(e);
    }
    return null;
  }

  /**
   * Static fields are looked up with getDeclaredField, so a field inherited from a superclass is
   * not found and only the success flag is cleared.
   */
  private Void visitStaticFieldGet(StaticFieldGet get) {
    try {
      Object value =
          state.backend.readStaticField(
              get.getReflectClass().getRawClass().getDeclaredField(get.getFieldName()));
      state.values.put(get, value);
    } catch (NoSuchFieldException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", get.describe(), get.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Writes the value step's value into the static field declared directly on the class.
   */
  private Void visitStaticFieldPut(StaticFieldPut put) {
    try {
      state.backend.writeStaticField(
          put.getReflectClass().getRawClass().getDeclaredField(put.getFieldName()),
          state.values.get(put.getValue()));
    } catch (NoSuchFieldException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", put.describe(), put.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * A call count mismatch clears the success flag directly; verifications are never gathered into
   * failedAssertionSet.
   */
  private Void visitVerifyMock(VerifyMockStatement verification) {
    List<ArgumentMatcher<Object>> argumentMatchers = verification
        .getMatchers()
        .stream()
        .map(this::toArgumentMatcher)
        .collect(Collectors.toList());
    try {
      state.backend.verifyCallCount(
          verification.getMockExpression(),
          state.values.get(verification.getTarget()),
          argumentMatchers,
          verification.getTimes());
    } catch (Mocker.CountMismatchException | IllegalAccessException | InstantiationException e) {
      LOG.warn("Execution failure at '{}' in '{}': '{}'", verification.describe(), verification.toString(), e);
      state.success = false;
    }
    return null;
  }

  /**
   * Builds a Function or Predicate value that calls the referenced method or constructor with one
   * argument each time it is applied. Any failure while building it is recorded as failed setup.
   */
  private Void visitMethodReference(MethodReference instruction) {
    try {
      // The method is resolved through state.classLoader and given no type arguments.
      ResolvedExecutable method =
          ResolvedExecutable
              .ofArray(
                  instruction.getMethod().resolve(state.classLoader),
                  (ClassTypeTerm) instruction.getCallInfo(),
                  new TypeTerm[0]);
      // A reference with a child step is bound to that step's value as the receiver; without one
      // the receiver is null.
      Step target =
          instruction.children().isEmpty() ? null : (Step) instruction.children().get(0);
      Object targetValue;
      if (target != null) {
        targetValue = state.values.get(target);
      } else {
        targetValue = null;
      }
      // Each application passes the single argument to the method with the bound receiver, or to
      // the constructor as its only argument.
      Function<Object, Object> result =
          arg -> {
            try {
              Object[] arguments = new Object[] {arg};
              Executable executable = MethodInvoker.makeAccessible(method.getExecutable());
              return executable instanceof Method
                  ? ((Method) executable).invoke(targetValue, arguments)
                  : ((Constructor<?>) executable).newInstance(arguments);
            } catch (InvocationTargetException e) {
              // What the referenced method throws reaches the caller unchanged.
              return ExceptionUtils.rethrow(e.getCause());
            } catch (IllegalAccessException | InstantiationException e) {
              // Reflection errors other than ones thrown by the target are wrapped unchecked, so
              // they surface from apply.
              throw new RuntimeException(e);
            }
          };
      Object value;
      // Only a reference whose target type is exactly Function is stored as the function itself;
      // any other type is wrapped as a Predicate that casts the result to Boolean.
      if (((ClassTypeTerm) instruction.getType()).getRawClass().equals(Function.class)) {
        value = result;
      } else {
        value = (Predicate<Object>) arg -> (Boolean) result.apply(arg);
      }
      state.values.put(instruction, value);
    } catch (Exception e) {
      recordFailure(e);
    }
    return null;
  }

  /**
   * Turns a lambda step into a dynamic proxy for the interface that declares the lambda's method
   * and stores the proxy as the step's value. The lambda's steps run only when that method is
   * called.
   */
  @Override
  public final Object visit(LambdaExpr lambdaExpr) {
    ResolvedExecutable method = lambdaExpr.getInvocation();
    Class<?> iface = method.getDefiningType().getRawClass();
    // Calls to the lambda's own method run its steps, calls from Object are answered locally, and
    // any other interface method throws UnsupportedOperationException.
    InvocationHandler handler = (proxy, proxMethod, proxArgs) -> {
      if (method.getExecutable().equals(proxMethod)) {
        ImmutableList<ArgumentExpr> parameters = lambdaExpr.getParameters();
        boolean voidReturn = lambdaExpr.isVoidReturn();
        Step returnStep = null;
        if (!voidReturn) {
          returnStep = lambdaExpr.getLastStep();
          // When the lambda just returns one of its parameters, for example x -> x, the matching
          // argument is returned without running any step.
          if (parameters.contains(returnStep)) {
            return proxArgs[parameters.indexOf(returnStep)];
          }
        }
        // The value map is copied first, so parameter bindings and values produced inside the call
        // can be discarded afterwards.
        LinkedHashMap<Step, Object> newContext = new LinkedHashMap<>(state.values);
        for (int i = 0; i < parameters.size(); i++) {
          ArgumentExpr par = parameters.get(i);
          // Parameters are bound by position: the i-th parameter step gets the i-th argument of
          // the call.
          state.values.put(par, proxArgs[i]);
        }
        // The child executor shares this state, so mocks, thrown and success changes made inside
        // the lambda remain visible after it returns.
        StepExecutor childExecutor = new StepExecutor(state);
        for (Step step : lambdaExpr.getChildren()) {
          step.accept(childExecutor);
          // A sandbox checkpoint runs after every step of the lambda body.
          SandboxControl.checkpoint();
          // The first failing step is recorded as failingStep and the remaining steps are skipped;
          // success stays false after the call.
          if (!state.success) {
            state.failingStep = step;
            break;
          }
        }
        Object result = voidReturn ? null : state.values.get(returnStep);
        // Values are restored from the copy, so nothing computed inside the lambda, nor its
        // parameter bindings, is left in state.values.
        state.values.clear();
        state.values.putAll(newContext);
        return result;
      } else if (proxMethod.getDeclaringClass().equals(Object.class)) {
        if (proxMethod.getName().equals("toString") && proxMethod.getParameterTypes().length == 0) {
          return "Lambda for " + method + " of steps: " + lambdaExpr.getChildren();
        }
        if (proxMethod.getName().equals("hashCode") && proxMethod.getParameterTypes().length == 0) {
          return lambdaExpr.hashCode();
        }
        if (proxMethod.getName().equals("equals") && proxMethod.getParameterTypes().length == 1
            && proxMethod.getParameterTypes()[0].equals(Object.class)) {
          return proxy == proxArgs[0];
        }
        if (proxMethod.getName().equals("clone") && proxMethod.getParameterTypes().length == 0) {
          throw new CloneNotSupportedException();
        }
        if (proxMethod.getName().equals("finalize") && proxMethod.getParameterTypes().length == 0) {
          return null;
        }
        return proxMethod.invoke(proxy, proxArgs);
      } else {
        throw new UnsupportedOperationException(
            "Currently running default methods on lambdas is unsupported");
      }
    };
    // The proxy is defined in the interface's own class loader and implements only that interface.
    Object value = Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, handler);
    state.values.put(lambdaExpr, value);
    return null;
  }

  @Override
  public final Object visit(ArgumentExpr argument) {
    // parameters are bound when the enclosing lambda is executed
    throw new IllegalStateException(
        "We shouldn't ever try and execute parameters, lambda execution should have handled this");
  }

  @Override
  public final Object visit(MethodReference instruction) {
    return visitMethodReference(instruction);
  }

  /**
   * Requires the mocked type to resolve to a class. The handle becomes the step's value, and its
   * mocked construction is added to state.mockedConstructions.
   */
  @Override
  public final Object visit(MockConstructionStatement mockConstruction) {
    Optional<Class<?>> clazz = mockConstruction.getType().asClass();
    if (!clazz.isPresent()) {
      throw new IllegalArgumentException("Mock constructor type should be a class");
    }
    MockedConstructionHandle handle = state.backend.mockConstruction(clazz.get());
    state.mockedConstructions.add(handle.getMockedConstruction());
    state.values.put(mockConstruction, handle);
    return null;
  }

  @Override
  public final Object visit2(VerifyMockStatement verifyMock) {
    return visitVerifyMock(verifyMock);
  }

  @Override
  public final Object visit(StaticFieldPut staticFieldPut) {
    return visitStaticFieldPut(staticFieldPut);
  }

  @Override
  public final Object visit(StaticFieldGet staticFieldGet) {
    return visitStaticFieldGet(staticFieldGet);
  }

  @Override
  public final Object visit(SpyInstanceStatement spy) {
    // Spy statements produce no value and mark the run unsuccessful.
    state.success = false;
    return null;
  }

  @Override
  public final Object visit(ThisExpr instruction) {
    // The step's value is the backend's marker object rather than a real instance.
    Mocker backend = state.backend;
    state.values.put(instruction, backend.getMarker());
    return null;
  }

  @Override
  public final Object visit(ReflectiveMockTerm reflectiveMockInstruction) {
    // reflective mocks are not supported, so the execution fails
    state.success = false;
    return null;
  }

  @Override
  public final Object visit(ReflectiveFieldPutTerm reflectiveFieldPut) {
    return visitReflectiveFieldPut(reflectiveFieldPut);
  }

  @Override
  public final Object visit(ReflectiveFieldGetTerm reflectiveFieldGet) {
    return visitReflectiveFieldGet(reflectiveFieldGet);
  }

  @Override
  public final Object visit(ReflectiveConstructorTerm reflectiveCall) {
    return visitReflectiveConstructor(reflectiveCall);
  }

  @Override
  public final Object visit(MockInstanceMethodStatement mock) {
    return visitMockInstanceMethod(mock);
  }

  @Override
  public final Object visit(MockStaticMethodStatement mock) {
    return visitMockStaticMethod(mock);
  }

  @Override
  public final Object visit(MockInstanceStatement mock) {
    // The mock object created by the backend for the type becomes the step's value.
    state.values.put(mock, state.backend.stubbing(mock.getType()));
    return null;
  }

  @Override
  public final Object visit(MockStaticStatement mock) {
    // The static mock handle is kept both as the step's value and in state.mockedStatics.
    IMockedStatic<?> mockedStatic = state.backend.staticStub(mock.getType());
    state.mockedStatics.add(mockedStatic);
    state.values.put(mock, mockedStatic);
    return null;
  }

  @Override
  public final Object visit(StaticMethodExpr staticMethod) {
    return visitStaticCall(staticMethod);
  }

  @Override
  public final Object visit2(InstanceMethodExpr instanceMethod) {
    return visitInstanceMethod(instanceMethod);
  }

  @Override
  public final Object visit(ConstructorExpr constructor) {
    return visitCall(constructor);
  }

  /**
   * The checks run in order, and the first that matches decides the conversion: class-term types
   * are read as enum constants, strings are interned by the backend, nulls use the backend's null
   * value, and anything else is passed through backend.identity.
   */
  @Override
  public final Object visit(ImmediateExpr immediate) {
    if (immediate.getType().isClassTerm()) {
      // A class-term immediate must hold an Enum value; otherwise the cast throws out of the
      // visit.
      Enum<?> value = (Enum<?>) immediate.getValue();
      state.values.put(immediate, state.backend.enumValue(value));
    } else if (immediate.getRawValue() instanceof String) {
      state.values.put(immediate, state.backend.intern((String) immediate.getRawValue()));
    } else if (immediate.isNullValue()) {
      state.values.put(immediate, state.backend.nullValue());
    } else {
      assert immediate.getType() instanceof ClassTypeTerm : "Non-null immediate has class type, got " + immediate
          .getType();

      ((ClassTypeTerm) immediate.getType()).getRawClass();
      state.values.put(immediate,
          state.backend.identity(immediate.getRawValue()));
    }
    return null;
  }

  @Override
  public final Object visit(InjectDependencyExpr injection) {
    // The value is looked up by the backend from the step's type and bean name.
    state.values.put(injection, state.backend.resolveValue(injection.getType(), injection.getBeanName()));
    return null;
  }

  @Override
  public final Object visit(FieldPut fieldPut) {
    return visitFieldPut(fieldPut);
  }

  @Override
  public final Object visit(FieldGet fieldGet) {
    return visitFieldGet(fieldGet);
  }

  @Override
  public final Object visit(CastExpr cast) {
    // The backend converts the operand's value to the cast's target type.
    state.values.put(cast, state.backend.coerce(state.values.get(cast.getValue()), cast.getType()));
    return null;
  }

  @Override
  public final Object visit(AssertDoesNotThrow assertDoesNotThrow) {
    return visitAssertDoesNotThrow(assertDoesNotThrow);
  }

  @Override
  public final Object visit2(AssertSame assertSame) {
    return visitAssertSame(assertSame);
  }

  @Override
  public final Object visit2(AssertInvoke assertInvoke) {
    return visitAssertInvoke(assertInvoke);
  }

  @Override
  public final Object visit2(AssertInstanceOf assertInstanceOf) {
    return visitAssertInstanceOf(assertInstanceOf);
  }

  /**
   * Checks the outcome of the body step, and only when that body is in stepsSet; otherwise the
   * assertion passes without looking at thrown. Failures here always clear success and are never
   * collected into failedAssertionSet.
   */
  @Override
  public final Object visit(AssertThrows assertThrows) {
    if (state.stepsSet.contains(assertThrows.getBody())) {
      if (state.thrown == null) {
        state.success = false;
        return null;
      }
      // The recorded throwable's class must equal the expected class exactly, so expecting
      // IllegalArgumentException fails when a NumberFormatException, its subclass, was thrown. A
      // type that does not resolve to a class also fails.
      if (assertThrows.getType().asClass().filter(ty -> state.thrown.getClass().equals(ty)).isEmpty()) {
        state.success = false;
        return null;
      }
    }
    return null;
  }

  @Override
  public final Object visit2(AssertArrayEquals assertArrayEquals) {
    return visitAssertArrayEquals(assertArrayEquals);
  }

  @Override
  public final Object visit2(AssertEquals assertEquals) {
    return visitAssertEquals(assertEquals);
  }

  @Override
  public final Object visit(ArrayStore store) {
    return visitArrayStore(store);
  }

  @Override
  public final Object visit(ArrayLoad load) {
    // No exception is caught here, so a bad index or a non-array value propagates out of the
    // visit.
    state.values.put(
        load,
        state.backend.getArrayElement(
            state.values.get(load.getArray()), toInt(state.values.get(load.getIndex()))));
    return null;
  }

  @Override
  public final Object visit(ArrayLiteral literal) {
    // Elements are evaluated in order from their steps, and the component type is the first type
    // argument of the literal's type.
    state.values.put(
        literal,
        state.backend.newArrayFrom(
            literal.getType().arguments()[0], collectValues(literal.getElements(), state.values)));
    return null;
  }

  @Override
  public final Object visit(ArrayLength length) {
    // The length is taken by the backend from the array step's value, and any error propagates.
    state.values.put(length, state.backend.arrayLength(state.values.get(length.getArray())));
    return null;
  }

  @Override
  public final Object visit(ArrayConstructor arrayConstructor) {
    return visitArrayConstructor(arrayConstructor);
  }

}
