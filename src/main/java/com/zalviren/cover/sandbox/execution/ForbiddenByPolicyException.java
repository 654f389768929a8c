package com.zalviren.cover.sandbox.execution;

/** User code did something the sandbox policy forbids. */
public class ForbiddenByPolicyException extends SecurityException {
}
