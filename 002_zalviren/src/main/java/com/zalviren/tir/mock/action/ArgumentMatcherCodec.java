package com.zalviren.tir.mock.action;

import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.mock.action.json.ArgumentMatcherJsonWriter;
import com.zalviren.tir.resolve.bind.TypeResolver2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class ArgumentMatcherCodec {
  /**
   * One JSON object per matcher in input order; immediate values are stored by the name
   * expressionMapping gives them.
   */
  public static JSONArray toJson(final List<ArgumentMatcher> inputs, final Map<Expression, String> expressionMapping) {
    final ArgumentMatcherJsonWriter jsonWriter = new ArgumentMatcherJsonWriter(expressionMapping);
    final JSONArray stepList = new JSONArray();
    inputs.stream()
        .map(arg -> (JSONObject) arg.accept(jsonWriter))
        .forEach(stepList::add);
    return stepList;
  }

  /**
   * Inverse of toJson. "isa" resolves its internal class name through typeResolver; "immediate"
   * looks up its step expression, which must be a ConstantExpression or a ClassCastException
   * follows. Other kinds throw IllegalArgumentException.
   */
  public static List<ArgumentMatcher> fromJson(
      final JSONArray argumentArray, final Map<String, Expression> expressionMapping,
      final TypeResolver2 typeResolver) {
    final List<ArgumentMatcher> returnList = new ArrayList<>();
    for (final Object argumentRaw : argumentArray) {
      final JSONObject argumentObject = (JSONObject) argumentRaw;
      final String kind = (String) argumentObject.get("kind");
      if (kind.equals("isa")) {
        returnList.add(
            new IsAMatcher(typeResolver.classType((String) argumentObject.get("class"))));
      } else if (kind.equals("immediate")) {
        final Expression step = expressionMapping.get(argumentObject.get("step"));
        returnList.add(
            new ImmediateMatcher((ConstantExpression) step));
      } else {
        throw new IllegalArgumentException(
            "Encountered an unknown kind of WhenArgumentMatcher: " + kind);
      }
    }
    return returnList;
  }
}
