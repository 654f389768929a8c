package com.zalviren.cover.commons.stream;

import com.zalviren.cover.commons.adt.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Helpers for streams. Every zip pairs elements by position and stops at the shorter input. */
public final class StreamUtils {
  private StreamUtils() {}

  public static <A, B> Stream<Pair<A, B>> zip(final A[] left, final B[] right) {
    return IntStream.range(0, Math.min(left.length, right.length))
        .mapToObj(i -> Pair.of(left[i], right[i]));
  }

  public static <A, B> Stream<Pair<A, B>> zip(final List<A> left, final List<B> right) {
    return IntStream.range(0, Math.min(left.size(), right.size()))
        .mapToObj(i -> Pair.of(left.get(i), right.get(i)));
  }

  public static <A, B> Stream<Pair<A, B>> zip(final Stream<A> left, final Stream<B> right) {
    final Iterator<A> leftItems = left.iterator();
    final Iterator<B> rightItems = right.iterator();
    final Iterator<Pair<A, B>> pairs =
        new Iterator<Pair<A, B>>() {
          @Override
          public boolean hasNext() {
            return leftItems.hasNext() && rightItems.hasNext();
          }

          @Override
          public Pair<A, B> next() {
            return Pair.of(leftItems.next(), rightItems.next());
          }
        };
    return StreamSupport.stream(
        Spliterators.spliteratorUnknownSize(pairs, Spliterator.ORDERED), false);
  }

  /** A stream of the one value, or an empty stream if it is null. */
  public static <T> Stream<T> ofNullable(final T value) {
    return value == null ? Stream.empty() : Stream.of(value);
  }

  /** A stream of the optional's value, or an empty stream if it is empty. */
  public static <T> Stream<T> stream(final Optional<T> value) {
    return value.map(Stream::of).orElseGet(Stream::empty);
  }

  /** A one-shot iterable over the stream's elements. */
  public static <T> Iterable<T> iterable(final Stream<T> stream) {
    return stream::iterator;
  }
}
