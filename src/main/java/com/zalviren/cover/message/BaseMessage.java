package com.zalviren.cover.message;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/** A message explaining an outcome, with an optional cause; it can be written as JSON. */
public abstract class BaseMessage {
  private final String text;
  /**
   * Null when there is no cause; toString then gives just the text.
   */
  @Nullable private final Throwable cause;

  protected BaseMessage(final String text, @Nullable final Throwable cause) {
    this.text = text;
    this.cause = cause;
  }

  @Nullable
  public final Throwable getCause() {
    return cause;
  }

  /** The message as JSON: {"type": the message class's simple name, "message": the text}. */
  public final JSONObject jsonOf() {
    final JSONObject json = new JSONObject();
    // The runtime subclass name, e.g. "UnexpectedMessage", never "BaseMessage" since the class is
    // abstract.
    json.put("type", getClass().getSimpleName());
    // Uses toString, so the cause is included when present.
    json.put("message", toString());
    return json;
  }

  /** The text, followed by the cause if there is one. */
  @Override
  public String toString() {
    return cause == null ? text : text + ": " + cause;
  }
}
