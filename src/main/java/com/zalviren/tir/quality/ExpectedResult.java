/*
 * Quality result whose JSON is only the quality field set to expected.
 */
package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

public final class ExpectedResult implements QualityResult {
  @Override
  public final JSONObject toJson() {
    final JSONObject toRet = new JSONObject();
    toRet.put("quality","expected");
    return toRet;
  }
}
