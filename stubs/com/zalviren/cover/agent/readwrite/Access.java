// Plain stand-in for the host: one field read or write the agent records. The stand-in
// recorder records none, so none is ever made.
package com.zalviren.cover.agent.readwrite;

public final class Access {
    private Access() {
    }
}
