/*
 * Converts a TirProgram into a json-simple JSONObject whose steps refer to each other by generated
 * ids rather than by nesting. toJson first numbers every step "#1", "#2" and so on in step order.
 * It then serializes each step with a fresh JsonVisitor that writes the step's id and kind plus
 * the keys for its node type. Type arguments are written as chains from a type out through its
 * enclosing types, and only when something in the chain is parameterized. The program's fields,
 * class annotations, act step and method under test are written next to the steps.
 */
package com.zalviren.tir;

import com.zalviren.cover.model.ClassName;
import com.zalviren.tir.a.array.ArrayLength;
import com.zalviren.tir.a.array.ArrayLiteral;
import com.zalviren.tir.a.array.ArrayLoad;
import com.zalviren.tir.a.array.ArrayNew;
import com.zalviren.tir.a.array.ArrayStore;
import com.zalviren.tir.a.assertion.AssertArrayEquals;
import com.zalviren.tir.a.assertion.AssertEquals;
import com.zalviren.tir.a.assertion.AssertInstanceOf;
import com.zalviren.tir.a.assertion.AssertInvoke;
import com.zalviren.tir.a.assertion.AssertSame;
import com.zalviren.tir.a.assertion.AssertThrows;
import com.zalviren.tir.expr.CastExpression;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ConstructorExpression;
import com.zalviren.tir.expr.InstanceMethodExpression;
import com.zalviren.tir.expr.StaticMethodExpression;
import com.zalviren.tir.expr.ThisExpression;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.field.InstanceFieldGet;
import com.zalviren.tir.field.InstanceFieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.mock.action.ArgumentMatcherCodec;
import com.zalviren.tir.mock.action.MockActionCodec;
import com.zalviren.tir.mockstmt.MockClassStmt;
import com.zalviren.tir.mockstmt.MockInstanceMethodStmt;
import com.zalviren.tir.mockstmt.MockInstanceStmt;
import com.zalviren.tir.mockstmt.MockStaticMethodStmt;
import com.zalviren.tir.mockstmt.PowerMockIgnoreStmt;
import com.zalviren.tir.mockstmt.SpyInstanceStmt;
import com.zalviren.tir.reflectstmt.ReflectiveConstructorStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldGetStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldPutStmt;
import com.zalviren.tir.reflectstmt.ReflectiveMockStmt;
import com.zalviren.tir.resolve.ResolvedMember;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class TirJsonWriter {

  /**
   * Builds the top-level object with keys version, steps, act, fields, classAnnotations and
   * mutType. The id map must be complete before stepsToJson runs, because any step may name
   * another step by id. Steps are numbered first and their JSON is built afterwards.
   */
  public static JSONObject toJson(TirProgram tir) {
    Map<Expression,String> ids = new HashMap<>();
    int index = 0;
    // The pre-increment makes ids start at 1, so three steps get "#1", "#2", "#3". Keys are
    // Expression objects, so a step that appears twice in the list keeps only its later number.
    for(Expression expression : tir.getSteps()) {
      ids.put(expression, "#" + ++index);
    }
    JSONObject prog = new JSONObject();
    prog.put("version", 2);
    prog.put("steps", stepsToJson(tir.getSteps(), ids));
    // The act is stored only as a step id. An act that is not in the step list has no entry in the
    // map, so HashMap.get returns null and the key is written with a null value.
    prog.put("act", ids.get(tir.getAct()));
    prog.put("fields", fieldsToJson(tir.getFields()));
    prog.put("classAnnotations", annotationsToJson(tir.getClassAnnotations()));
    // mutType records the owner class's internal name, the JVM descriptor and the type-argument
    // chain from typeArgumentsToJson.
    ResolvedMember member = tir.getMutType();
    JSONObject unitType = new JSONObject();
    unitType.put("class", member.getOwnerType().getInternalName());
    unitType.put("descriptor", member.getDescriptor());
    unitType.put("typeArguments", typeArgumentsToJson(member));
    // Constructors are written with the JVM name "<init>" instead of their own name, so a reader
    // can rebuild a JVM member reference from class, name and descriptor.
    unitType.put("name",  member.isConstructor() ? "<init>" : member.getName());
    prog.put("mutType", unitType);
    return prog;
  }

  /**
   * Writes one entry per field, in the SortedSet's iteration order. The declaring class and the
   * field type each get an internal name plus a declaration chain, which is an empty array unless
   * some type in that chain is parameterized.
   */
  private static JSONArray fieldsToJson(SortedSet<FieldDeclaration> fields) {
    JSONArray array = new JSONArray();
    for (FieldDeclaration field : fields) {
      JSONObject declaringClass = new JSONObject();
      declaringClass.put("class", field.getDeclaringClass().getInternalName());
      declaringClass.put("typeArguments", declarationChainToJson(field.getDeclaringClass()));
      JSONObject fieldType = new JSONObject();
      fieldType.put("class", field.getFieldType().getInternalName());
      fieldType.put("typeArguments", declarationChainToJson(field.getFieldType()));
      JSONObject entry = new JSONObject();
      entry.put("declaringClass", declaringClass);
      entry.put("fieldType", fieldType);
      entry.put("fieldName", field.getFieldName());
      entry.put("fieldAnnotations", annotationsToJson(field.getFieldAnnotations()));
      array.add(entry);
    }
    return array;
  }

  /**
   * The output array keeps the list order. An empty list yields an empty array rather than being
   * omitted.
   */
  private static JSONArray annotationsToJson(List<Annotation> annotations) {
    JSONArray array = new JSONArray();
    for (Annotation annotation : annotations) {
      array.add(annotationToJson(annotation));
    }
    return array;
  }

  /**
   * Recursively turns annotation parameter values into JSON-ready values. Object[] values become
   * JSONArrays element by element, so nested object arrays become nested arrays. A ClassName
   * becomes an object with packageName and className. Anything else, including primitive arrays
   * (which are not Object[]), is returned unchanged for json-simple to serialize.
   */
  private static Object valueToJson(Object value) {
    if (value instanceof Object[]) {
      JSONArray arrayObj = new JSONArray();
      for (Object arrayOfValue : (Object[])value) {
        arrayObj.add(valueToJson(arrayOfValue));
      }
      return arrayObj;
    }
    if (value instanceof ClassName) {
      ClassName classname = (ClassName)value;
      JSONObject clsName = new JSONObject();
      clsName.put("packageName", classname.getPackageName());
      clsName.put("className", classname.getClassName());
      return clsName;
    }
    return value;
  }

  /**
   * Writes the annotation kind's name() under tag. The params key is added only when the
   * annotation has parameters, so an annotation without parameters is just {"tag": ...}.
   */
  private static JSONObject annotationToJson(Annotation annotation) {
    JSONObject ann = new JSONObject();
    ann.put("tag", annotation.getKind().name());
    if(!annotation.getParams().isEmpty()) {
      JSONObject params = new JSONObject();
      for (Map.Entry<String, Object> entry : annotation.getParams().entrySet()) {
        params.put(entry.getKey(), valueToJson(entry.getValue()));
      }
      ann.put("params", params);
    }
    return ann;
  }

  /**
   * Each step gets its own visitor, because the visitor sets id and kind in its constructor and
   * accumulates keys in a single object. accept dispatches to the matching visit method, which
   * fills that object before getJson collects it.
   */
  private static JSONArray stepsToJson(List<Expression> steps, Map<Expression,String> ids) {
    JSONArray array = new JSONArray();
    for (Expression expression : steps) {
      JsonVisitor visitor = new JsonVisitor(expression, ids);
      expression.accept(visitor);
      array.add(visitor.getJson());
    }
    return array;
  }

  /**
   * Returns an empty array when no type from resolvedType outward is parameterized, including when
   * resolvedType is null. Otherwise it emits one entry per type from the innermost outward,
   * including non-parameterized enclosing types with empty arguments. For example,
   * Outer<String>.Inner gives two entries: Inner with [] and Outer with String's signature.
   */
  private static JSONArray declarationChainToJson(ResolvedType resolvedType) {
    /* If we don't have any arguments, we skip this as this is the default */
    JSONArray responseJson = new JSONArray();
    if (!hasArguments(resolvedType)) {
      return responseJson;
    }
    ResolvedType type = resolvedType;
    while (type != null) {
      responseJson.add(declarationToJson(type));
      type = type.getEnclosingType();
    }
    return responseJson;
  }

  /**
   * Like declarationChainToJson, but the first entry describes the member itself: its toJvmRef as
   * declaration and its own type parameters as arguments. That entry is followed by the owner type
   * and its enclosing types. The early return applies only when the member has no type parameters
   * and no type in the owner chain is parameterized.
   */
  private static JSONArray typeArgumentsToJson(ResolvedMember member) {
    /* If we don't have any arguments, we skip this as this is the default */
    JSONArray responseJson = new JSONArray();
    if (!member.hasTypeParameters() && !hasArguments(member.getOwnerType())) {
      return responseJson;
    }
    ResolvedMember currentMember = member;
    JSONObject currentJsonObject = new JSONObject();
    // The member entry is written even when only the owner chain is parameterized; its arguments
    // are then an empty array.
    currentJsonObject.put("declaration", currentMember.toJvmRef());
    if (currentMember.hasTypeParameters()) {
      currentJsonObject.put("arguments", argumentNamesToJson(currentMember.getTypeParameters()));
    } else {
      currentJsonObject.put("arguments", argumentNamesToJson(Collections.emptyList()));
    }
    responseJson.add(currentJsonObject);
    /* Keep track of declaration that we need to return */
    ResolvedType enclosingType = member.getOwnerType();
    // The owner chain is written in full whenever this point is reached, even if only the member
    // has type parameters, so every entry lines up with one declaration level.
    while (enclosingType != null) {
      responseJson.add(declarationToJson(enclosingType));
      enclosingType = enclosingType.getEnclosingType();
    }
    return responseJson;
  }

  /**
   * Walks outward through enclosing types and stops at the first parameterized one. Outer<T>.Inner
   * therefore counts as having arguments even though Inner itself is not parameterized.
   */
  private static boolean hasArguments(ResolvedType resolvedType) {
      ResolvedType type = resolvedType;
      while (type != null) {
       if (type.isParameterized()) {
        return true;
      }
      type = type.getEnclosingType();
    }
    return false;
  }

  /**
   * The arguments key is always present. It is an empty array for a non-parameterized type, so a
   * reader can handle every chain entry the same way.
   */
  private static JSONObject declarationToJson(ResolvedType type) {
    JSONObject declJsonObject = new JSONObject();
    declJsonObject.put("declaration", type.getInternalName());
    if (type.isParameterized()) {
      declJsonObject.put("arguments", argumentNamesToJson(Arrays.asList(type.getTypeArguments())));
    } else {
      declJsonObject.put("arguments", argumentNamesToJson(Collections.emptyList()));
    }
    return declJsonObject;
  }

  /**
   * Writes each type argument's signature string, keeping the order of the list.
   */
  private static JSONArray argumentNamesToJson(List<ResolvedType> typeArguments) {
      JSONArray typeArgumentsJsonObject = new JSONArray();
      for (ResolvedType type : typeArguments) {
        typeArgumentsJsonObject.add(type.getSignature());
      }
      return typeArgumentsJsonObject;
  }

  /**
   * Fills one JSONObject per step. Every visit method returns null, and the result is read through
   * getJson instead. Operands that are other steps are written as their ids from the shared map,
   * so an operand missing from the map appears as null.
   */
  static final class JsonVisitor implements TirVisitor<Object> {

    private final Map<Expression, String> ids;

    private JSONObject json;

    JsonVisitor(Expression expression, Map<Expression,String> ids) {
      // This is checked only when assertions are enabled. Without them, a missing expression fails
      // on getOpcode below, and a missing map fails on ids.get.
      assert (expression != null && ids != null && !ids.isEmpty());

      this.ids = ids;
      json = new JSONObject();
      // The id comes from the map built in toJson, and kind is the opcode's string form, which
      // tells a reader which other keys to expect.
      this.json.put("id", this.ids.get(expression));
      this.json.put("kind", expression.getOpcode().toString());
    }

    final JSONObject getJson() {
      return this.json;
    }

   @Override
    public final Object visitStaticFieldPut(StaticFieldPut node) {
      StaticFieldPut put = (StaticFieldPut) node;
      this.json.put("class", put.getOwner().getInternalName());
      this.json.put("name", put.getName());
      // The assigned value is a reference to another step's id, not an inline value.
      this.json.put("value", this.ids.get(put.getValue()));
      return null;
    }

    @Override
    public final Object visitStaticFieldGet(StaticFieldGet node) {
      StaticFieldGet get = (StaticFieldGet) node;
      this.json.put("class", get.getOwner().getInternalName());
      this.json.put("name", get.getName());
      return null;
    }

    @Override
    public final Object visitSpyInstance(SpyInstanceStmt node) {
      // The spied object is stored under this as the id of the step that produced it.
      this.json.put("this", this.ids.get(node.getTarget()));
      return null;
    }

    @Override
    public final Object visitThis(ThisExpression node) {
      ThisExpression self = (ThisExpression) node;
      this.json.put("class", self.getType().getInternalName());
      return null;
    }

    @Override
    public final Object visitReflectiveMock(ReflectiveMockStmt node) {
      ReflectiveMockStmt stmt = (ReflectiveMockStmt) node;
      this.json.put("class", stmt.getType().getInternalName());
      // A mocked type records its declaration chain so that generic mocks keep their type
      // arguments.
      this.json.put("typeArguments", declarationChainToJson(stmt.getType()));
      return null;
    }

    @Override
    public final Object visitReflectiveFieldPut(ReflectiveFieldPutStmt node) {
      ReflectiveFieldPutStmt stmt = (ReflectiveFieldPutStmt) node;
      this.json.put("class", stmt.getOwner().getInternalName());
      this.json.put("name", stmt.getFieldName());
      this.json.put("this", this.ids.get(stmt.getInstance()));
      this.json.put("value", this.ids.get(stmt.getValue()));
      return null;
    }

    @Override
    public final Object visitReflectiveFieldGet(ReflectiveFieldGetStmt node) {
      ReflectiveFieldGetStmt stmt = (ReflectiveFieldGetStmt) node;
      this.json.put("class", stmt.getOwner().getInternalName());
      this.json.put("name", stmt.getFieldName());
      this.json.put("this", this.ids.get(stmt.getInstance()));
      return null;
    }

    @Override
    public final Object visitReflectiveConstructor(ReflectiveConstructorStmt node) {
      ReflectiveConstructorStmt stmt = (ReflectiveConstructorStmt) node;
      this.json.put("class", stmt.getMethod().getOwnerType().getInternalName());
      this.json.put("descriptor", stmt.getMethod().getDescriptor());
      // Only the constructor's own type parameters are written here. visitConstructor instead
      // writes the full chain through typeArgumentsToJson, including the owner and enclosing
      // types.
      this.json.put("typeArguments", stmt.getMethod().hasTypeParameters() ? argumentNamesToJson(stmt.getMethod().getTypeParameters()) : new JSONArray());
      // Argument ids keep call order. Collecting into JSONArray::new yields a list that
      // json-simple serializes directly.
      this.json.put("arguments", stmt.getArguments().stream()
                        .map(this.ids::get)
                        .collect(Collectors.toCollection(JSONArray::new)));
      return null;
    }

    @Override
    public final Object visitMockStaticMethod(MockStaticMethodStmt node) {
      MockStaticMethodStmt stmt = (MockStaticMethodStmt) node;
      this.json.put("class", stmt.getMethod().getOwnerType().getInternalName());
      this.json.put("name", stmt.getMethod().getName());
      this.json.put("descriptor", stmt.getMethod().getDescriptor());
      this.json.put("typeArguments", stmt.getMethod().hasTypeParameters() ? argumentNamesToJson(stmt.getMethod().getTypeParameters()) : new JSONArray());
      // The matcher and action codecs receive the id map so that values they refer to can be
      // written as step ids.
      this.json.put("when", ArgumentMatcherCodec.toJson(stmt.getMatchers(), this.ids));
      this.json.put("actions", MockActionCodec.toJson(stmt.getActions(), this.ids));
      return null;
    }

    @Override
    public final Object visitMockInstanceMethod(MockInstanceMethodStmt node) {
      MockInstanceMethodStmt stmt = (MockInstanceMethodStmt) node;
      this.json.put("class", stmt.getMethod().getOwnerType().getInternalName());
      this.json.put("name", stmt.getMethod().getName());
      this.json.put("descriptor", stmt.getMethod().getDescriptor());
      this.json.put("typeArguments", stmt.getMethod().hasTypeParameters() ? argumentNamesToJson(stmt.getMethod().getTypeParameters()) : new JSONArray());
      // The instance mock targets the step whose id is stored under this. The static variant has
      // no such key.
      this.json.put("this", this.ids.get(stmt.getTarget()));
      this.json.put("when", ArgumentMatcherCodec.toJson(stmt.getMatchers(), this.ids));
      this.json.put("actions", MockActionCodec.toJson(stmt.getActions(), this.ids));
      return null;
    }

    @Override
    public final Object visitMockInstance(MockInstanceStmt node) {
      MockInstanceStmt stmt = (MockInstanceStmt) node;
      this.json.put("class", stmt.getType().getInternalName());
      this.json.put("typeArguments", declarationChainToJson(stmt.getType()));
      return null;
    }

    @Override
    public final Object visitPowerMockIgnore(PowerMockIgnoreStmt node) {
      PowerMockIgnoreStmt stmt = (PowerMockIgnoreStmt) node;
      JSONArray classesArray = new JSONArray();
      // The package list is written under the key classes.
      classesArray.addAll(stmt.getPackages());
      this.json.put("classes", classesArray);
      return null;
    }

    @Override
    public final Object visitMockClass(MockClassStmt node) {
      MockClassStmt stmt = (MockClassStmt) node;
      this.json.put("class", stmt.getType().getInternalName());
      return null;
    }

    @Override
    public final Object visitStaticMethod(StaticMethodExpression node) {
      StaticMethodExpression expr = (StaticMethodExpression) node;
      this.json.put("class", expr.getMethod().getOwnerType().getInternalName());
      this.json.put("descriptor", expr.getMethod().getDescriptor());
      this.json.put("typeArguments", expr.getMethod().hasTypeParameters() ? argumentNamesToJson(expr.getMethod().getTypeParameters()) : new JSONArray());
      this.json.put("name", expr.getMethod().getName());
      // No this key is written, because a static call has no receiver. Everything else matches
      // visitInstanceMethod.
      this.json.put("arguments", expr.getArguments().stream()
                        .map(this.ids::get)
                        .collect(Collectors.toCollection(JSONArray::new)));
      return null;
    }

    @Override
    public final Object visitInstanceMethod(InstanceMethodExpression node) {
      InstanceMethodExpression expr = (InstanceMethodExpression) node;
      this.json.put("class", expr.getMethod().getOwnerType().getInternalName());
      this.json.put("descriptor", expr.getMethod().getDescriptor());
      this.json.put("typeArguments", expr.getMethod().hasTypeParameters() ? argumentNamesToJson(expr.getMethod().getTypeParameters()) : new JSONArray());
      this.json.put("name", expr.getMethod().getName());
      this.json.put("this", this.ids.get(expr.getTarget()));
      this.json.put("arguments", expr.getArguments().stream()
                        .map(this.ids::get)
                        .collect(Collectors.toCollection(JSONArray::new)));
      return null;
    }

    @Override
    public final Object visitConstructor(ConstructorExpression node) {
      ConstructorExpression expr = (ConstructorExpression) node;
      // No name key is written. The constructor is identified by class and descriptor, and
      // typeArguments carries the member-plus-owner chain.
      this.json.put("class", expr.getMethod().getOwnerType().getInternalName());
      this.json.put("descriptor", expr.getMethod().getDescriptor());
      this.json.put("typeArguments", typeArgumentsToJson(expr.getMethod()));
      this.json.put("arguments", expr.getArguments().stream()
                        .map(this.ids::get)
                        .collect(Collectors.toCollection(JSONArray::new)));
      return null;
    }

    @Override
    public final Object visitConstant(ConstantExpression node) {
      ConstantExpression constant = (ConstantExpression) node;
      // Enum constants are written by constant name, or as JSON null when the constant is null.
      // Their type key is the literal "enum", and the enum class is written separately.
      if (constant.getType().isEnum()) {
        this.json.put("type", "enum");
        this.json.put("class", constant.getType().getInternalName());
        this.json.put("value", constant.isNull() ? null : ((EnumValue)constant.getRawValue()).getName());
      } else {
       // Strings use the type tag "string". Every other non-enum constant uses its type's internal
       // name.
       this.json.put("type", constant.getType().isString() ? "string" : constant.getType().getInternalName());
       // A char is written as a one-character string.
       if(constant.getRawValue() instanceof Character) {
         this.json.put("value", ((Character)constant.getRawValue()).toString());
       } else {
         if (constant.getRawValue() instanceof Float) {
           Float number = ((Float)constant.getRawValue());
           // JSON has no literal for NaN or infinity, so those, and any value whose toString does
           // not parse back to the same float, are written as a string from Float.toHexString. For
           // example, 1.5f is written as the number 1.5, while Float.POSITIVE_INFINITY becomes the
           // string "Infinity".
           if (!number.isInfinite() && !number.isNaN() && Float.parseFloat(number.toString()) == number) {
             this.json.put("value", number);
           } else {
             this.json.put("value", Float.toHexString(number));
           }
         } else {
           if (constant.getRawValue() instanceof Double) {
             Double number = ((Double)constant.getRawValue());
             // The same round-trip test applies to doubles: finite values that reparse equal are
             // written as numbers, and Double.NaN becomes the string "NaN" via Double.toHexString.
             if (!number.isInfinite() && !number.isNaN() && Double.parseDouble(number.toString()) == number) {
               this.json.put("value", number);
             } else {
               this.json.put("value", Double.toHexString(number));
             }
           } else {
             // Other raw values, such as integers, booleans and strings, are handed to json-simple
             // unchanged.
             this.json.put("value", constant.getRawValue());
           }
         }
       }
      }
      // Written for every constant, enum and string included. It is an empty array unless the
      // constant's type chain is parameterized.
      this.json.put("typeArguments", declarationChainToJson(constant.getType()));
      return null;
    }

    @Override
    public final Object visitInstanceFieldPut(InstanceFieldPut node) {
      InstanceFieldPut put = (InstanceFieldPut) node;
      this.json.put("class", put.getOwner().getInternalName());
      this.json.put("name", put.getName());
      // Both the receiver and the value are step ids. Unlike the get form, no field type is
      // recorded.
      this.json.put("this", this.ids.get(put.getTarget()));
      this.json.put("value", this.ids.get(put.getValue()));
      return null;
    }

    @Override
    public final Object visitInstanceFieldGet(InstanceFieldGet node) {
      InstanceFieldGet get = (InstanceFieldGet) node;
      this.json.put("class", get.getOwner().getInternalName());
      this.json.put("name", get.getName());
      this.json.put("this", this.ids.get(get.getTarget()));
      // The read field's type is written with its declaration chain, so a generic field type keeps
      // its arguments.
      JSONObject fieldType = new JSONObject();
      fieldType.put("class", get.getType().getInternalName());
      fieldType.put("typeArguments", declarationChainToJson(get.getType()));
      this.json.put("fieldType", fieldType);
      return null;
    }

    @Override
    public final Object visitCast(CastExpression node) {
      CastExpression cast = (CastExpression) node;
      this.json.put("class", cast.getType().getInternalName());
      this.json.put("typeArguments", declarationChainToJson(cast.getType()));
      // value is the id of the step being cast. class and typeArguments give the target type.
      this.json.put("value", this.ids.get(cast.getValue()));
      return null;
    }

    @Override
    public final Object visitAssertSame(AssertSame node) {
      AssertSame assertion = (AssertSame) node;
      this.json.put("expected", this.ids.get(assertion.getExpected()));
      this.json.put("actual", this.ids.get(assertion.getActual()));
      // message is written as returned by getMessage, so a null message becomes JSON null. negate
      // marks the inverted form of the assertion.
      this.json.put("message", assertion.getMessage());
      this.json.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visitAssertInvoke(AssertInvoke node) {
      AssertInvoke assertion = (AssertInvoke) node;
      // The assertion calls a method on the step stored under this, with argument ids, and uses
      // the same keys as an instance method call.
      this.json.put("class", assertion.getMethod().getOwnerType().getInternalName());
      this.json.put("descriptor", assertion.getMethod().getDescriptor());
      this.json.put("typeArguments", assertion.getMethod().hasTypeParameters() ? argumentNamesToJson(assertion.getMethod().getTypeParameters()) : new JSONArray());
      this.json.put("name", assertion.getMethod().getName());
      this.json.put("this", this.ids.get(assertion.getTarget()));
      this.json.put("arguments", assertion.getArguments().stream()
                        .map(this.ids::get)
                        .collect(Collectors.toCollection(JSONArray::new)));
      return null;
    }

    @Override
    public final Object visitAssertInstanceOf(AssertInstanceOf node) {
      AssertInstanceOf assertion = (AssertInstanceOf) node;
      // The type tested against goes under class, and the tested step's id goes under value.
      this.json.put("class", assertion.getType().getInternalName());
      this.json.put("value", this.ids.get(assertion.getInstance()));
      this.json.put("message", assertion.getMessage());
      this.json.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visitAssertThrows(AssertThrows node) {
      AssertThrows assertion = (AssertThrows) node;
      // The exception type goes under type, and cause holds the id of the step expected to throw.
      this.json.put("type", assertion.getType().getInternalName());
      this.json.put("cause", this.ids.get(assertion.getExpression()));
      return null;
    }

    @Override
    public final Object visitAssertEquals(AssertEquals node) {
      AssertEquals assertion = (AssertEquals) node;
      // Same keys as assertSame. The two are told apart only by kind.
      this.json.put("expected", this.ids.get(assertion.getExpected()));
      this.json.put("actual", this.ids.get(assertion.getActual()));
      this.json.put("message", assertion.getMessage());
      this.json.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visitAssertArrayEquals(AssertArrayEquals node) {
      AssertArrayEquals assertion = (AssertArrayEquals) node;
      // Same keys again. The array comparison is distinguished only by kind.
      this.json.put("expected", this.ids.get(assertion.getExpected()));
      this.json.put("actual", this.ids.get(assertion.getActual()));
      this.json.put("message", assertion.getMessage());
      this.json.put("negate", assertion.isNegated());
      return null;
    }

    @Override
    public final Object visitArrayStore(ArrayStore node) {
      ArrayStore store = (ArrayStore) node;
      // array, index and value are all step ids, so even a constant index is a separate constant
      // step.
      this.json.put("array", this.ids.get(store.getArray()));
      this.json.put("index", this.ids.get(store.getIndex()));
      this.json.put("value", this.ids.get(store.getValue()));
      return null;
    }

    @Override
    public final Object visitArrayLoad(ArrayLoad node) {
      ArrayLoad load = (ArrayLoad) node;
      // The loaded element has no key of its own. Later steps refer to it by this step's id.
      this.json.put("array", this.ids.get(load.getArray()));
      this.json.put("index", this.ids.get(load.getIndex()));
      return null;
    }

    @Override
    public final Object visitArrayLiteral(ArrayLiteral node) {
      ArrayLiteral literal = (ArrayLiteral) node;
      // The component type is written as a signature string taken from the array type's element
      // type, and the element ids go under fields in element order.
      this.json.put("componentType", literal.getType().getElementType().getSignature());
      this.json.put("fields", literal.getElements().stream()
                        .map(this.ids::get)
                        .collect(Collectors.toCollection(JSONArray::new)));
      return null;
    }

    @Override
    public final Object visitArrayLength(ArrayLength node) {
      // Only the array step's id is written. The length itself is the result of this step.
      this.json.put("array", this.ids.get(node.getArray()));
      return null;
    }

    @Override
    public final Object visitArrayNew(ArrayNew node) {
      ArrayNew arrayNew = (ArrayNew) node;
      // The component type is written as the element type's signature. The size key holds the id
      // of the step returned by getArray.
      this.json.put("componentType", arrayNew.getType().getElementType().getSignature());
      this.json.put("size", this.ids.get(arrayNew.getArray()));
      return null;
    }
  }

}
