package com.zalviren.tir.execute;

import com.zalviren.cover.agent.coverage.ClassCoverageRecording;
import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.commons.guard.UserCodeGuard;
import com.zalviren.util.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.runtime.overrides.ReturnValueOverrides;
import com.zalviren.fuzztest.shared.CriticalSection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Reflective invocation with the owner's class loader set as context loader and optional coverage,
 * value and access recording.
 */
public final class MethodInvoker {
    /**
     * Reflectively invokes the given method or constructor, optionally recording coverage, accesses and values.
     *
     * @param point              the executable to be invoked
     * @param ownerType          the type whose class loader is used during the invocation and whose values are recorded
     * @param filter             the filter to apply when recording coverage
     * @param ownerObject        the object on which to invoke the method, or null for static methods and
     *                           constructors
     * @param arguments          the args as to be passed into the method
     * @param writeRecorder      the AccessRecording to record the writes or null when not needed
     * @param readRecorder       the AccessRecording to record the reads or null when not needed
     * @param recordCoverage     whether to record coverage for later analysis
     * @param valuesConsumer     the consumer to receive field values recorded during invocation
     * @return the value registered for the executable if present, otherwise the result of the invocation
     */
    public static Object invoke2(Executable point,
                                              Class<?> ownerType,
                                              @Nullable final RecordingFilter filter,
                                  @Nullable Object ownerObject,
                                              Object[] arguments,
                                              @Nullable AccessRecording writeRecorder,
                                              @Nullable AccessRecording readRecorder,
                                              boolean recordCoverage,
                                              @Nullable Consumer<com.zalviren.cover.agent.readwrite.Runtime.RecordedValues> valuesConsumer) {
        Object returned;
        Executable accessible = makeAccessible(point);
        Thread thread = Thread.currentThread();
        ClassLoader oldContextClassLoader = thread.getContextClassLoader();
        // The context loader is restored in the finally block, even when the invocation throws.
        thread.setContextClassLoader(ownerType.getClassLoader());
        // A null resource is allowed in try-with-resources and is simply not closed, which is how
        // each optional recording is turned off.
        try (CriticalSection instrumentationCriticalSection = recordCoverage ? new ClassCoverageRecording(filter) : null) {
            // On close it stops value recording and passes the values to the consumer. Value
            // recording is started only when a consumer is given.
            try (CriticalSection valuesCriticalSection = valuesConsumer == null ? null : () -> {
                com.zalviren.cover.agent.readwrite.Runtime.RecordedValues recordedValues = com.zalviren.cover.agent.readwrite.Runtime.stopRecordingValues();
                recordedValues.print();
                valuesConsumer.accept(recordedValues);
            }) {
                if (valuesCriticalSection != null) {
                    com.zalviren.cover.agent.readwrite.Runtime.startRecordingValues(ownerType);
                }
                try (UserCodeGuard critical = new UserCodeGuard()) {
                    // Writes are recorded outside reads, and resources close in reverse order, so
                    // read recording stops before write recording.
                    try (CriticalSection writesCritical = writeRecorder == null ? null : () -> writeRecorder.stopRecordingWrites()) {
                        if (writesCritical != null) {
                            writeRecorder.startRecordingWrites();
                        }
                        try (CriticalSection readsCritical = readRecorder == null ? null : () -> readRecorder.stopRecordingReads()) {
                            if (readsCritical != null) {
                                readRecorder.startRecordingReads();
                            }
                            if (accessible instanceof java.lang.reflect.Method) {
                                returned = ((java.lang.reflect.Method) accessible).invoke(ownerObject, arguments);
                            } else {
                                returned = ((Constructor<?>) accessible).newInstance(arguments);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Whatever the invocation throws, including InvocationTargetException from reflection,
            // is rethrown unchanged and unchecked.
            throw rethrow(t);
        } finally {
            thread.setContextClassLoader(oldContextClassLoader);
        }
        // A registered override for the executable replaces the actual return value. The real call
        // still runs first, with its side effects.
        return ReturnValueOverrides.find(MethodSignature.of(point)).orElse(returned);
    }

    /**
     * Because of the unchecked cast, checked throwables pass through undeclared. The return type
     * only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t; // unchecked cast lets checked throwables pass through undeclared
    }

    /**
     * Tries it's best to find a {@link Executable} with the same signature as the given {@link Executable}
     * that is also publicly accessible or uses {@link Executable#setAccessible(boolean)}
     * when an accessible {@link Executable} cannot be found.
     */
    public static Executable makeAccessible(Executable e) {
        if (isPubliclyAccessible(e.getDeclaringClass()) && Modifier.isPublic(e.getModifiers())) {
            return e;
        }

        // constructors, static and non-public methods are not looked up in supertypes
        if (e instanceof Constructor || Modifier.isStatic(e.getModifiers()) || !Modifier.isPublic(e.getModifiers())) {
            e.setAccessible(true);
            return e;
        }

        // search for a superclass/interface and matching public candidate
        final Stack<Class<?>> types = new Stack<>();
        final Set<Class<?>> seenTypes = new LinkedHashSet<>();
        types.push(e.getDeclaringClass());
        final String name = ((Method)e).getName();
        final Class<?>[] signature = e.getParameterTypes();
        while(!types.isEmpty()) {
            Class<?> currentType = types.pop();
            // Interfaces reachable along several paths are visited only once.
            if (seenTypes.add(currentType)) { // visit each type only once
                if (isPubliclyAccessible(currentType)) { // inaccessible classes cannot provide accessible methods
                    // The first match found in depth-first order wins, for example a public
                    // interface that declares the same name and parameter types.
                    Optional<Method> match = Arrays.stream(currentType.getMethods())
                        .filter((Method candidate) -> candidate.getName().equals(name) && Arrays.equals(candidate.getParameterTypes(), signature)).findFirst();
                    if (match.isPresent()) { // if we found a match, our public accessible proxy is found
                        return match.get();
                    }
                }

                // check superclass and interfaces for possible candidates
                if (currentType.getSuperclass() != null) {
                    types.push(currentType.getSuperclass());
                }
                ReflectionLookup.getInterfaces(currentType).stream().forEach(types::push);
            }
        }

        e.setAccessible(true);
        return e;
    }

    /**
     * A class counts as publicly accessible only if it and every class it is nested in are public
     * and none of them is anonymous or local.
     */
    private static boolean isPubliclyAccessible(Class<?> c) {
        Class<?> current = c;
        while (current != null) { // walk up the chain of declaring classes
            if (current.isAnonymousClass() // not accessible
                    || current.isLocalClass()
                    || !Modifier.isPublic(current.getModifiers())) {
                // if any of the classes in the declaring chain is not public, the class is not publicly accessible
                return false;
            }
            current = current.getDeclaringClass();
        }
        return true;
    }
}
