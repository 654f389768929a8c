package com.zalviren.cover.commons.stream;

import com.google.common.collect.Streams;
import com.zalviren.cover.commons.adt.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Helpers for streams. Every zip pairs elements by position and stops at the shorter input. */
public final class StreamUtils {
  private StreamUtils() {}

  public static <A, B> Stream<Pair<A, B>> zip(final A[] left, final B[] right) {
    // Arrays.asList wraps the arrays without copying, so writes made before the stream is consumed
    // still show.
    return zip(Arrays.asList(left), Arrays.asList(right));
  }

  public static <A, B> Stream<Pair<A, B>> zip(final List<A> left, final List<B> right) {
    // Example: lists of sizes 3 and 5 give 3 pairs, and the last two right elements are never
    // read.
    return IntStream.range(0, Math.min(left.size(), right.size()))
        .mapToObj(i -> Pair.of(left.get(i), right.get(i)));
  }

  public static <A, B> Stream<Pair<A, B>> zip(final Stream<A> left, final Stream<B> right) {
    // Guava's Streams.zip likewise stops at the shorter stream.
    return Streams.zip(left, right, Pair::of);
  }

  /** A stream of the one value, or an empty stream if it is null. */
  public static <T> Stream<T> ofNullable(final T value) {
    return Stream.ofNullable(value);
  }

  /** A stream of the optional's value, or an empty stream if it is empty. */
  public static <T> Stream<T> stream(final Optional<T> value) {
    return value.stream();
  }

  /** A one-shot iterable over the stream's elements. */
  public static <T> Iterable<T> iterable(final Stream<T> stream) {
    // Each iteration asks the same stream for an iterator again, so a second iteration throws
    // IllegalStateException.
    return stream::iterator;
  }
}
