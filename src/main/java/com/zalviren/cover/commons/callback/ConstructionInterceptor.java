package com.zalviren.cover.commons.callback;

import com.zalviren.cover.commons.function.CompositeConsumer;

import java.util.function.Consumer;

/**
 * Receives each instance made by a mocked construction: the callback first, then every consumer
 * added to it.
 */
public final class ConstructionInterceptor extends CompositeConsumer<Object> {
  /**
   * A no-op default lets accept run before any callback is set.
   */
  private Consumer<Object> callback = instance -> {};

  public final void setCallback(final Consumer<Object> callback) {
    this.callback = callback;
  }

  @Override
  public final void accept(final Object instance) {
    // The callback runs first. An exception thrown from it stops the added consumers from being
    // reached.
    callback.accept(instance);
    super.accept(instance);
  }
}
