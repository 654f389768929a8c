/*
 * A StepListener that does nothing: beforeStep always returns null, and begin and end are empty.
 */
package com.zalviren.tir.execute;

import com.zalviren.tir.NamedBean;

import javax.annotation.Nullable;

public final class NoOpStepListener implements StepListener {
    @Nullable
    @Override
    public final Object beforeStep(NamedBean step) {
        return null;
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void end() {
    }
}
