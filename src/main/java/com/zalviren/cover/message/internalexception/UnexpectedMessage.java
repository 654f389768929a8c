package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessage;

/** A state the code did not expect to reach. */
public final class UnexpectedMessage extends BaseMessage {
  /**
   * Without a cause, toString and the JSON "message" are the bare text.
   */
  public UnexpectedMessage(final String text) {
    super(text, null);
  }

  /**
   * toString gives the text, a colon, then the cause.
   */
  public UnexpectedMessage(final String text, final Throwable cause) {
    super(text, cause);
  }
}
