/*
 * Contract for a test quality outcome that serializes itself to JSON.
 */
package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

public interface QualityResult {
    JSONObject toJson();
}
