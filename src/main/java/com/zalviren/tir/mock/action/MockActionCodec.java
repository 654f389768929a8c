/*
 * Turns JSON mock-action entries back into answer objects, resolving each step name through a map
 * of decoded steps. It also builds, for a program's act method, a package name plus a class name
 * and a method name rendered from templates. The three strings are fixed at construction through
 * forMethod.
 */
package com.zalviren.tir.mock.action;

import com.zalviren.tir.Tir;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;
import com.zalviren.tir2jdt.Template;
import com.zalviren.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MockActionCodec {
  public final String className;
  public final String methodName;
  public final String packageName;

  /**
   * Inverse of AnswerJson.toJson: kinds must be "return", "throw", "doNothing" or
   * "callRealMethod", else IllegalArgumentException. A missing "kind" throws NullPointerException;
   * an unmapped step name yields an action holding null.
   */
  public static List<AbstractAnswer> fromJson(
      final JSONArray stepsArray,
      final Map<String, Step> expressionMapping) {
    // Answers keep array order, one per element; a non-object element fails the cast with
    // ClassCastException.
    final List<AbstractAnswer> mockActions = new ArrayList<>();
    for (final Object stepRaw : stepsArray) {
      final JSONObject stepObject = (JSONObject) stepRaw;
      final String kind = (String) stepObject.get("kind");
      if (kind.equals("return")) {
        mockActions.add(
            new ReturnAnswer(expressionMapping.get(stepObject.get("step"))));
      } else if (kind.equals("throw")) {
        mockActions.add(
            new ThrowAnswer(expressionMapping.get(stepObject.get("step"))));
      } else if (kind.equals("doNothing")) {
        // Any "step" key on these kinds is ignored.
        mockActions.add(
            new DoNothingAnswer());
      } else if (kind.equals("callRealMethod")) {
        mockActions.add(
            new CallRealMethodAnswer());
      } else {
        throw new IllegalArgumentException(
            "Encountered an unknown kind of MockAction: " + kind);
      }
    }
    return mockActions;
  }

  private MockActionCodec(
      final String className,
      final String methodName,
      final String packageName,
      final String simpleClassName) {
    this.className = className;
    this.methodName = methodName;
    this.packageName = packageName;
  }

  /**
   * Reads everything from the program's act method; the two templates are rendered with separate
   * parameter maps, so each sees only its own placeholders.
   */
  public static MockActionCodec forMethod(
      final Tir program,
      final Template classCodec,
      final Template methodCodec) {
    // The package name comes from the raw class of the act method's defining type.
    final String packageName = CommonUtil.getPackageName(program.getActMethod().getDefiningType().getRawClass());
    final String rawSimpleName = program.getActMethod().getDefiningType().toSpec().getSimpleName2();

    Class<?> classToRender = program.getActMethod().getDefiningType().getRawClass();
    final List<String> classNames = new ArrayList<>();
    // Walks outward through enclosing classes, recording each nested name innermost first; the
    // top-level class is never added and is left in classToRender. Example: for Outer.Mid.Inner
    // the loop adds Inner, then Mid, and stops at Outer.
    while (classToRender.getEnclosingClass()!=null) {
      classNames.add(classToRender.getSimpleName());
      classToRender = classToRender.getEnclosingClass();
    }
    // Puts the chain outermost first, so the example becomes [Mid, Inner].
    Collections.reverse(classNames);

    // Render the `className` and `methodName` placeholders in the code via the provided Templates.
    final Map<String, String> params = new HashMap<>();
    // Uses the top-level class name, Outer in the example, even when the act method is declared in
    // a nested class.
    params.put("CLASS_NAME", classToRender.getSimpleName());
    final String className = classCodec.render(params);

    final Map<String, String> methodParams = new HashMap<>();
    final Executable method = program.getActMethod().getExecutable();
    // Constructor.getName returns the declaring class's binary name, so constructors are given the
    // fixed name "constructor" instead.
    methodParams.put("METHOD_NAME", method instanceof Constructor
        ? "constructor"
        : method.getName());
    // Joins the nested names with underscores, giving Mid_Inner in the example; for a top-level
    // class the list is empty.
    methodParams.put("INNER_CLASS_NAME", String.join("_", classNames));
    final String methodName = methodCodec.render(methodParams);
    return new MockActionCodec(className, methodName, packageName, rawSimpleName);
  }
}
