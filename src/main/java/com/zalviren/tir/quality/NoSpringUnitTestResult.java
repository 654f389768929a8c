/*
 * Quality result for the noSpringUnitTest quality; its JSON also holds the wrapped message's
 * jsonOf output under reason, so a null message fails in toJson.
 */
package com.zalviren.tir.quality;

import com.zalviren.cover.message.BaseMessage;

import org.json.simple.JSONObject;

public final class NoSpringUnitTestResult implements QualityResult {
  private final BaseMessage message;

  public NoSpringUnitTestResult(BaseMessage message) {
    this.message = message;
  }

  @Override
  public final JSONObject toJson() {
    final JSONObject toRet = new JSONObject();
    toRet.put("quality","noSpringUnitTest");
    toRet.put("reason", message.jsonOf());
    return toRet;
  }
}
