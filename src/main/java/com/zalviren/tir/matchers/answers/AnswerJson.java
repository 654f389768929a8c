/*
 * Serializes answers to a JSON array, in list order, by having each answer accept one shared
 * JsonStepWriter built from the local-variable names and casting each result to JSONObject.
 */
package com.zalviren.tir.matchers.answers;

import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.json.JsonStepWriter;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class AnswerJson {
  public static JSONArray toJson(
      List<AbstractAnswer> answers, Map<Step, String> localVariables) {
    final JsonStepWriter visitor = new JsonStepWriter(localVariables);
    final JSONArray jsonAnswers = new JSONArray();
    answers.stream()
        .map(answer -> (JSONObject) answer.accept(visitor))
        .forEach(jsonAnswers::add);
    return jsonAnswers;
  }
}
