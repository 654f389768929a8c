/*
 * Quality result whose JSON is only the quality field set to remoteAiTest.
 */
package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

public final class RemoteAiTestResult implements QualityResult {
  @Override
  public final JSONObject toJson() {
    final JSONObject toRet = new JSONObject();
    toRet.put("quality","remoteAiTest");
    return toRet;
  }
}
