package com.zalviren.tir.inspect;

import com.zalviren.util.MethodSignature;
import com.zalviren.cover.logging.StackTraces;
import com.zalviren.tir.typeterm.ClassTypeTerm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Interface to look for properties of a StackFrame. This allows us to describe stack frames in a
 * variety of useful ways.
 */
public interface StackFrameDescriber {

  /**
   * Find a description of an executable reference.
   *
   * @param executable the executable reference to be described
   * @return a List Strings that describe the executable reference, otherwise an empty List
   */
  List<String> describe(MethodSignature executable);

  /**
   * Find a description of a Class Type Term.
   *
   * @param destination the Class Type Term to be described
   * @return a List Strings that describe the Class Type Term, otherwise an empty List
   */
  List<String> describe(ClassTypeTerm destination);

  /**
   * Find a description of a Stack Trace Element.
   *
   * @param frame the Stack Trace Element to be described
   * @return a List Strings that describe the Stack Trace Element, otherwise an empty List
   */
  List<String> describe(StackTraceElement frame);

  /**
   * Find descriptions of all the stack frames in the Throwable.
   *
   * @param throwable the Throwable to be described
   * @return a List Strings that describe the Throwable, otherwise an empty List
   */
  default List<String> describeAll(Throwable throwable) {
    // Frames that yield the same description are collapsed with distinct(), keeping first-seen
    // order; frames with no description add nothing.
    return Arrays.stream(StackTraces.allFrames(throwable))
        .map(this::describe)
        .flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Returns true if one or more stack frames can be described.
   *
   * @param t the Throwable to check
   * @return true if one or more stack frames can be described otherwise false
   */
  default boolean matchesAny(Throwable t) {
    // Stops at the first describable frame; a throwable with no frames gives false.
    return Arrays.stream(StackTraces.allFrames(t)).anyMatch(this::matches);
  }

  /**
   * Determine whether a stack trace can be described.
   *
   * @param frame the Stack to check
   * @return true if the stack trace can be described otherwise false
   */
  default boolean matches(StackTraceElement frame) {
    // A frame counts as a match exactly when it has at least one description.
    return !describe(frame).isEmpty();
  }

  /* A describer that describes nothing. */
  StackFrameDescriber EMPTY = new StackFrameDescriber() {
    @Override
    public final List<String> describe(MethodSignature executable) {
      return Collections.emptyList();
    }

    @Override
    public final List<String> describe(ClassTypeTerm destination) {
      return Collections.emptyList();
    }

    @Override
    public final List<String> describe(StackTraceElement frame) {
      return Collections.emptyList();
    }
  };
}
