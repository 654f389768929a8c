/*
 * Maps each step kind of a JSON test description to a loader. Every constant implements loadStep
 * to read the fields of one JSON step object. It resolves named classes, descriptors and type
 * arguments through the TypeResolver2 and the static TirLoader helpers. It fetches operand steps
 * from stepById by the ids stored under keys such as "this", "value" and "arguments". The result
 * is a Step node for an expression, field access, mock setup, verification or assertion; a null
 * result refuses the step. isAssert groups the kinds whose names begin with assert.
 */
package com.zalviren.tir.expr;

import static com.zalviren.tir.TirLoader.findStep;
import static com.zalviren.tir.TirLoader.loadSteps;
import static com.zalviren.tir.TirLoader.parseArgumentLists;
import static com.zalviren.tir.TirLoader.parseTypeList;
import static com.zalviren.tir.TirLoader.resolveClassType;
import static com.zalviren.tir.TirLoader.resolveMethodCall;
import static com.zalviren.tir.TirLoader.resolveMethodType;
import static com.zalviren.tir.mock.action.ArgumentMatcherCodec.fromJson;
import static com.zalviren.tir.utils.TestClassForwardDeclaration.matchesClassName;
import static com.zalviren.tir.utils.TestClassForwardDeclaration.TYPE_TERM;

import com.zalviren.tir.EnumConstant;
import com.zalviren.tir.expr.array.ArrayLength;
import com.zalviren.tir.expr.array.ArrayLiteral;
import com.zalviren.tir.expr.array.ArrayLoad;
import com.zalviren.tir.expr.array.ArrayConstructor;
import com.zalviren.tir.expr.array.ArrayStore;
import com.zalviren.tir.assertion.AssertArrayEquals;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.assertion.AssertInstanceOf;
import com.zalviren.tir.assertion.AssertInvoke;
import com.zalviren.tir.assertion.AssertSame;
import com.zalviren.tir.assertion.AssertThrows;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.mock.action.MockActionCodec;
import com.zalviren.tir.field.FieldGet;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.mock.MockStaticStatement;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.MockStaticMethodStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mock.VerifyMockStatement;
import com.zalviren.tir.f.reflect.ReflectiveConstructorTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm;
import com.zalviren.tir.f.reflect.ReflectiveMockTerm;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * isAssert reads the constant's name through toString, so renaming a constant can move it into or
 * out of the assertion group.
 */
public enum ExpressionKind {
    immediate  {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // For {"type":"enum","class":C} the name is read from "class", and for {"type":"int"}
            // it is read from "type". A missing "type" entry makes the equals call throw
            // NullPointerException.
            String typeName = (String) step.get(step.get("type").equals("enum") ? "class" : "type");
            // "string" is the only name mapped straight to java.lang.String through resolveClass.
            // Every other name, primitive names included, goes through resolveClassType with its
            // parsed type-argument lists.
            JavaType type = typeName.equals("string") ?
                    resolver.resolveClass(String.class.getName())
                    : resolveClassType(typeName, parseArgumentLists((JSONArray) step.get("typeArguments"), resolver), resolver);
            String internalName = type.getInternalName();

            Object value = step.get("value"), v = null;
            // The enum test comes before the switch. An enum class name therefore never reaches
            // the default branch, which would refuse a non-null value.
            if (type.isEnum()) {
                if (value != null) {
                    // The EnumConstant is built from the constant's name string and the resolved
                    // raw class. A null value leaves v null and gives a null enum literal.
                    v = new EnumConstant((String)value, type.getRawClass());
                }
            }
            else {
                switch (typeName) {
                    // Any type name not listed below, such as a class name, accepts only null. A
                    // non-null value returns null and refuses the step. Placing default first does
                    // not change which case matches.
                    default:
                        if (value != null) return null;
                        v = value;
                        break;
                    case "char":
                        // Only the first character is kept, so "ab" gives 'a'.
                        v = ((String) value).charAt(0);
                        break;
                    case "boolean":
                        // The parsed value is kept as it is, with no conversion.
                        v = value;
                        break;
                    case "byte":
                        // byteValue keeps the low eight bits, so 300 gives 44 and 200 gives -56.
                        v = ((Number) value).byteValue();
                        break;
                    case "short":
                        // shortValue keeps the low sixteen bits, so 40000 gives -25536.
                        v = ((Number) value).shortValue();
                        break;
                    case "int":
                        // The json-simple parser yields Long for integral numbers, which is why
                        // the value is read as a Number and narrowed. 4294967297 gives 1.
                        v = ((Number) value).intValue();
                        break;
                    case "long":
                        v = ((Number) value).longValue();
                        break;
                    case "float":
                        // The value may arrive as text or as a number. "2.5" goes through
                        // Float.parseFloat, and a parsed Double 2.5 goes through floatValue; both
                        // give 2.5f.
                        if (value instanceof String) {
                            v = Float.parseFloat((String) value);
                        } else {
                            v = ((Number) value).floatValue();
                        }
                        break;
                    case "double":
                        // Same two paths as float: text is parsed with Double.parseDouble, and a
                        // number is converted with doubleValue.
                        if (value instanceof String) {
                            v = Double.parseDouble((String) value);
                        } else {
                            v = ((Number) value).doubleValue();
                        }
                        break;
                    case "string":
                        // A value that is not a String leaves v null. The step then becomes a null
                        // string constant rather than being refused.
                        if (value instanceof String) {
                            v = value;
                        }
                        break;
                }
            }
            // v holds the converted value, or null when the JSON value was null. The type term is
            // built from the resolved type, not from the raw name.
            return new ImmediateExpr(TypeTerm.fromSpec(type), v);
        }
    },
    constructor {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // Type arguments come as argument lists from parseArgumentLists. The ids under
            // "arguments" become Steps through loadSteps, in the order given.
            return new ConstructorExpr(
                    resolveMethodType(
                            (String) step.get("class"),
                            (String) step.get("descriptor"),
                            parseArgumentLists((JSONArray) step.get("typeArguments"), resolver),
                            resolver),
                    loadSteps((JSONArray) step.get("arguments"), stepById));
        }
    },
    reflectiveConstructor {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // Unlike constructor, this kind parses "typeArguments" with parseTypeList and wraps
            // the result in a one-element List.of. All type arguments therefore form a single
            // list.
            return new ReflectiveConstructorTerm(
                    resolveMethodType(
                            (String) step.get("class"),
                            (String) step.get("descriptor"),
                            List.of(parseTypeList((JSONArray) step.get("typeArguments"), resolver)),
                            resolver),
                    loadSteps((JSONArray) step.get("arguments"), stepById));
        }
    },
    reflectiveMock {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // Only "class" is read. It is resolved with resolveGeneric and a null second argument,
            // and no operand steps are involved.
            return new ReflectiveMockTerm(TypeTerm.fromSpec(resolver.resolveGeneric(
                    (String) step.get("class"), null)));
        }
    },
    instanceMethod {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // The receiver is looked up first because its type is passed as the last argument of
            // resolveMethodCall.
            Step receiver = findStep(step.get("this"), stepById);
            String className = (String) step.get("class");
            String methodName = (String) step.get("name");
            String descriptor = (String) step.get("descriptor");
            List<JavaType> typeArguments = parseTypeList((JSONArray) step.get("typeArguments"), typeResolver);
            // The constructor takes the resolved method first, then the receiver step, then the
            // argument steps.
            return new InstanceMethodExpr(
                    resolveMethodCall(
                            className,
                            methodName,
                            descriptor,
                            typeArguments,
                            typeResolver,
                            receiver.getType()),
                    receiver,
                    loadSteps((JSONArray) step.get("arguments"), stepById));
        }
    },
    staticMethod {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            String className = (String) step.get("class");
            String methodName = (String) step.get("name");
            String descriptor = (String) step.get("descriptor");
            List<JavaType> typeArguments = parseTypeList((JSONArray) step.get("typeArguments"), typeResolver);
            // Unlike instanceMethod, no "this" entry is read, and null stands where
            // resolveMethodCall takes a receiver type.
            return new StaticMethodExpr(
                    resolveMethodCall(
                            className,
                            methodName,
                            descriptor,
                            typeArguments,
                            typeResolver,
                            null),
                    loadSteps((JSONArray) step.get("arguments"), stepById));
        }
    },
    arrayLiteral {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // "componentType" holds a signature string parsed with parseSignature. Wrapping it in
            // ArrayTypeTerm makes the term the array type rather than the element type. The
            // element steps are listed under "fields".
            return new ArrayLiteral(new ArrayTypeTerm(TypeTerm.fromSpec(
                    resolver.parseSignature((String) step.get("componentType")))),
                    loadSteps((JSONArray) step.get("fields"), stepById));
        }
    },
    arrayConstructor {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // The length comes from the step referenced by "size", so it can be any expression
            // step rather than a literal count.
            return new ArrayConstructor(new ArrayTypeTerm(TypeTerm.fromSpec(
                    resolver.parseSignature((String) step.get("componentType")))),
                    findStep(step.get("size"), stepById));
        }
    },
    arrayLoad {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // No resolver is used here; the array and index are both steps found by id.
            return new ArrayLoad(
                    findStep(step.get("array"), stepById),
                    findStep(step.get("index"), stepById)
            );
        }
    },
    arrayStore {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // The three operands are passed in the order array, index, value.
            return new ArrayStore(
                    findStep(step.get("array"), stepById),
                    findStep(step.get("index"), stepById),
                    findStep(step.get("value"), stepById)
            );
        }
    },
    arrayGetLength {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // Only the "array" step is read, and no type is resolved.
            return new ArrayLength(findStep(step.get("array"), stepById));
        }
    },
    fieldGet {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // The owner name is compared before any resolution takes place. A resolved owner that
            // is not a ClassTypeTerm makes the cast throw ClassCastException.
            String ownerName = (String) step.get("class");
            // A field owner naming the test class resolves to TYPE_TERM rather than through the
            // resolver.
            ClassTypeTerm ownerType = matchesClassName(ownerName) ?
                    TYPE_TERM : (ClassTypeTerm) TypeTerm.fromSpec(typeResolver.resolveGeneric(ownerName, null));

            String fieldName = (String) step.get("name");
            JSONObject typeObj = (JSONObject) step.get("fieldType");

            // Without a fieldType entry the field type is left for FieldGet to work out;
            // with one it is resolved here, type arguments included.
            if (typeObj == null) {
                return new FieldGet(
                        ownerType,
                        findStep(step.get("this"), stepById),
                        fieldName);
            } else {
                // Inside the nested "fieldType" object, the class name and its type-argument lists
                // are resolved the same way as an immediate's type.
                JavaType fieldType = resolveClassType(
                        (String) typeObj.get("class"),
                        parseArgumentLists((JSONArray) typeObj.get("typeArguments"), typeResolver),
                        typeResolver);

                return new FieldGet(
                        ownerType,
                        TypeTerm.fromSpec(fieldType),
                        findStep(step.get("this"), stepById),
                        fieldName);
            }
        }
    },
    fieldPut {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // There is no matchesClassName check here, so the owner always goes through
            // resolveGeneric, even when it names the test class.
            TypeTerm ownerType = TypeTerm.fromSpec(typeResolver.resolveGeneric((String) step.get("class"), null));
            String fieldName = (String) step.get("name");
            // The operands are passed in the order owner, target step, field name, value step.
            return new FieldPut(
                    ownerType,
                    findStep(step.get("this"), stepById),
                    fieldName,
                    findStep(step.get("value"), stepById));
        }
    },
    staticFieldGet {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            TypeTerm ownerType = TypeTerm.fromSpec(typeResolver.resolveGeneric((String) step.get("class"), null));
            String fieldName = (String) step.get("name");
            // The flag passed is the negation of "final", so a final field gives false. A missing
            // "final" entry unboxes null and throws NullPointerException.
            return new StaticFieldGet(ownerType, fieldName, !(Boolean) step.get("final"));
        }
    },
    staticFieldPut {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // A static put reads no "this" entry; only the owner, the field name and the value
            // step are used.
            TypeTerm type2 = TypeTerm.fromSpec(typeResolver.resolveGeneric((String) step.get("class"), null));
            String fieldName = (String) step.get("name");
            return new StaticFieldPut(
                    type2,
                    fieldName,
                    findStep(step.get("value"), stepById));
        }
    },
    reflectiveFieldPut {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            TypeTerm owner = TypeTerm.fromSpec(resolver.resolveGeneric((String) step.get("class"), null));
            String fieldName = (String) step.get("name");
            // This kind uses the same keys and operand order as fieldPut, but builds a reflective
            // term.
            return new ReflectiveFieldPutTerm(
                    owner,
                    findStep(step.get("this"), stepById),
                    fieldName,
                    findStep(step.get("value"), stepById));
        }
    },
    reflectiveFieldGet {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            TypeTerm owner = TypeTerm.fromSpec(resolver.resolveGeneric((String) step.get("class"), null));
            String fieldName = (String) step.get("name");
            // This kind uses the same keys as fieldGet without "fieldType", and the owner is
            // always resolved through the resolver.
            return new ReflectiveFieldGetTerm(owner, findStep(step.get("this"), stepById), fieldName);
        }
    },
    mockClass {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // The class is resolved with resolveClass, so no type arguments are read.
            return new MockStaticStatement(TypeTerm.fromSpec(resolver.resolveClass((String) step.get("class"))));
        }
    },
    mockDeferToSystemLoader {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            List<String> classes = new ArrayList<>();
            // Each entry is cast to String. A non-string entry throws ClassCastException before
            // the null result is reached.
            for (Object k:(JSONArray)step.get("classes")) {
                classes.add((String) k);
            }
            // The model has no step kind for PowerMock's ignore list, so this step is refused like
            // one that cannot be parsed.
            return null;
        }
    },
    mockInstance {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // The mocked type keeps its type arguments, which are resolved from "typeArguments".
            return new MockInstanceStatement(TypeTerm.fromSpec(resolveClassType(
                    (String) step.get("class"),
                    parseArgumentLists((JSONArray) step.get("typeArguments"), resolver),
                    resolver)));
        }
    },
    mockInstanceMethod {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // The target is looked up first because its type feeds resolveMethodCall. The argument
            // matchers under "when" are decoded by the statically imported
            // ArgumentMatcherCodec.fromJson with the resolver. The "actions" are decoded by
            // MockActionCodec.fromJson, which receives no resolver.
            Step target = findStep(step.get("this"), stepById);
            return new MockInstanceMethodStatement(
                    resolveMethodCall(
                            (String) step.get("class"),
                            (String) step.get("name"),
                            (String) step.get("descriptor"),
                            parseTypeList((JSONArray) step.get("typeArguments"), resolver),
                            resolver,
                            target.getType()),
                    target,
                    fromJson((JSONArray) step.get("when"), stepById, resolver),
                    MockActionCodec.fromJson((JSONArray) step.get("actions"), stepById)
            );
        }
    },
    mockConstructor {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // Like mockClass, the class is resolved with resolveClass and no other entry is read.
            return new MockConstructionStatement(TypeTerm.fromSpec(resolver.resolveClass((String) step.get("class"))));
        }
    },
    mockStaticMethod {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // The method is resolved with a null receiver type, yet the "this" step is still
            // looked up and handed to the statement. The "when" and "actions" entries are decoded
            // as in mockInstanceMethod.
            return new MockStaticMethodStatement(
                    resolveMethodCall(
                            (String) step.get("class"),
                            (String) step.get("name"),
                            (String) step.get("descriptor"),
                            parseTypeList((JSONArray) step.get("typeArguments"), resolver),
                            resolver,
                            null),
                    findStep(step.get("this"), stepById),
                    fromJson((JSONArray) step.get("when"), stepById, resolver),
                    MockActionCodec.fromJson((JSONArray) step.get("actions"), stepById)
            );
        }
    },
    spyInstance {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // Only the object referenced by "this" is read; no type is resolved.
            Step obj = findStep(step.get("this"), stepById);
            return new SpyInstanceStatement(obj);
        }
    },
    verifyMock {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            Step target = findStep(step.get("this"), stepById);
            // Here the matchers are read from "argumentMatchers" rather than "when". The expected
            // count is parsed as a Long and narrowed with intValue, so 2 stays 2. A missing count
            // throws NullPointerException.
            return new VerifyMockStatement(
                    resolveMethodCall(
                            (String) step.get("class"),
                            (String) step.get("name"),
                            (String) step.get("descriptor"),
                            parseTypeList((JSONArray) step.get("typeArguments"), resolver),
                            resolver,
                            target.getType()),
                    target,
                    fromJson((JSONArray) step.get("argumentMatchers"), stepById, resolver),
                    ((Number) step.get("numExpectedInvocations")).intValue()
            );
        }
    },
    assertEquals {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // "message" and "negate" are passed as they are read. Because JSONObject.get returns
            // null for an absent key, either one may be null.
            return new AssertEquals(
                    findStep(step.get("expected"), stepById),
                    findStep(step.get("actual"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertEqualsFloat {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // The step is never read, and null is always returned, so every assertEqualsFloat step
            // is refused.
            return null;
        }
    },
    assertSame {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 typeResolver) {
            // This kind uses the same key layout as assertEquals.
            return new AssertSame(
                    findStep(step.get("expected"), stepById),
                    findStep(step.get("actual"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertException {
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // The expected exception class is read from "type" and resolved with resolveGeneric.
            // The step under "cause" is passed alongside it.
            return new AssertThrows(TypeTerm.fromSpec(resolver.resolveGeneric((String) step.get("type"), null)),
                    findStep(step.get("cause"), stepById));
        }
    },
    assertArrayEquals {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 typeResolver) {
            // This kind uses the same key layout as assertEquals.
            return new AssertArrayEquals(
                    findStep(step.get("expected"), stepById),
                    findStep(step.get("actual"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertInstanceOf {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // The class is resolved with resolveClass, so no type arguments are read, and the
            // tested step is read from "value".
            return new AssertInstanceOf(
                    TypeTerm.fromSpec(resolver.resolveClass((String) step.get("class"))),
                    findStep(step.get("value"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertInvoke {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // The target is looked up first so that its type can feed resolveMethodCall. Note that
            // AssertInvoke takes the method, then the arguments, then the target, which is a
            // different order from InstanceMethodExpr.
            Step target = findStep(step.get("this"), stepById);
            String className = (String) step.get("class");
            String methodName = (String) step.get("name");
            String signature = (String) step.get("descriptor");
            List<JavaType> typeArguments = parseTypeList((JSONArray) step.get("typeArguments"), resolver);

            return new AssertInvoke(
                    resolveMethodCall(
                            className,
                            methodName,
                            signature,
                            typeArguments,
                            resolver,
                            target.getType()),
                    loadSteps((JSONArray) step.get("arguments"), stepById),
                    target);
        }
    },
    assertDoesNotThrow {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // Only the step under "executable" is read.
            return new AssertDoesNotThrow(findStep(step.get("executable"), stepById));
        }
    },

    cast {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById,
                                   TypeResolver2 resolver) {
            // The target type is built from "class" and its type-argument lists, the same way as
            // in mockInstance.
            JavaType type = resolveClassType((String) step.get("class"),
                    parseArgumentLists((JSONArray) step.get("typeArguments"), resolver),
                    resolver);
            // The operand of the cast is the step under "value".
            return new CastExpr(TypeTerm.fromSpec(type), findStep(step.get("value"), stepById));
        }
    },

    thisExpr {
        @Override
        public final Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver) {
            // This check runs only with assertions enabled. Without them, any "class" entry is
            // accepted.
            assert ((String) step.get("class"))
                    .equals(TestClassForwardDeclaration.TYPE_TERM.getBinaryName());
            // The resulting node carries no data taken from the step.
            return new ThisExpr();
        }
    };

    public boolean isAssert() {
        // Constants do not override toString, so this reads the constant's name. The eight
        // assert-prefixed kinds return true, including assertEqualsFloat, whose loader always
        // returns null.
        return toString().startsWith("assert");
    }

    /**
     * Reads one parsed step object and returns its Step. Operand steps are fetched from stepById
     * by id, and types are resolved through resolver. A null return refuses the step.
     */
    public abstract Step loadStep(JSONObject step, HashMap<String, Step> stepById, TypeResolver2 resolver);
}
