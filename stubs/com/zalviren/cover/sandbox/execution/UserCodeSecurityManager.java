// Plain stand-in for the host: the security manager that records the user code's policy
// violations. No security manager is installed, so there are never any violations.
package com.zalviren.cover.sandbox.execution;

import java.util.Collections;
import java.util.List;

public enum UserCodeSecurityManager {
    INSTANCE;

    /** The violations recorded so far: always none. */
    public List<String> getViolations() {
        return Collections.emptyList();
    }
}
