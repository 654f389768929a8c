package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;

/** Mockito could not mock the static methods of a class. */
public final class MockitoStaticMockingMessage extends BaseMessage {
  /**
   * The text is fixed; the exception is kept as cause, so toString reads "text: cause".
   */
  public MockitoStaticMockingMessage(final MockStaticException cause) {
    super("Mockito cannot mock static methods here", cause);
  }
}
