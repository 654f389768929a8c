// Plain stand-in for the host: the sandbox control. No sandbox is built here; it reports itself
// enabled, and its step hooks do nothing.
package com.zalviren.cover.sandbox.control;

public final class SandboxControl {
    private SandboxControl() {
    }

    public static boolean isEnabled() {
        return true;
    }

    /** Called after each executed step. */
    public static void afterStep() {
    }

    /** Called at checkpoints inside a step. */
    public static void checkpoint() {
    }
}
