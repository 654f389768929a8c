package com.zalviren.cover.commons.function;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A consumer that hands each value to every consumer added to it, in the order they were added. */
public class CompositeConsumer<T> implements Consumer<T> {
  /**
   * Copy-on-write lets a consumer be added while accept is iterating, even from inside a consumer.
   * The loop already running doesn't see the new one.
   */
  private final List<Consumer<? super T>> consumers = new CopyOnWriteArrayList<>();

  public final void add(final Consumer<? super T> consumer) {
    consumers.add(consumer);
  }

  @Override
  public void accept(final T value) {
    for (final Consumer<? super T> consumer : consumers) {
      consumer.accept(value);
    }
  }
}
