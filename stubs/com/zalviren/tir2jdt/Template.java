// Replacement for outside code: a name template, rendered from named values (CLASS_NAME,
// METHOD_NAME, INNER_CLASS_NAME, ...). The caller supplies the rendering, e.g.
// params -> "Test" + params.get("CLASS_NAME").
package com.zalviren.tir2jdt;

import java.util.Map;

@FunctionalInterface
public interface Template {
    String render(Map<String, String> params);
}
