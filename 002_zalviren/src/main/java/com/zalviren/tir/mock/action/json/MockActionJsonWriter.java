/*
 * Visitor that serialises each mock action into a JSONObject with a "kind" tag; return and throw
 * also carry a "step" name looked up in the caller's expression-to-name map. The kind strings
 * match those that MockActionCodec.fromJson accepts.
 */
package com.zalviren.tir.mock.action.json;

import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.mock.action.CallRealMethodAction;
import com.zalviren.tir.mock.action.DoNothingAction;
import com.zalviren.tir.mock.action.MockActionVisitor;
import com.zalviren.tir.mock.action.ReturnAction;
import com.zalviren.tir.mock.action.ThrowAction;

import java.util.Map;

import org.json.simple.JSONObject;

public final class MockActionJsonWriter implements MockActionVisitor {
  /**
   * Shared with the caller and only read here; it must already contain the names of each step that
   * the actions reference.
   */
  private Map<Expression, String> steps;
  public MockActionJsonWriter(final Map<Expression, String> steps) {
    this.steps = steps;
  }

  @Override
  public final JSONObject visitThrow(final ThrowAction action) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("kind", "throw");
    // An unmapped step gives a null "step" value, which the reader turns back into an action
    // holding null.
    jsonObject.put("step", steps.get(action.step));
    return  jsonObject;
  }

  @Override
  public final JSONObject visitReturn(final ReturnAction action) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("kind", "return");
    jsonObject.put("step", steps.get(action.step));
    return jsonObject;
  }

  /**
   * Neither data-free action writes a "step" key, only its kind.
   */
  @Override
  public final JSONObject visitDoNothing(final DoNothingAction action) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("kind", "doNothing");
    return jsonObject;
  }

  @Override
  public final JSONObject visitCallRealMethod(final CallRealMethodAction action) {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("kind", "callRealMethod");
    return jsonObject;
  }
}
