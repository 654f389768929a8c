/*
 * Visitor that turns each argument matcher into a JSONObject tagged by "kind", naming any
 * referenced expression through a caller-supplied expression-to-name map.
 */
package com.zalviren.tir.mock.action.json;

import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.mock.action.ArgumentMatcherVisitor;
import com.zalviren.tir.mock.action.ImmediateMatcher;
import com.zalviren.tir.mock.action.IsAMatcher;

import java.util.Map;

import org.json.simple.JSONObject;

public final class ArgumentMatcherJsonWriter implements ArgumentMatcherVisitor {
  /**
   * Names assigned to expressions; lookups use the expressions' equals and hashCode.
   */
  private Map<Expression, String> steps;

  public ArgumentMatcherJsonWriter(final Map<Expression, String> steps) {
    this.steps = steps;
  }

  @Override
  public final JSONObject visitIsA(final IsAMatcher matcher) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("kind", "isa");
    jsonObject.put("class", matcher.type.getInternalName());
    return jsonObject;
  }

  @Override
  public final JSONObject visitImmediate(final ImmediateMatcher matcher) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("kind", "immediate");
    // An expression absent from the map yields a null "step" value rather than an error.
    jsonObject.put("step", steps.get(matcher.value));
    return jsonObject;
  }
}
