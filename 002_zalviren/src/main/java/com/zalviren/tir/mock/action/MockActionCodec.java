package com.zalviren.tir.mock.action;

import com.zalviren.tir.TirProgram;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.mock.action.json.MockActionJsonWriter;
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
   * Each step becomes one JSON object in input order; Return and Throw steps store the name
   * stepMapping gives their expression, null if unmapped.
   */
  public static JSONArray toJson(
      final List<MockAction> steps,
      final Map<Expression, String> stepMapping) {
    final MockActionJsonWriter jsonWriter = new MockActionJsonWriter(stepMapping);
    final JSONArray stepList = new JSONArray();
    steps.stream()
        .map(step -> (JSONObject) step.accept(jsonWriter))
        .forEach(stepList::add);
    return stepList;
  }

  /**
   * Inverse of toJson: kinds must be "return", "throw", "doNothing" or "callRealMethod", else
   * IllegalArgumentException. A missing "kind" throws NullPointerException; an unmapped step name
   * yields an action holding null.
   */
  public static List<MockAction> fromJson(
      final JSONArray stepsArray,
      final Map<String, Expression> expressionMapping) {
    final List<MockAction> mockActions = new ArrayList<>();
    for (final Object stepRaw : stepsArray) {
      final JSONObject stepObject = (JSONObject) stepRaw;
      final String kind = (String) stepObject.get("kind");
      if (kind.equals("return")) {
        mockActions.add(
            new ReturnAction(expressionMapping.get(stepObject.get("step"))));
      } else if (kind.equals("throw")) {
        mockActions.add(
            new ThrowAction(expressionMapping.get(stepObject.get("step"))));
      } else if (kind.equals("doNothing")) {
        mockActions.add(
            new DoNothingAction());
      } else if (kind.equals("callRealMethod")) {
        mockActions.add(
            new CallRealMethodAction());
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
   * Derives the rendered class and method names for the method under test, with the package taken
   * from its raw class.
   */
  public static MockActionCodec forMethod(
      final TirProgram program,
      final Template classCodec,
      final Template methodCodec) {
    final String packageName = CommonUtil.getPackageName(program.getMutType().getType().getRawClass());
    final String rawSimpleName = program.getMutType().getType().getSimpleName2();

    // Walks outward to the top-level class, collecting nested simple names innermost first.
    Class<?> classToRender = program.getMutType().getType().getRawClass();
    final List<String> classNames = new ArrayList<>();
    while (classToRender.getEnclosingClass()!=null) {
      classNames.add(classToRender.getSimpleName());
      classToRender = classToRender.getEnclosingClass();
    }
    // Reversed to outermost first, e.g. for Outer.Mid.Inner this gives [Mid, Inner], joined below
    // as "Mid_Inner"; empty for a top-level class.
    Collections.reverse(classNames);

    // Render the `className` and `methodName` placeholders in the code via the provided Templates.
    final Map<String, String> params = new HashMap<>();
    // Uses the top-level class name, not the nested one, since the loop above leaves classToRender
    // at the outermost class.
    params.put("CLASS_NAME", classToRender.getSimpleName());
    final String className = classCodec.render(params);

    final Map<String, String> methodParams = new HashMap<>();
    final Executable method = program.getMutType().getMethod();
    // Constructors have no usable method name, so a fixed "constructor" is substituted.
    methodParams.put("METHOD_NAME", method instanceof Constructor
        ? "constructor"
        : method.getName());
    methodParams.put("INNER_CLASS_NAME", String.join("_", classNames));
    final String methodName = methodCodec.render(methodParams);
    return new MockActionCodec(className, methodName, packageName, rawSimpleName);
  }
}
