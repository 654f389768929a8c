/*
 * Callbacks for a run: begin, end, and beforeStep, which may return a value or null.
 */
package com.zalviren.tir.execute;

import com.zalviren.tir.NamedBean;

import javax.annotation.Nullable;

public interface StepListener {
    @Nullable
    Object beforeStep(NamedBean step);

    void begin();

    void end();
}
