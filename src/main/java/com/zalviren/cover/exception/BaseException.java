package com.zalviren.cover.exception;

import com.zalviren.cover.message.BaseMessage;

/** An exception built from a {@link BaseMessage}: its text and its cause. */
public class BaseException extends RuntimeException {
  /**
   * Text and cause both come from the message; a null message throws NullPointerException.
   */
  public BaseException(final BaseMessage message) {
    super(message.toString(), message.getCause());
  }
}
