/*
 * Signals that a method could not be turned into steps, and collects the textual dump of the
 * instructions visited before the failure.
 */
package com.zalviren.tir.extraction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class ExtractionException extends RuntimeException {
  @Nullable private final List<String> instructions = new ArrayList<>();

  public ExtractionException(String message) {
    super(message);
  }

  public final void addInstruction(String instruction) {
    instructions.add(instruction);
  }

  public final String getInstructions() {
    // Joins the collected lines with no separator.
    return instructions.stream().collect(Collectors.joining());
  }
}
