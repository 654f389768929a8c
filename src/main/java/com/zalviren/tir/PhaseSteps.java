package com.zalviren.tir;

/**
 * Wrapper Containing arrange, act or assert steps and the phase itself.
 */
public final class PhaseSteps {

    /**
     * Enum types of phases.
     */
    public enum Phase {
        ARRANGE,
        ACT,
        ASSERT
    }

    /**
     * The constructor takes a StepBlock but stores it as a NodeList, so callers get only the
     * NodeList view.
     */
    private final Phase phase;
    private final NodeList steps;

    public PhaseSteps( final Phase phase, final StepBlock steps ) {
        this.phase = phase;
        this.steps = steps;
    }

    /** True if this is arrange phase. */
    public final boolean isArrange() { return phase == Phase.ARRANGE; }

    /** True if this is act phase. */
    public final boolean isAct() { return phase == Phase.ACT; }

    /** True if this is assert phase. */
    public final boolean isAssert() { return phase == Phase.ASSERT; }

    /** Returns steps contained in this section. */
    public final NodeList getSteps() { return steps; }

    /** Returns the phase of the section. */
    public final Phase getPhase() { return phase; }

    @Override
    public final String toString() { return phase.toString() + " with " + steps.size2() + " steps"; }
}
