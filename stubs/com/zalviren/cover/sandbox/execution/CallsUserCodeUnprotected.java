// Plain stand-in for the host: marks a method that runs user code outside the sandbox's
// protection. A marker only.
package com.zalviren.cover.sandbox.execution;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface CallsUserCodeUnprotected {
}
