package com.zalviren.tir;

import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** Information about the arrange/act/assert sections of a method or block of steps. */
public class ArrangeActAssertSections {
  // Sections in the order in which they occur in the block
  private final List<PhaseSteps> sections;

  public ArrangeActAssertSections(List<PhaseSteps> sections) {
    this.sections = sections;
  }

  /**
   * Splits the direct children into ARRANGE, ACT and ASSERT sections in order; empty sections are
   * never emitted. Steps after an ASSERT run that are neither act nor nested end the phase (null)
   * and become ARRANGE unless an act step follows.
   */
  public static ArrangeActAssertSections splitIntoSections(
      StepBlock steps, List<? extends Step> actSteps) {
    // Remember each time an ACT or ASSERT phase starts, and when it ends.
    List<PhaseSteps> phaseList = new ArrayList<>();
    // The walk always starts in ARRANGE; a null phase means the steps seen belong to no phase yet.
    PhaseSteps.Phase phase = PhaseSteps.Phase.ARRANGE;
    List<Step> sectionSteps = new ArrayList<>();
    List<Step> assertSteps = new ArrayList<>();
    for (Step step : steps.getChildren()) {
      if (phase == PhaseSteps.Phase.ARRANGE) {
        // Assumption: if step is nested, then it is a user assertion block, which should not be in arrange
        assert !(step instanceof Nested)
            : "Assertions should not be in arrange section";

        // Membership in actSteps uses List.contains, so it follows Step.equals, not identity.
        if (actSteps.contains(step)) {
          phase = PhaseSteps.Phase.ACT;
          if (!sectionSteps.isEmpty()) {
            phaseList.add(
                new PhaseSteps(PhaseSteps.Phase.ARRANGE, new StepBlock(sectionSteps)));
            sectionSteps = new ArrayList<>();
          }
        }
      } else if (phase == PhaseSteps.Phase.ACT) {
        // Each ACT section ends at the next step, so consecutive act steps each get their own ACT
        // section.
        if (step instanceof Nested) {
          phase = PhaseSteps.Phase.ASSERT;
        } else if (!actSteps.contains(step)) {
          phase = null;
        }
        // Any step following an act step closes the current ACT section
        phaseList.add(new PhaseSteps(PhaseSteps.Phase.ACT, new StepBlock(sectionSteps)));
        sectionSteps = new ArrayList<>();
      } else if (phase == PhaseSteps.Phase.ASSERT) {
        if (actSteps.contains(step)) {
          phase = PhaseSteps.Phase.ACT;
          // Nested blocks gathered since the ACT ended are folded into the pending assert steps
          // before the next ACT closes them.
          assertSteps.addAll(sectionSteps);
          sectionSteps.clear();
          if (!assertSteps.isEmpty()) {
            phaseList.add(
                new PhaseSteps(PhaseSteps.Phase.ASSERT, new StepBlock(assertSteps)));
            assertSteps = new ArrayList<>();
          }
        } else if (!(step instanceof Nested)) {
          phase = null;
          assertSteps.addAll(sectionSteps);
          sectionSteps.clear();
        }
      } else {
        if (actSteps.contains(step)) {
          phase = PhaseSteps.Phase.ACT;
          if (!assertSteps.isEmpty()) {
            // Pending assert steps are closed before the next act section
            phaseList.add(
                new PhaseSteps(PhaseSteps.Phase.ASSERT, new StepBlock(assertSteps)));
            assertSteps = new ArrayList<>();
          }
          // If there are steps in the current section before an act we imply the
          // current steps must be arranged
          if (!sectionSteps.isEmpty()) {
            phaseList.add(
                new PhaseSteps(PhaseSteps.Phase.ARRANGE, new StepBlock(sectionSteps)));
            sectionSteps = new ArrayList<>();
          }
        } else if (step instanceof Nested) {
          phase = PhaseSteps.Phase.ASSERT;
        }
      }
      // Every step is added after the phase switch, so the step that opens a section is its first
      // member.
      sectionSteps.add(step);
    }
    // A block ending in ASSERT still holds its last assertions in sectionSteps; they join the
    // pending asserts here.
    if (phase == PhaseSteps.Phase.ASSERT) {
      assertSteps.addAll(sectionSteps);
      sectionSteps.clear();
    }
    if (!assertSteps.isEmpty()) {
      phaseList.add(new PhaseSteps(PhaseSteps.Phase.ASSERT, new StepBlock(assertSteps)));
    }
    if (!sectionSteps.isEmpty()) {
      // Trailing steps outside of any phase count as arrange steps
      phaseList.add(
          new PhaseSteps(
              phase == null ? PhaseSteps.Phase.ARRANGE : phase, new StepBlock(sectionSteps)));
    }
    return new ArrangeActAssertSections(phaseList);
  }

  public final List<PhaseSteps> getSections() {
    return sections;
  }

  /** Tells whether a section of the given phase exists. */
  public final boolean containsPhase(PhaseSteps.Phase phase) {
    return sections.stream().anyMatch(section -> section.getPhase() == phase);
  }

  /** Finds the first section that contains the given step. */
  public final Optional<PhaseSteps> findSectionOf(Step step) {
    // Matches by identity across all descendants, so nested steps are found in their enclosing
    // section.
    return sections.stream()
        .filter(section -> section.getSteps().getAllDescendants().stream()
                .anyMatch(match -> match == step))
        .findFirst();
  }

  /** Tells whether the given step is an ACT step or not. Unknown steps return false. */
  public final boolean isFlaggedStep(Step step) {
    return findSectionOf(step).map(PhaseSteps::isAct).orElse(Boolean.FALSE);
  }

  /** Tells whether the given step is an ASSERT step or not. Unknown steps return false. */
  public boolean isFlaggedSectionStep(Step step) {
    return findSectionOf(step).map(PhaseSteps::isAssert).orElse(Boolean.FALSE);
  }

  /** Returns a string describing the sections of the analyzed block. */
  public final String describeSections() {
    return sections.stream()
        .map(PhaseSteps::toString)
        .collect(Collectors.joining(", "));
  }
}
