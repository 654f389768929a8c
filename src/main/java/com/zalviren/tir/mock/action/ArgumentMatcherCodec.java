/*
 * Decodes a JSON array of argument-matcher objects into answer-matcher instances, in array order.
 * Class names and type arguments are resolved through the static helpers of TirLoader and the
 * given resolver, while immediate matchers reuse already-decoded steps looked up by name.
 */
package com.zalviren.tir.mock.action;

import static com.zalviren.tir.TirLoader.parseArgumentLists;
import static com.zalviren.tir.TirLoader.resolveClassType;

import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * ImmediateMatcher and IsAMatcher here are the imported matchers.answers classes, not this
 * package's, because single-type imports shadow same-package types.
 */
public final class ArgumentMatcherCodec {
  /**
   * Inverse of JSONDump's matcher list. "isa" and "any" resolve their class name and type
   * arguments through typeResolver; "immediate" looks up its step expression, which must be an
   * ImmediateExpr or a ClassCastException follows. Other kinds throw IllegalArgumentException.
   */
  public static List<AbstractMatcher> fromJson(
      final JSONArray argumentArray, final Map<String, Step> expressionMapping,
      final TypeResolver2 typeResolver) {
    final List<AbstractMatcher> returnList = new ArrayList<>();
    for (final Object argumentRaw : argumentArray) {
      // Each element must be a JSONObject, or the cast throws ClassCastException.
      final JSONObject argumentObject = (JSONObject) argumentRaw;
      // A missing "kind" makes kind null, so the equals call below throws NullPointerException.
      final String kind = (String) argumentObject.get("kind");
      // The class name is resolved together with its parsed type-argument lists, then wrapped as a
      // TypeTerm; the two flags are read as Boolean objects.
      if (kind.equals("isa")) {
        returnList.add(
            new IsAMatcher(TypeTerm.fromSpec(resolveClassType((String) argumentObject.get("class"),
                parseArgumentLists((JSONArray) argumentObject.get("typeArguments"), typeResolver), typeResolver)),
                (Boolean) argumentObject.get("isVarArgs"), (Boolean) argumentObject.get("isNullObserved")));
      } else if (kind.equals("any")) {
        // Decoded like "isa" but without the isNullObserved flag.
        returnList.add(
            new AnyInstanceMatcher(TypeTerm.fromSpec(resolveClassType((String) argumentObject.get("class"),
                parseArgumentLists((JSONArray) argumentObject.get("typeArguments"), typeResolver), typeResolver)),
                (Boolean) argumentObject.get("isVarArgs")));
      } else if (kind.equals("immediate")) {
        // The step is found by name; an unmapped name yields null, and casting null succeeds, so
        // the matcher then wraps null.
        final Step step = expressionMapping.get(argumentObject.get("step"));
        returnList.add(
            new ImmediateMatcher((ImmediateExpr) step));
      } else {
        throw new IllegalArgumentException(
            "Encountered an unknown kind of WhenArgumentMatcher: " + kind);
      }
    }
    return returnList;
  }
}
