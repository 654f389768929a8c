/*
 * Builds a JSON tree of a Tir, holding its steps, act list, fields, annotations, method under test
 * and several flags. toJson first numbers each step of the step list as "#1", "#2" and so on, in
 * iteration order. It then makes a fresh StepJsonWriter for each child step, lets the step
 * dispatch to the matching visit overload through accept, and collects the object that results.
 * Steps refer to each other only by these ids, so the id map must be complete before any writer
 * runs. The static helpers describe type arguments by walking a type's chain of outer types.
 */
package com.zalviren.tir;

import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mock.VerifyMockStatement;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serializes {@link Tir} to JSON.
 */
public final class JSONDump {

  /**
   * Converts dump to a JSONObject.
   * 
   * @param tir
   *          TIR to serialize to json.
   * @return {@link JSONObject} representing TIR.
   */
  public static JSONObject toJson(final Tir tir) {
    // The LinkedHashMap keeps ids in insertion order, and the prefix increment makes the first id
    // "#1" rather than "#0". Any reference to a step that is not a key here is looked up as null
    // and written as a JSON null.
    final Map<com.zalviren.tir.matchers.Step, String> stepIds = new LinkedHashMap<>();
    int index = 0;
    for (com.zalviren.tir.matchers.Step s : tir.getStepList()) {
      stepIds.put(s, "#" + ++index);
    }
    final JSONObject dump = new JSONObject();
    dump.put("version", 4);

    JSONArray steps = new JSONArray();
    // Each child step gets its own writer, so keys written for one step can never end up in
    // another step's object.
    for (com.zalviren.tir.matchers.Step step : tir.getStepList().getChildren()) {
      final StepJsonWriter stepJsonWriter = new StepJsonWriter(step, stepIds);
      // accept dispatches to the visit overload for the step's concrete type, and that overload
      // adds the step-specific keys to the writer's object.
      step.accept(stepJsonWriter);
      steps.add(stepJsonWriter.getJson());
    }
    dump.put("steps", steps);

    JSONArray act = new JSONArray();
    // Act entries are step ids, not nested objects, and they keep the order of getActSteps.
    for (com.zalviren.tir.matchers.Invocation o : tir.getActSteps()) {
      act.add(stepIds.get(o));
    }
    dump.put("act", act);

    JSONArray fields = new JSONArray();
    for (FieldDeclaration field : tir.getFields()) {
      // The declaring class and the field type use the same {class, typeArguments} shape, which
      // FieldGet also uses for its fieldType.
      JSONObject declaringClassObj = new JSONObject();
      declaringClassObj.put("class", TypeUtils2.className(field.getDeclaringClass()));
      declaringClassObj.put("typeArguments", typeArgumentsToJson(field.getDeclaringClass()));
      JSONObject fieldTypeObj = new JSONObject();
      fieldTypeObj.put("class", TypeUtils2.className(field.getType()));
      fieldTypeObj.put("typeArguments", typeArgumentsToJson(field.getType()));
      JSONObject fieldObj = new JSONObject();
      fieldObj.put("declaringClass", declaringClassObj);
      fieldObj.put("fieldType", fieldTypeObj);
      fieldObj.put("fieldName", field.getName());
      fieldObj.put("fieldAnnotations", annotationsToJson(field.getAnnotations()));
      fields.add(fieldObj);
    }
    dump.put("fields", fields);

    dump.put("classAnnotations", annotationsToJson(tir.getClassAnnotations()));

    // The baseClassName key is written only when a base class exists; otherwise it is left out
    // entirely, unlike incompletenessReason.
    tir.getDeclarations().getBaseClass().ifPresent(baseClass -> dump.put("baseClassName", baseClass.toString()));
    ResolvedExecutable executable = tir.getActMethod();
    JSONObject mutType = new JSONObject();
    mutType.put("class", TypeUtils2.className(executable.getDefiningType()));
    mutType.put("descriptor", executable.getDescriptor());
    mutType.put("typeArguments", mutatorTypeArgumentsToJson(executable));
    // "<init>" is the JVM's internal name for constructors, so constructors and methods share one
    // naming scheme alongside the descriptor.
    mutType.put("name", executable.isConstructor() ? "<init>" : executable.getName());

    dump.put("mutType", mutType);

    // The reason is written as null when absent.
    dump.put("incompletenessReason",
        tir.getIncompletenessReason().isPresent() ? tir.getIncompletenessReason().get().jsonOf() : null);

    final List<AttributeValue> attributes = tir.getDependencyInjections();

    final JSONArray diAttributes = new JSONArray();
    // Each attribute serializes itself, and the list order is kept in the array.
    attributes.stream().map(AttributeValue::toJson).forEach(diAttributes::add);
    dump.put("diAttributes", diAttributes);

    dump.put("invarianceAsserted", tir.isIncomplete());

    // This is written as null when the meta data has no bean name.
    dump.put("unitDescription", tir.getMeta().getBeanName().orElse(null));

    dump.put("skeleton", tir.isPartial());

    return dump;
  }

  /**
   * Produces one object per annotation in list order; an empty list yields an empty array.
   */
  private static JSONArray annotationsToJson(final List<Annotation2> annotations) {
    final JSONArray out = new JSONArray();
    for (final Annotation2 annotation : annotations) {
      out.add(annotationToJson(annotation));
    }
    return out;
  }

  private static JSONObject annotationToJson(final Annotation2 annotation) {
    final JSONObject out = new JSONObject();
    out.put("tag", annotation.getKind().name());
    // The params key is left out completely when there are no parameters, rather than being
    // written as an empty object.
    if (!annotation.getParams().isEmpty()) {
      final JSONObject params = new JSONObject();
      for (final Map.Entry<String, AnnotationValue> entry : annotation.getParams().entrySet()) {
        params.put(entry.getKey(), entry.getValue().toJsonValue());
      }
      out.put("params", params);
    }
    return out;
  }

  /**
   * Returns an empty array unless some type in the chain from t outward has a raw bound. When one
   * does, the array gets one entry per type, from t out to the outermost type, and types without a
   * raw bound get empty argument lists. Example: for t = Inner nested in Outer, where only Outer
   * has a raw bound, the result is [Inner with [], Outer with its arguments]. A null t gives an
   * empty array.
   */
  private static JSONArray typeArgumentsToJson(com.zalviren.tir.typeterm.TypeTerm t) {
    JSONArray typeArguments = new JSONArray();
    if (hasParameterizedType(t)) {
      while (t != null) {
        JSONObject typeDescription = typeArgumentToJson(t);
        typeArguments.add(typeDescription);
        t = TypeUtils2.outerType(t);
      }
    }
    return typeArguments;
  }

  /**
   * Runs only when the executable is generic or its return type has a parameterized chain. The
   * first entry then describes the executable itself, followed by one entry per type from the
   * defining type outward, whether or not those types are parameterized. Example: a generic method
   * in a plain top-level class gives [method with its type arguments, class with []].
   */
  private static JSONArray mutatorTypeArgumentsToJson(ResolvedExecutable executable) {
    JSONArray typeArguments = new JSONArray();
    if (executable.isGeneric() || hasParameterizedType(executable.getReturnType())) {
      typeArguments.add(mutatorDeclarationToJson(executable));

      ClassTypeTerm classType = executable.getDefiningType();
      while (classType != null) {
        JSONObject typeDescription = typeArgumentToJson(classType);
        typeArguments.add(typeDescription);
        classType = TypeUtils2.outerType(classType);
      }
    }

    return typeArguments;
  }

  /**
   * Walks outward through the enclosing types and stops at the first one with a raw bound. A null
   * start returns false.
   */
  private static boolean hasParameterizedType(com.zalviren.tir.typeterm.TypeTerm t) {
    boolean hasParameterizedTypes = false;
    while (t != null && !hasParameterizedTypes) {
      if (t.hasRawBound()) {
        hasParameterizedTypes = true;
      }

      t = TypeUtils2.outerType(t);
    }

    return hasParameterizedTypes;
  }

  /**
   * The result has the shape {declaration, arguments}, and arguments lists binary names; only
   * raw-bound types get a non-empty list.
   */
  private static JSONObject typeArgumentToJson(final com.zalviren.tir.typeterm.TypeTerm typeTerm) {
    JSONObject typeDescription = new JSONObject();
    typeDescription.put("declaration", TypeUtils2.className(typeTerm));
    if (typeTerm.hasRawBound()) {
      // The assert is checked only when assertions are enabled; arguments() is called either way.
      assert typeTerm instanceof ClassTypeTerm
          : String.format("Expected ClassTypeTerm, but %s", typeTerm);
      typeDescription.put("arguments",
          typeDeclarationsToJson(Arrays.stream(typeTerm.arguments()).collect(Collectors.toList())));
    } else {
      typeDescription.put("arguments", typeDeclarationsToJson(Collections.emptyList()));
    }
    return typeDescription;
  }

  /**
   * The declaration string comes from the executable itself, and its type arguments are listed
   * only when it is generic.
   */
  private static JSONObject mutatorDeclarationToJson(final ResolvedExecutable executable) {
    JSONObject result = new JSONObject();
    result.put("declaration", executable.getDeclaration());
    if (executable.isGeneric()) {
      result.put("arguments", typeDeclarationsToJson(executable.getTypeArguments()));
    } else {
      result.put("arguments", typeDeclarationsToJson(Collections.emptyList()));
    }
    return result;
  }

  private static JSONArray typeDeclarationsToJson(
      final List<com.zalviren.tir.typeterm.TypeTerm> terms) {
    JSONArray declarations = new JSONArray();
    for (com.zalviren.tir.typeterm.TypeTerm term : terms) {
      // Gives one binary name per term, in the same order as the input list.
      declarations.add(TypeUtils2.getBinaryName(term));
    }
    return declarations;
  }

  /**
   * Each instance serializes exactly one step. The constructor writes id and kind, a single visit
   * call adds the rest, and getJson then returns that same mutable object. Every visit returns
   * null, and toJson ignores the returned value.
   */
  private final static class StepJsonWriter implements TirVisitor {

    private final Map<com.zalviren.tir.matchers.Step, String> stepIds;
    private JSONObject dump;

    StepJsonWriter(final com.zalviren.tir.matchers.Step step,
        final Map<com.zalviren.tir.matchers.Step, String> stepIds) {
      // This relies on toJson having filled the id map before any writer is created, and it is
      // enforced only when assertions are enabled.
      assert !stepIds.isEmpty() : "Need stepIds to be filled in";
      this.stepIds = stepIds;
      this.dump = new JSONObject();
      this.dump.put("id", this.stepIds.get(step));
      this.dump.put("kind", step.getKind().toString());
    }

    final JSONObject getJson() {
      return dump;
    }

    /**
     * Each matcher becomes one object. An immediate matcher refers to its invocation matcher by
     * step id, while isa and any matchers carry a class, flags and type arguments. Any other
     * matcher subclass yields an object with no keys, so array positions still line up with the
     * matcher list.
     */
    private JSONArray matchersToJson(final List<AbstractMatcher> matchers) {
      final JSONArray when = new JSONArray();
      matchers.stream().map(matcher -> {
        final JSONObject json = new JSONObject();
        if (matcher instanceof ImmediateMatcher) {
          final ImmediateMatcher immediateMatcher = (ImmediateMatcher) matcher;
          json.put("kind", "immediate");
          json.put("step", stepIds.get(immediateMatcher.invocationMatcher));
        } else if (matcher instanceof IsAMatcher) {
          final IsAMatcher isAMatcher = (IsAMatcher) matcher;
          json.put("kind", "isa");
          json.put("class", TypeUtils2.className(isAMatcher.type));
          json.put("isVarArgs", isAMatcher.exact);
          json.put("isNullObserved", isAMatcher.primitive);
          json.put("typeArguments", typeArgumentsToJson(isAMatcher.type));
        } else if (matcher instanceof AnyInstanceMatcher) {
          final AnyInstanceMatcher anyInstanceMatcher = (AnyInstanceMatcher) matcher;
          json.put("kind", "any");
          json.put("class", TypeUtils2.className(anyInstanceMatcher.type));
          json.put("isVarArgs", anyInstanceMatcher.nullable);
          json.put("typeArguments", typeArgumentsToJson(anyInstanceMatcher.type));
        }
        return json;
      }).forEach(when::add);
      return when;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.LambdaExpr expr) {
      throw new IllegalStateException("JSONDump is dead code and should not be called");
    }

    @Override
    public final Object visit(ArgumentExpr expr) {
      throw new IllegalStateException("JSONDump is dead code and should not be called");
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.MethodReference reference) {
      // The class comes from the call info. "instance" is the target's step id, and "step" is this
      // reference's own id, which is also written under "id".
      this.dump.put("class", TypeUtils2.className(reference.getCallInfo()));
      this.dump.put("descriptor", reference.getMethod().getDescriptor());
      this.dump.put("name", reference.getMethod().getMethodName());
      this.dump.put("typeArguments", typeArgumentsToJson(reference.getType()));
      this.dump.put("instance", stepIds.get(reference.getTarget()));
      this.dump.put("step", stepIds.get(reference));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.mock.MockConstructionStatement statement) {
      this.dump.put("class", TypeUtils2.className(statement.getType()));
      return null;
    }

    @Override
    public final Object visit2(VerifyMockStatement statement) {
      // Only the verified method's own type arguments are listed, and only when it is generic. The
      // expected invocation count is taken from getTimes.
      this.dump.put("class", TypeUtils2.className(statement.getMockExpression().getDefiningType()));
      this.dump.put("name", statement.getMockExpression().getName());
      this.dump.put("descriptor", statement.getMockExpression().getDescriptor());
      this.dump.put("typeArguments", statement.getMockExpression().isGeneric()
          ? typeDeclarationsToJson(statement.getMockExpression().getTypeArguments()) : new JSONArray());
      this.dump.put("this", stepIds.get(statement.getTarget()));
      this.dump.put("argumentMatchers", matchersToJson(statement.getMatchers()));
      this.dump.put("numExpectedInvocations", statement.getTimes());
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.field.StaticFieldPut statement) {
      // The class name here comes from the reflected class's getName rather than from
      // TypeUtils2.className.
      this.dump.put("class", statement.getReflectClass().getName());
      this.dump.put("name", statement.getFieldName());
      this.dump.put("value", stepIds.get(statement.getValue()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.field.StaticFieldGet expr) {
      this.dump.put("class", expr.getReflectClass().getName());
      this.dump.put("name", expr.getFieldName());
      this.dump.put("final", expr.isReadOnly());
      return null;
    }

    @Override
    public final Object visit(SpyInstanceStatement statement) {
      // A spy only records which step it wraps.
      this.dump.put("this", stepIds.get(statement.getTarget()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.ThisExpr expr) {
      this.dump.put("class", TypeUtils2.className(expr.getType()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.f.reflect.ReflectiveMockTerm term) {
      this.dump.put("class", TypeUtils2.className(term.getType()));
      this.dump.put("typeArguments", typeArgumentsToJson(term.getType()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm term) {
      // Reflective field writes name the owner through getName and refer to both the receiver and
      // the value by step id.
      this.dump.put("class", term.getOwnerType().getName());
      this.dump.put("name", term.getFieldName());
      this.dump.put("this", stepIds.get(term.getTarget()));
      this.dump.put("value", stepIds.get(term.getValue()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm term) {
      this.dump.put("class", term.getOwnerType().getName());
      this.dump.put("name", term.getFieldName());
      this.dump.put("this", stepIds.get(term.getTarget()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.f.reflect.ReflectiveConstructorTerm term) {
      // Constructor terms get no name key; the descriptor and class identify the constructor.
      this.dump.put("class", TypeUtils2.className(term.getExecutable().getDefiningType()));
      this.dump.put("descriptor", term.getExecutable().getDescriptor());
      this.dump.put("typeArguments", term.getExecutable().isGeneric()
          ? typeDeclarationsToJson(term.getExecutable().getTypeArguments()) : new JSONArray());
      this.dump.put("arguments", stepIdsToJson(term.getArguments(), stepIds));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.mock.MockStaticMethodStatement statement) {
      // Static and instance method mocks share this shape: the matchers go under "when", and the
      // answers under "actions". AnswerJson receives the id map so that answers can refer to
      // steps.
      this.dump.put("class", TypeUtils2.className(statement.getMockExpression().getDefiningType()));
      this.dump.put("name", statement.getMockExpression().getName());
      this.dump.put("descriptor", statement.getMockExpression().getDescriptor());
      this.dump.put("typeArguments", statement.getMockExpression().isGeneric()
          ? typeDeclarationsToJson(statement.getMockExpression().getTypeArguments()) : new JSONArray());
      this.dump.put("this", stepIds.get(statement.getTarget()));
      this.dump.put("when", matchersToJson(statement.getMatchers()));
      this.dump.put("actions",
          com.zalviren.tir.matchers.answers.AnswerJson.toJson(statement.getAnswers(), stepIds));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.mock.MockInstanceMethodStatement statement) {
      this.dump.put("class", TypeUtils2.className(statement.getMockExpression().getDefiningType()));
      this.dump.put("name", statement.getMockExpression().getName());
      this.dump.put("descriptor", statement.getMockExpression().getDescriptor());
      this.dump.put("typeArguments", statement.getMockExpression().isGeneric()
          ? typeDeclarationsToJson(statement.getMockExpression().getTypeArguments()) : new JSONArray());
      // "this" is the step id of the mock whose method is being stubbed.
      this.dump.put("this", stepIds.get(statement.getTarget()));
      this.dump.put("when", matchersToJson(statement.getMatchers()));
      this.dump.put("actions", com.zalviren.tir.matchers.answers.AnswerJson.toJson(statement.getAnswers(),
          stepIds));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.mock.MockInstanceStatement statement) {
      // Unlike the static and construction mocks, an instance mock also records the type arguments
      // of its type.
      this.dump.put("class", TypeUtils2.className(statement.getType()));
      this.dump.put("typeArguments", typeArgumentsToJson(statement.getType()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.mock.MockStaticStatement statement) {
      this.dump.put("class", TypeUtils2.className(statement.getType()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.StaticMethodExpr expr) {
      // Only the method's own type arguments are listed, and only when it is generic; argument
      // steps appear as ids in call order.
      this.dump.put("class", TypeUtils2.className(expr.getExecutable().getDefiningType()));
      this.dump.put("descriptor", expr.getExecutable().getDescriptor());
      this.dump.put("typeArguments", expr.getExecutable().isGeneric()
          ? typeDeclarationsToJson(expr.getExecutable().getTypeArguments()) : new JSONArray());
      this.dump.put("name", expr.getExecutable().getName());
      this.dump.put("arguments", stepIdsToJson(expr.getArguments(), stepIds));
      return null;
    }

    @Override
    public final Object visit2(com.zalviren.tir.expr.InstanceMethodExpr expr) {
      this.dump.put("class", TypeUtils2.className(expr.getExecutable().getDefiningType()));
      this.dump.put("descriptor", expr.getExecutable().getDescriptor());
      this.dump.put("typeArguments", expr.getExecutable().isGeneric()
          ? typeDeclarationsToJson(expr.getExecutable().getTypeArguments()) : new JSONArray());
      this.dump.put("name", expr.getExecutable().getName());
      // "this" holds the receiver's step id, and the arguments follow as ids.
      this.dump.put("this", stepIds.get(expr.getTarget()));
      this.dump.put("arguments", stepIdsToJson(expr.getArguments(), stepIds));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.ConstructorExpr expr) {
      this.dump.put("class", TypeUtils2.className(expr.getExecutable().getDefiningType()));
      this.dump.put("descriptor", expr.getExecutable().getDescriptor());
      // Constructors use mutatorTypeArgumentsToJson, so the defining class and its outer chain are
      // included here. Other executables list only their own type arguments.
      this.dump.put("typeArguments", mutatorTypeArgumentsToJson(expr.getExecutable()));
      this.dump.put("arguments", stepIdsToJson(expr.getArguments(), stepIds));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.ImmediateExpr expr) {
      // Class-term immediates are written as enum constants. Unless the value is null, the raw
      // value must be an EnumConstant, or the cast throws ClassCastException.
      if (expr.getType().isClassTerm()) {
        this.dump.put("type", "enum");
        this.dump.put("class", TypeUtils2.className(expr.getType()));
        this.dump.put("value", expr.isNullValue() ? null : ((EnumConstant)expr.getRawValue()).getConstantName());
      } else {
        final String type;
        // The string type is tagged "string", and every other type is tagged with its class name.
        if (TypeUtils2.stringType.equals(expr.getType())) {
          type = "string";
        } else {
          type = TypeUtils2.className(expr.getType());
        }
        this.dump.put("type", type);
        // A Character is written as a one-character string, since JSON has no character type.
        if (expr.getValue() instanceof Character) {
          this.dump.put("value", ((Character)expr.getValue()).toString());
        } else if (expr.getValue() instanceof Float) {
          Float f = (Float)expr.getValue();
          // Infinity and NaN cannot be JSON numbers, and a value whose decimal text does not parse
          // back to the same float would lose precision. Such values are written as a hex string.
          // Example: 0.1f prints as "0.1", which parses back to 0.1f, so it stays a number;
          // Float.POSITIVE_INFINITY goes through Float.toHexString and is written as the string
          // "Infinity".
          if (f.isInfinite() || f.isNaN() || Float.parseFloat(f.toString()) != f) {
            this.dump.put("value", Float.toHexString(f));
          } else {
            this.dump.put("value", f);
          }
        } else if (expr.getValue() instanceof Double) {
          Double d = (Double)expr.getValue();
          // Doubles follow the same round-trip test as floats.
          if (d.isInfinite() || d.isNaN() || Double.parseDouble(d.toString()) != d) {
            this.dump.put("value", Double.toHexString(d));
          } else {
            this.dump.put("value", d);
          }
        } else {
          this.dump.put("value", expr.getValue());
        }
      }
      // Type arguments are written for both the enum and the plain branch.
      this.dump.put("typeArguments", typeArgumentsToJson(expr.getType()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.InjectDependencyExpr expr) {
      this.dump.put("class", TypeUtils2.className(expr.getType()));
      this.dump.put("typeArguments", typeArgumentsToJson(expr.getType()));
      // The bean name is written as returned, with no fallback.
      this.dump.put("beanName", expr.getBeanName());
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.field.FieldPut statement) {
      this.dump.put("class", TypeUtils2.className(statement.getOwner()));
      this.dump.put("name", statement.getFieldName());
      this.dump.put("this", stepIds.get(statement.getTarget()));
      this.dump.put("value", stepIds.get(statement.getValue()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.field.FieldGet expr) {
      this.dump.put("class", TypeUtils2.className(expr.getOwner()));
      this.dump.put("name", expr.getFieldName());
      this.dump.put("this", stepIds.get(expr.getTarget()));
      // The field's type is nested with the same {class, typeArguments} shape used for top-level
      // fields.
      JSONObject fieldTypeObj = new JSONObject();
      fieldTypeObj.put("class", TypeUtils2.className(expr.getType()));
      fieldTypeObj.put("typeArguments", typeArgumentsToJson(expr.getType()));
      this.dump.put("fieldType", fieldTypeObj);
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.CastExpr expr) {
      this.dump.put("class", TypeUtils2.className(expr.getType()));
      this.dump.put("typeArguments", typeArgumentsToJson(expr.getType()));
      // The cast target type is written inline, and the value being cast is referenced by step id.
      this.dump.put("value", stepIds.get(expr.getValue()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.assertion.AssertDoesNotThrow assertion) {
      // Assertions refer to their operands by step id, not by nested objects.
      this.dump.put("executable", stepIds.get(assertion.getOperand()));
      return null;
    }

    @Override
    public final Object visit2(com.zalviren.tir.assertion.AssertSame assertion) {
      // The left operand is written as expected and the right operand as actual; the same mapping
      // is used for AssertEquals and AssertArrayEquals.
      this.dump.put("expected", stepIds.get(assertion.getLeft()));
      this.dump.put("actual", stepIds.get(assertion.getRight()));
      this.dump.put("message", assertion.getMessage());
      this.dump.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visit2(com.zalviren.tir.assertion.AssertInvoke assertion) {
      // The invoked method is described like an instance method call, with the receiver under
      // "this".
      this.dump.put("class", TypeUtils2.className(assertion.getExecutable().getDefiningType()));
      this.dump.put("descriptor", assertion.getExecutable().getDescriptor());
      this.dump.put("typeArguments", assertion.getExecutable().isGeneric()
          ? typeDeclarationsToJson(assertion.getExecutable().getTypeArguments()) : new JSONArray());
      this.dump.put("name", assertion.getExecutable().getName());
      this.dump.put("this", stepIds.get(assertion.getTarget()));
      this.dump.put("arguments", stepIdsToJson(assertion.getArguments(), stepIds));
      return null;
    }

    @Override
    public final Object visit2(com.zalviren.tir.assertion.AssertInstanceOf assertion) {
      this.dump.put("class", TypeUtils2.className(assertion.getType()));
      this.dump.put("value", stepIds.get(assertion.getInstance()));
      this.dump.put("message", assertion.getMessage());
      this.dump.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.assertion.AssertThrows assertion) {
      // The exception class goes under "type", and the id of the step expected to throw goes under
      // "cause".
      this.dump.put("type", TypeUtils2.className(assertion.getType()));
      this.dump.put("cause", stepIds.get(assertion.getBody()));
      return null;
    }

    @Override
    public final Object visit2(com.zalviren.tir.assertion.AssertEquals assertion) {
      this.dump.put("expected", stepIds.get(assertion.getLeft()));
      this.dump.put("actual", stepIds.get(assertion.getRight()));
      this.dump.put("message", assertion.getMessage());
      this.dump.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visit2(com.zalviren.tir.assertion.AssertArrayEquals assertion) {
      this.dump.put("expected", stepIds.get(assertion.getLeft()));
      this.dump.put("actual", stepIds.get(assertion.getRight()));
      this.dump.put("message", assertion.getMessage());
      this.dump.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.array.ArrayStore store) {
      // Array, index and value are all step ids, so the index is a reference to a step, not a
      // number.
      this.dump.put("array", stepIds.get(store.getArray()));
      this.dump.put("index", stepIds.get(store.getIndex()));
      this.dump.put("value", stepIds.get(store.getValue()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.array.ArrayLoad load) {
      this.dump.put("array", stepIds.get(load.getArray()));
      this.dump.put("index", stepIds.get(load.getIndex()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.array.ArrayLiteral literal) {
      // The component type is the first type argument of the literal's array type, so that type
      // must have at least one argument. The elements are listed under "fields" as ids, in order.
      this.dump.put("componentType", TypeUtils2.getBinaryName(literal.getType().arguments()[0]));
      this.dump.put("fields", stepIdsToJson(literal.getElements(), stepIds));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.array.ArrayLength length) {
      this.dump.put("array", stepIds.get(length.getArray()));
      return null;
    }

    @Override
    public final Object visit(com.zalviren.tir.expr.array.ArrayConstructor constructor) {
      this.dump.put("componentType", TypeUtils2.getBinaryName(constructor.getType().arguments()[0]));
      // The size is the step id of the dimension expression, not a numeric length.
      this.dump.put("size", stepIds.get(constructor.getDimension()));
      return null;
    }

  }

  /**
   * Maps each step to its id while keeping the list order; steps missing from the map become null
   * entries.
   */
  private static JSONArray stepIdsToJson(final List<com.zalviren.tir.matchers.Step> stepList,
                                         final Map<com.zalviren.tir.matchers.Step, String> stepIds) {
    return (JSONArray) stepList.stream().map(stepIds::get).collect(Collectors.toCollection(JSONArray::new));
  }
}
