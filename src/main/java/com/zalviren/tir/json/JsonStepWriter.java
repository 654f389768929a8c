/*
 * Each visit method turns one answer kind into a JSONObject tagged with a "kind" string. Answers
 * that point at a step also carry that step's name, looked up in the map given at construction.
 */
package com.zalviren.tir.json;

import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AnswerVisitor;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThenAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;

import java.util.Map;

import org.json.simple.JSONObject;

public final class JsonStepWriter implements AnswerVisitor {
    /**
     * The map is stored by reference, so later changes to the caller's map show up in later
     * output.
     */
    private Map<Step, String> stepNames;

    public JsonStepWriter(Map<Step, String> stepNames) {
        this.stepNames = stepNames;
    }

    /**
     * The json-simple JSONObject extends a raw HashMap, so each put is an unchecked call.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object visitThenAnswer(ThenAnswer answer) {
        JSONObject json = new JSONObject();
        json.put("kind", "updateJdbcKeyHolder");
        // A key missing from the map gives a null "step" value rather than an error.
        json.put("step", this.stepNames.get(answer.keyMatcher));
        return json;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visitThrow(ThrowAnswer answer) {
        JSONObject json = new JSONObject();
        json.put("kind", "throw");
        json.put("step", this.stepNames.get(answer.value));
        return json;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visitReturn(ReturnAnswer answer) {
        JSONObject json = new JSONObject();
        json.put("kind", "return");
        json.put("step", this.stepNames.get(answer.value));
        return json;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visitDoNothing(DoNothingAnswer answer) {
        // No step is involved, so only the kind tag is written.
        JSONObject json = new JSONObject();
        json.put("kind", "doNothing");
        return json;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object visitCallRealMethod(CallRealMethodAnswer answer) {
        JSONObject json = new JSONObject();
        json.put("kind", "callRealMethod");
        return json;
    }
}
