/*
 * Runs the reflective steps of a generated test against the code under test: reading and writing
 * fields, building arrays and collections, invoking methods, and creating, stubbing and verifying
 * Mockito mocks. It uses the Mockito proxy seen by the target's class loader. Stubbing and
 * verification both turn the stored argument matchers into Mockito matchers, then invoke the real
 * method on a mock or static-mock handle inside a Mockito when or verify call, with argument
 * recording paused around that call. Check methods throw typed MockingException subclasses only
 * when the instance was built with checking on. Calls under test can hand their recorded values
 * back through a callback when capturing is on.
 */
package com.zalviren.tir.mocking;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.callback.ConstructionInterceptor;
import com.zalviren.cover.commons.reflect.ClassLookupException;
import com.zalviren.util.CommonUtil;
import com.zalviren.util.ReflectionUtil;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.isolation.filter.ClassRecordingFilter;
import com.zalviren.cover.isolation.loading.IsolatedLoader;
import com.zalviren.cover.message.limitation.MockitoStaticMockingMessage;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.AttributeValue;
import com.zalviren.tir.NamedBean;
import com.zalviren.tir.TirTestClass;
import com.zalviren.tir.execute.AccessRecording;
import com.zalviren.tir.execute.MethodInvoker;
import com.zalviren.tir.execute.NoOpStepListener;
import com.zalviren.tir.execute.StepListener;
import com.zalviren.tir.stubbing.ArgumentMatcher;
import com.zalviren.tir.stubbing.DoNothingAction;
import com.zalviren.tir.stubbing.MockedConstructionHandle;
import com.zalviren.tir.stubbing.MockitoMatcherVisitor;
import com.zalviren.tir.stubbing.StubAction;
import com.zalviren.tir.stubbing.StubInvocationConsumer;
import com.zalviren.tir.stubbing.StubbingVisitor;
import com.zalviren.tir.stubbing.VoidStubbingVisitor;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.methodutil.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class Mocker {

  /**
   * One shared instance of a private type, so an identity comparison against it cannot match any
   * value created elsewhere.
   */
  private static final Sentinel marker = new Sentinel();

  static {
    com.zalviren.cover.logging.Loggers.getLogger(Mocker.class);
  }

  /** Context handed to the invoker when a method under test is executed. */
  @Nullable private static AccessRecording defaultContext = null;

  /**
   * Static, so the context is shared by every Mocker and is read by invokeMethod only for calls
   * under test.
   */
  public static void setDefaultContext(@Nullable AccessRecording defaultContext) {
    Mocker.defaultContext = defaultContext;
  }

  /**
   * The subclasses carry no message; the type alone tells which check failed.
   */
  public static class MockingException extends RuntimeException {}

  public static final class CountMismatchException extends MockingException {}

  public static final class ArrayMismatchException extends MockingException {}

  public static final class EqualityException extends MockingException {}

  public static final class IdentityException extends MockingException {}

  public static final class InstanceException extends MockingException {}

  private static final class Sentinel {
    private Sentinel() {}
  }

  /**
   * Without a delegate, start and stop do nothing.
   */
  public final void start() {
    if (delegate != null) {
      delegate.begin();
    }
  }

  public final void stop() {
    if (delegate != null) {
      delegate.end();
    }
  }

  @Nullable
  public final StepListener getDelegate() {
    return delegate;
  }

  /**
   * Checking on, capturing off, recording limited to the target class, and no step listener.
   */
  public static Mocker forClass(Class<?> targetClass) {
    return Mocker.create(true, false, targetClass, new ClassRecordingFilter(targetClass), null);
  }

  public static Mocker create(
      boolean checking,
      boolean capturing,
      @Nullable Class<?> targetClass,
      @Nullable RecordingFilter filter,
      @Nullable StepListener delegate) {
    // The Mockito proxy comes from the target's class loader and may be absent, which leaves proxy
    // null and makes every mocking method fail its assertion.
    IsolatedLoader loader = loaderFor(targetClass);
    return new Mocker(
        checking,
        capturing,
        targetClass,
        filter,
        (MockitoProxy) loader.getMockitoProxy().orElse(null),
        delegate);
  }

  @VisibleForTesting
  private Mocker(
      boolean checking,
      boolean capturing,
      @Nullable Class<?> targetClass,
      @Nullable RecordingFilter filter,
      @Nullable MockitoProxy proxy,
      @Nullable StepListener delegate) {
    this.checking = checking;
    this.capturing = capturing;
    this.targetClass = targetClass;
    this.filter = filter;
    this.proxy = proxy;
    this.delegate = delegate;
  }

  private static IsolatedLoader loaderFor(@Nullable Class<?> targetClass) {
    // A null target falls back to the loader that loaded Mocker itself.
    ClassLoader loader =
        (ClassLoader)
            Optional.ofNullable(targetClass).map(Class::getClassLoader).orElse(Mocker.class.getClassLoader());
    return IsolatedLoader.forClassLoader(loader);
  }

  /**
   * Takes the Mockito proxy that the class loader of the given type sees, so the mocks are made
   * with the Mockito of the code under test.
   */
  public final void mockitoFor(ClassTypeTerm type) {
    // The proxy field is replaced in place, so mocks made after this call use the new Mockito
    // while earlier mocks keep the old one.
    proxy = (MockitoProxy) loaderFor(type.getRawClass()).getMockitoProxy().orElse(null);
  }

  public final void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public static Object identity(Object value) {
    return value;
  }

  public static Object intern(String value) {
    return value.intern();
  }

  public static Object loadClass(String name, ClassLoader loader) {
    try {
      return ReflectionUtil.loadClassByName(name, loader);
    } catch (ClassNotFoundException e1) {
      throw new ClassLookupException(name, e1);
    }
  }

  public static Object getMarker() {
    return marker;
  }

  public static void addToList(Object list, Object value) {
    // The assertion lets a null receiver through; only a non-null receiver of the wrong type is
    // reported this way.
    assert !(list != null && !(list instanceof List)) : "Can't cast receiver to List";
    ((List) list).add(value);
  }

  public static void addToSet(Object set, Object value) {
    assert !(set != null && !(set instanceof Set)) : "Can't cast receiver to Set";
    ((Set) set).add(value);
  }

  public static void putInMap(Object map, Object key, Object value) {
    assert !(map != null && !(map instanceof Map)) : "Can't cast receiver to Map";
    ((Map) map).put(key, value);
  }

  public static void writeField(Object receiver, Field field, Object value) {
    try {
      // Accessibility is forced before every write, so private and final instance fields can be
      // set too.
      field.setAccessible(true);
      field.set(receiver, value);
    } catch (IllegalAccessException e1) {
      throw new AssertionError(
          new StringBuilder().append("Backend: Can't write to field ").append(field).toString(), e1);
    }
  }

  public static void writeStaticField(Field field, Object value) {
    try {
      // Unlike writeField, accessibility is not changed here, so the field must already be
      // writable from this class or an AssertionError follows.
      field.set(null, value);
    } catch (IllegalAccessException e1) {
      throw new AssertionError(
          new StringBuilder()
              .append("Backend: Can't write to static field ")
              .append(field)
              .toString(),
          e1);
    }
  }

  public final Object readField(@Nullable Object receiver, ClassTypeTerm classTerm, String name) {
    assert !(receiver != null && receiver.getClass().isArray()) : "Can't read field on array";
    try {
      Field field = ReflectionUtil.findDeclaredField(classTerm.getRawClass(), name);
      // Accessibility is forced only for fields visible from packageName; a field that is not
      // visible is read as is, and an IllegalAccessException then becomes an AssertionError.
      if (isAccessible(field, packageName)) {
        field.setAccessible(true);
      }
      return field.get(receiver);
    } catch (NoSuchFieldException | IllegalAccessException e1) {
      throw new AssertionError(
          new StringBuilder().append("Can't read field ").append(name).toString(), e1);
    }
  }

  public final Object readStaticField(Field field) {
    try {
      if (isAccessible(field, packageName)) {
        field.setAccessible(true);
      }
      return field.get(null);
    } catch (IllegalAccessException e1) {
      throw new AssertionError(
          new StringBuilder().append("Can't read static field ").append(field).toString(), e1);
    }
  }

  public static Object readFieldByName(ClassTypeTerm classTerm, Object receiver, String name) {
    // With forceAccess true, FieldUtils searches the class, its superclasses and its interfaces,
    // and also finds non-public fields.
    Field field = FieldUtils.getField(classTerm.getRawClass(), name, true);
    assert field != null
        : String.format("Class '%s' doesn't declare/inherit field '%s'", classTerm, name);
    field.setAccessible(true);
    try {
      return field.get(receiver);
    } catch (IllegalAccessException e1) {
      String message = String.format("Unable to read field '%s' of class '%s'", name, classTerm);
      throw new AssertionError(message, e1);
    }
  }

  public static void writeFieldByName(
      ClassTypeTerm classTerm, Object receiver, String name, Object value) {
    Field field = FieldUtils.getField(classTerm.getRawClass(), name, true);
    assert field != null
        : String.format("Class '%s' doesn't declare/inherit field '%s'", classTerm, name);
    field.setAccessible(true);
    try {
      field.set(receiver, value);
    } catch (IllegalAccessException e1) {
      String message = String.format("Unable to write field '%s' of class '%s'", name, classTerm);
      throw new AssertionError(message, e1);
    }
  }

  public static Object arrayLength(Object array) {
    assert (array != null && array.getClass().isArray()) : "Can't read array length on null or non-array";
    return Array.getLength(array);
  }

  public static Object enumValue(Enum e) {
    return e;
  }

  public static void setArrayElement(Object array, int index, Object value)
      throws InvocationTargetException {
    try {
      // A wrong element type or an index out of range is rethrown as InvocationTargetException,
      // the same checked type that invoke uses.
      Array.set(array, index, value);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e1) {
      throw new InvocationTargetException(e1);
    }
  }

  public final void applyMockActions(
      ResolvedExecutable executable,
      Object receiver,
      List<ArgumentMatcher<Object>> matchers,
      List<StubAction<Object>> actions)
      throws IllegalAccessException, InstantiationException, InvocationTargetException {
    // Preconditions: at least one action, a Mockito proxy, and a non-null receiver, which for a
    // static method is the IMockedStatic handle.
    assert !actions.isEmpty() : "Mocking - no mock actions given";
    assert proxy != null : "Expected non-null mockito";
    Objects.requireNonNull(receiver, "Mocking - need receiver for mocked method");
    try {
      // All Mockito calls run as code under the tool's own control, and a MockStaticException from
      // any branch becomes a BaseException with a static-mocking message.
      try (var ignored = ExecutionContext.switchToCodeUnderOurControl()) {
        if (executable.isStatic()) {
          List<StubAction<Object>> stubActions = actions;
          List<ArgumentMatcher<Object>> argMatchers = matchers;
          Object staticMock = receiver;
          ResolvedExecutable resolved = executable;
          Mocker mocker = this;
          assert mocker.proxy != null : "Expected non-null mockito";
          assert resolved.isStatic() : String.format("Expected %s is static", resolved.getDisplayName());
          var mockStatic = (IMockedStatic) staticMock;
          // The matchers are built before recording stops and are passed as the arguments of the
          // recorded call, so Mockito picks them up as its argument matchers.
          var matchersForNonStaticCall = MockitoMatcherVisitor.toMatchers(mocker.proxy, argMatchers);
          var ongoingStubbing = mockStatic.when(
              () -> {
                // Argument recording is paused only while the static method runs inside the when
                // lambda, and it resumes right after, so the stubbing call itself is not recorded
                // as an invocation.
                mocker.proxy.getMockInvocationRecorder().stopArgumentRecording();
                mocker.invokeMethod(resolved, staticMock, matchersForNonStaticCall, false);
                mocker.proxy.getMockInvocationRecorder().startArgumentRecording();
              });
          StubbingVisitor.applyStubActions(ongoingStubbing, stubActions);
        } else if (receiver instanceof MockedConstructionHandle) {
          ((MockedConstructionHandle) receiver)
              .register(new StubInvocationConsumer(proxy, executable, matchers, actions));
        } else if (executable.getReturnType().equals(TypeUtils2.voidType)) {
          // Void methods cannot go through when(...), so they take the separate doAnswer-style
          // path in VoidStubbingVisitor.
          VoidStubbingVisitor.stubVoidMethod(executable, receiver, matchers, actions, proxy);
        } else {
          List<StubAction<Object>> stubActions = actions;
          List<ArgumentMatcher<Object>> argMatchers = matchers;
          Object mock = receiver;
          ResolvedExecutable resolved = executable;
          Mocker mocker = this;
          // A non-void stub must produce a value, so a do-nothing action is rejected here.
          assert stubActions.stream().noneMatch(action -> action instanceof DoNothingAction)
              : "Mocking - non-void methods can't return without value";
          assert mocker.proxy != null : "Expected non-null mockito";
          assert !resolved.isStatic() : String.format("Expected %s is not static", resolved.getDisplayName());
          var matchersForNonStaticCall = MockitoMatcherVisitor.toMatchers(mocker.proxy, argMatchers);
          // Recording stops before invokeMethod so the call made on the mock to feed when(...) is
          // not recorded as an invocation, and it restarts before the actions are applied.
          mocker.proxy.getMockInvocationRecorder().stopArgumentRecording();
          var ongoingStubbing = mocker.proxy.when(
              mocker.invokeMethod(resolved, mock, matchersForNonStaticCall, false));
          mocker.proxy.getMockInvocationRecorder().startArgumentRecording();
          StubbingVisitor.applyStubActions(ongoingStubbing, stubActions);
        }
      }
    } catch (MockStaticException e) {
      throw new BaseException(new MockitoStaticMockingMessage(e));
    }
  }

  public final MockedConstructionHandle mockConstruction(Class<?> targetClass) {
    assert proxy != null : "mocked construction require a Mockito proxy";
    // The callback attaches this Mocker's invocation recorder to each instance the mocked
    // construction creates, so calls on those instances are recorded like calls on ordinary mocks.
    var interceptor = new ConstructionInterceptor();
    interceptor.setCallback(
        instance -> {
          proxy.ensureInvocationListener(instance, getInvocationRecorder());
        });
    var mockedConstruction = proxy.makeMockConstruction(targetClass, interceptor);
    return new MockedConstructionHandle(mockedConstruction, interceptor);
  }

  public final void verifyCallCount(
      ResolvedExecutable executable, Object receiver, List<ArgumentMatcher<Object>> matchers, int count)
      throws IllegalAccessException, InstantiationException {
    assert proxy != null : "Expected non-null mockito";
    // With checking off, no verification happens at all.
    if (checking) {
      try (var ignored = ExecutionContext.switchToCodeUnderOurControl()) {
        // Only the calls whose arguments the matchers accept are counted. The matchers are made
        // once verification has started, and static mocks verify through their handle.
        if (receiver instanceof IMockedStatic) {
          ((IMockedStatic<?>) receiver).verify(
              () -> {
                try {
                  invokeMethod(executable, receiver, MockitoMatcherVisitor.toMatchers(proxy, matchers), false);
                } catch (InvocationTargetException e) {
                  // The verify lambda may throw anything, so the real cause is unwrapped and
                  // Mockito's verification failure surfaces as itself rather than wrapped.
                  throw e.getCause();
                }
              },
              count);
        } else {
          // proxy.verify returns a verification-mode view of the mock, and calling the method on
          // it with the matchers checks that exactly count matching calls happened.
          invokeMethod(
              executable, proxy.verify(receiver, count), MockitoMatcherVisitor.toMatchers(proxy, matchers), false);
        }
      } catch (InvocationTargetException | AssertionError e) {
        // Any failure during verification, whether a Mockito assertion or an exception from the
        // invoked method, is reported as one CountMismatchException.
        throw new CountMismatchException();
      }
    }
  }

  public static Object getArrayElement(Object array, int index) {
    return Array.get(array, index);
  }

  public static Object newMultiArray(int length, TypeTerm type) throws InvocationTargetException {
    // Only the outermost dimension gets a length; the rest are zero. For example, if the split
    // yields int with 1, then dimensions is 2 and length 3 builds new int[3][0].
    Pair typePair = TypeUtils2.splitArrayDimensions(type);
    var first = (ClassTypeTerm) typePair.first;
    var dimensions = 1 + (Integer) typePair.second;
    var dimensionVector = new int[dimensions];
    Arrays.fill(dimensionVector, 0);
    dimensionVector[0] = length;
    try {
      return Array.newInstance(first.getRawClass(), dimensionVector);
    } catch (IllegalArgumentException | NegativeArraySizeException e) {
      // A negative length or an element class that does not allow the dimensions is reported
      // through the checked InvocationTargetException.
      throw new InvocationTargetException(e);
    }
  }

  public static Object newArrayFrom(TypeTerm type, List<Object> values) {
    assert type.asClass().isPresent()
        : new StringBuilder().append("Arrays can only be constructed over concrete types, got ").append(type).toString();
    var array = Array.newInstance((Class<?>) type.asClass().get(), values.size());
    for (var i = 0; i < values.size(); ++i) {
      // Array.set unboxes for primitive arrays, so values must match the component type or an
      // IllegalArgumentException is thrown unwrapped.
      Array.set(array, i, values.get(i));
    }
    return array;
  }

  /**
   * Without a delegate every named value resolves to null; otherwise the delegate supplies it
   * before the step runs.
   */
  public final Object resolveValue(TypeTerm type, @Nullable String name) {
    if (delegate == null) {
      return null;
    } else {
      return delegate.beforeStep(new NamedBean(type, name));
    }
  }

  public final Object stubbing(TypeTerm type) {
    assert proxy != null : "Expected non-null mockito";
    assert type.asClass().isPresent()
        : new StringBuilder().append("Mocking requires a concrete type, got ").append(type).toString();
    try (var ignored = ExecutionContext.switchToCodeUnderOurControl()) {
      // The mock is created while the tool's own code is in control, so its construction is not
      // treated as code under test.
      return proxy.stub((Class<?>) type.asClass().get());
    }
  }

  public final IMockedStatic<?> staticStub(TypeTerm type) {
    assert proxy != null : "Expected non-null mockito";
    assert type.asClass().isPresent()
        : new StringBuilder().append("Static mocking requires a concrete type, got ").append(type).toString();
    try {
      try (var ignored = ExecutionContext.switchToCodeUnderOurControl()) {
        var result = proxy.staticStub((Class<?>) type.asClass().get());
        return result;
      }
    } catch (MockStaticException e) {
      throw new BaseException(new MockitoStaticMockingMessage(e));
    }
  }

  /**
   * Failures in reaching the method become an AssertionError carrying describeInvocation's text,
   * while an InvocationTargetException from the called code propagates unchanged.
   */
  public final Object invoke(ResolvedExecutable executable, List<Object> arguments)
      throws InvocationTargetException {
    try {
      // marks the try block as able to throw the checked exceptions caught below
      if (false) {
        throw (InstantiationException) null;
      }
      if (false) {
        throw (IllegalAccessException) null;
      }
      return invokeMethod(executable, null, arguments, false);
    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
      throw new AssertionError(describeInvocation(executable, arguments), e);
    }
  }

  /**
   * Builds text such as Can't invoke method m with Executable: add with parameters: a, b; with
   * arguments: (value: 1 of type java.lang.Integer, value: null of type null.
   */
  private static String describeInvocation(
      ResolvedExecutable executable, List<Object> arguments) {
    StringBuilder sb = new StringBuilder();
    sb.append("Can't invoke method ");
    sb.append(executable);
    sb.append(" with Executable: ");
    sb.append(executable.getExecutable().getName());
    sb.append(" with parameters: ");
    boolean first = true;
    for (var parameter : executable.getExecutable().getParameters()) {
      if (!first) {
        sb.append(", ");
      }
      sb.append(parameter.getName());
      first = false;
    }
    sb.append("; with arguments: (");
    first = true;
    for (var argument : arguments) {
      if (!first) {
        sb.append(", ");
      }
      sb.append("value: ");
      sb.append(argument);
      sb.append(" of type ");
      sb.append(argument == null ? "null" : argument.getClass().getTypeName());
      first = false;
    }
    return sb.toString();
  }

  public static Object nullValue() {
    return null;
  }

  public final Object invokeMethod(
      ResolvedExecutable executable,
      @Nullable Object receiver,
      List<Object> arguments,
      boolean isUnderTest)
      throws IllegalAccessException, InstantiationException, InvocationTargetException {
    Objects.requireNonNull(executable, "Need method to execute");
    Objects.requireNonNull(arguments, "Need method argument vector to execute");
    Executable method = executable.getExecutable();
    // ClassLoader.getSystemClassLoader is answered with the target class's loader rather than
    // being called, so the code sees the loader it was loaded from; this path needs a non-null
    // targetClass.
    if (method.getDeclaringClass() == ClassLoader.class
        && method.getName().equals("getSystemClassLoader")) {
      return targetClass.getClassLoader();
    } else {
      Consumer<RecordedValues> recorder =
          isUnderTest && capturing ? recorded -> this.recordedValues = recorded : null;
      // Calls under test run as the target class with the default context; helper calls run as
      // their own defining type with no context.
      Class<?> declaringClass = isUnderTest ? targetClass : executable.getDefiningType().getRawClass();
      return MethodInvoker.invoke2(
          method,
          declaringClass,
          filter,
          receiver,
          arguments.toArray(),
          isUnderTest ? defaultContext : null,
          null,
          isUnderTest,
          recorder);
    }
  }

  public final Object coerce(Object value, TypeTerm type) {
    Object result = value;
    // A char becomes its integer code only when the boxed target type is numeric; after one pass
    // it is an Integer, so the loop ends. For example, 'A' with target long becomes Integer 65 and
    // then 65L.
    while (result instanceof Character
        && TypeUtils2.isAssignable(ReflectionHelpers.toBoxedType(type), TypeUtils2.numberType)) {
      result = Integer.valueOf((int) ((Character) result).charValue());
    }
    // Numbers are narrowed or widened only for the six primitive types listed; any other target
    // type gets the value unchanged.
    if (result instanceof Number) {
      Number number = (Number) result;
      if (type.equals(TypeUtils2.intType)) {
        return number.intValue();
      } else if (type.equals(TypeUtils2.doubleType)) {
        return number.doubleValue();
      } else if (type.equals(TypeUtils2.longType)) {
        return number.longValue();
      } else if (type.equals(TypeUtils2.byteType)) {
        return number.byteValue();
      } else if (type.equals(TypeUtils2.shortType)) {
        return number.shortValue();
      } else if (type.equals(TypeUtils2.floatType)) {
        return number.floatValue();
      }
    }
    return result;
  }

  public final void assertArraysEqual(
      @Nullable Object actual, @Nullable Object expected, boolean polarity) {
    assert (actual == null || actual.getClass().isArray()) : "Array equality assertion - need array as actual value";
    assert (expected == null || expected.getClass().isArray()) : "Array equality assertion - need array as expected value";
    if (checking) {
      boolean notSame;
      // Two nulls compare as matching; one null against an array does not.
      if (actual == null || expected == null) {
        notSame = (actual == expected);
      } else {
        // The types of arrays must themselves be compatible
        if (!actual.getClass().getComponentType().equals(expected.getClass().getComponentType())) {
          // If types aren't the same, they must be unequal
          notSame = false;
        } else {
          // Otherwise, we can compare them using built-in functions
          if (actual.getClass().getComponentType().isPrimitive()) {
            // Arrays.equals needs the exact primitive array type, so each primitive component type
            // gets its own cast.
            if (actual.getClass().getComponentType().equals(char.class)) {
              notSame = Arrays.equals((char[]) actual, (char[]) expected);
            } else if (actual.getClass().getComponentType().equals(byte.class)) {
              notSame = Arrays.equals((byte[]) actual, (byte[]) expected);
            } else if (actual.getClass().getComponentType().equals(boolean.class)) {
              notSame = Arrays.equals((boolean[]) actual, (boolean[]) expected);
            } else if (actual.getClass().getComponentType().equals(short.class)) {
              notSame = Arrays.equals((short[]) actual, (short[]) expected);
            } else if (actual.getClass().getComponentType().equals(int.class)) {
              notSame = Arrays.equals((int[]) actual, (int[]) expected);
            } else if (actual.getClass().getComponentType().equals(long.class)) {
              notSame = Arrays.equals((long[]) actual, (long[]) expected);
            } else if (actual.getClass().getComponentType().equals(float.class)) {
              notSame = Arrays.equals((float[]) actual, (float[]) expected);
            } else if (actual.getClass().getComponentType().equals(double.class)) {
              notSame = Arrays.equals((double[]) actual, (double[]) expected);
            } else {
              throw new RuntimeException(
                  "assertArrayEquals: unreachable code was reached!*$!?");
            }
          } else {
            // Object arrays are compared element by element with equals, not deeply, so nested
            // arrays match only when they are the same instances.
            notSame = Arrays.equals((Object[]) actual, (Object[]) expected);
          }
        }
      }
      // The check fails when the match result equals polarity. For example, polarity false with
      // two equal int arrays gives true != false and passes, while two different arrays throw.
      if (notSame == polarity) {
        throw new ArrayMismatchException();
      }
    }
  }

  public final void checkEquality(Object actual, Object expected, boolean polarity) {
    if (checking) {
      // Throws when Objects.equals matches polarity, so polarity false asserts equality and
      // polarity true asserts inequality.
      boolean notSame = Objects.equals(actual, expected);
      if (notSame == polarity) {
        throw new EqualityException();
      }
    }
  }

  public final void checkSame(Object actual, Object expected, boolean polarity) {
    if (checking) {
      // Same rule as checkEquality, but with reference identity in place of equals.
      boolean notSame = actual == expected;
      if (notSame == polarity) {
        throw new IdentityException();
      }
    }
  }

  public final void checkInstanceOf(Object value, TypeTerm type, boolean polarity) {
    if (checking) {
      // A null value never counts as an instance, so with polarity false a null always throws.
      boolean notInstance = value != null && type.matches(c -> c.isAssignableFrom(value.getClass()));
      if (notInstance == polarity) {
        throw new InstanceException();
      }
    }
  }

  private static boolean isAccessible(Field field, String packageName) {
    // Synthetic fields are never treated as accessible, whatever their modifiers.
    return field != null
        && !field.isSynthetic()
        && isVisible(field.getModifiers(), CommonUtil.getPackageName(field.getDeclaringClass()), packageName);
  }

  private static boolean isVisible(int modifiers, String declaringPackage, String packageName) {
    // In the same package any non-private member is visible, so package-private and protected
    // fields count too; from another package only public ones do.
    if (declaringPackage.equals(packageName)) {
      return !Modifier.isPrivate(modifiers);
    } else {
      return Modifier.isPublic(modifiers);
    }
  }

  public final RecordedValues getRecordedValues() {
    return recordedValues;
  }

  public final MockInvocationRecorder getInvocationRecorder() {
    if (proxy != null) {
      return proxy.getMockInvocationRecorder();
    } else {
      // Without a proxy a new default recorder is returned on each call, so nothing recorded on it
      // is shared between calls.
      return new DefaultInvocationRecorder();
    }
  }

  /**
   * Checking on and capturing off unless changed; the built Mocker ignores the test class and
   * extracted values and uses a no-op step listener.
   */
  public static final class Builder implements MockerFactory {
    private boolean checking = true;
    private boolean capturing = false;

    public final Builder setChecking(boolean setting) {
      checking = setting;
      return this;
    }

    public final Builder setCapturing(boolean setting) {
      capturing = setting;
      return this;
    }

    @Override
    public final Mocker create(
        TirTestClass testClass,
        List<AttributeValue> extractedValues,
        ClassTypeTerm typeTerm,
        RecordingFilter filter) {
      return Mocker.create(
          checking,
          capturing,
          typeTerm.getRawClass(),
          filter,
          new NoOpStepListener());
    }
  }

  /**
   * checking gates every check and verification, and capturing gates recording of values from
   * calls under test.
   */
  private final boolean checking;
  private final boolean capturing;
  /**
   * The package that readField and readStaticField use to decide visibility; empty until
   * setPackageName is called.
   */
  private String packageName = "";
  /**
   * Set only by invokeMethod's capture callback; null until a captured call under test completes.
   */
  private RecordedValues recordedValues;
  private Class<?> targetClass;
  private final RecordingFilter filter;
  @Nullable private MockitoProxy proxy;
  @Nullable private final StepListener delegate;
}
