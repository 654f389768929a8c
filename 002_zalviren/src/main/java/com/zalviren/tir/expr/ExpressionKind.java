package com.zalviren.tir.expr;

import static com.zalviren.tir.TirLoader.findStep;
import static com.zalviren.tir.TirLoader.loadSteps;
import static com.zalviren.tir.TirLoader.parseArgumentLists;
import static com.zalviren.tir.TirLoader.parseTypeList;
import static com.zalviren.tir.TirLoader.resolveClassType;
import static com.zalviren.tir.TirLoader.resolveMethodCall;
import static com.zalviren.tir.TirLoader.resolveMethodType;
import static com.zalviren.tir.expr.expression.mock.MockWhenCodec.fromJson;
import static com.zalviren.tir.resolve.bind.TypeResolver.arrayOf;
import static com.zalviren.tir.utils.TestClassForwardDeclaration.matchesClassName;
import static com.zalviren.tir.utils.TestClassForwardDeclaration.selfType;

import com.zalviren.tir.EnumValue;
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
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.mock.action.MockActionCodec;
import com.zalviren.tir.field.InstanceFieldGet;
import com.zalviren.tir.field.InstanceFieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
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
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.resolve.bind.TypeResolver;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each constant decodes one JSON step of its kind into an expression; steps it refers to by id
 * must already be in stepById.
 */
public enum ExpressionKind {
    immediate  {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            // Enum steps keep their type name under "class"; every other step keeps it under
            // "type".
            String typeName = (String) step.get(step.get("type").equals("enum") ? "class" : "type");
            // The name "string" is special-cased to java.lang.String and never sent through
            // resolveClassType.
            ResolvedType type = typeName.equals("string") ?
                    resolver.classType(String.class.getName())
                    : resolveClassType(typeName, parseArgumentLists((JSONArray) step.get("typeArguments"), resolver), resolver);
            String internalName = type.getInternalName();

            Object value = step.get("value"), v = null;
            // An enum with a null value stays a null constant rather than an EnumValue.
            if (type.isEnum()) {
                if (value != null) {
                    v = new EnumValue((String)value, type.getRawClass());
                }
            }
            else {
                switch (typeName) {
                    default:
                        // For a type name with no case below, only a null value is accepted; any
                        // other value makes the step yield null.
                        if (value != null) return null;
                        v = value;
                        break;
                    case "char":
                        // A char arrives as a string and only its first character is used, so an
                        // empty string throws.
                        v = ((String) value).charAt(0);
                        break;
                    case "boolean":
                        v = value;
                        break;
                    case "byte":
                        v = ((Number) value).byteValue();
                        break;
                    case "short":
                        v = ((Number) value).shortValue();
                        break;
                    case "int":
                        v = ((Number) value).intValue();
                        break;
                    case "long":
                        v = ((Number) value).longValue();
                        break;
                    case "float":
                        // Floats and doubles may come as strings, so values a JSON number cannot
                        // hold can still be given in text form.
                        if (value instanceof String) {
                            v = Float.parseFloat((String) value);
                        } else {
                            v = ((Number) value).floatValue();
                        }
                        break;
                    case "double":
                        if (value instanceof String) {
                            v = Double.parseDouble((String) value);
                        } else {
                            v = ((Number) value).doubleValue();
                        }
                        break;
                    case "string":
                        // A string type with a non-string value leaves v null, so the step becomes
                        // a null constant.
                        if (value instanceof String) {
                            v = value;
                        }
                        break;
                }
            }
            return new ConstantExpression(type, v);
        }
    },
    constructor {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            return new ConstructorExpression(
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
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            return new ReflectiveConstructorStmt(
                    resolveMethodType(
                            (String) step.get("class"),
                            (String) step.get("descriptor"),
                            parseArgumentLists((JSONArray) step.get("typeArguments"), resolver),
                            resolver),
                    loadSteps((JSONArray) step.get("arguments"), stepById));
        }
    },
    reflectiveMock {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            return new ReflectiveMockStmt(resolver.parameterizedType(
                    (String) step.get("class"), null));
        }
    },
    instanceMethod {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            // The receiver step must exist before this one, since its type is used to resolve the
            // method.
            Expression receiver = findStep(step.get("this"), stepById);
            String className = (String) step.get("class");
            String methodName = (String) step.get("name");
            String descriptor = (String) step.get("descriptor");
            List<ResolvedType> typeArguments = parseTypeList((JSONArray) step.get("typeArguments"), typeResolver);
            return new InstanceMethodExpression(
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
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            String className = (String) step.get("class");
            String methodName = (String) step.get("name");
            String descriptor = (String) step.get("descriptor");
            List<ResolvedType> typeArguments = parseTypeList((JSONArray) step.get("typeArguments"), typeResolver);
            return new StaticMethodExpression(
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
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            return new ArrayLiteral(arrayOf(
                    resolver.parseSignature((String) step.get("componentType"))),
                    loadSteps((JSONArray) step.get("fields"), stepById));
        }
    },
    arrayConstructor {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            return new ArrayNew(arrayOf(
                    resolver.parseSignature((String) step.get("componentType"))),
                    findStep(step.get("size"), stepById));
        }
    },
    arrayLoad {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            return new ArrayLoad(
                    findStep(step.get("array"), stepById),
                    findStep(step.get("index"), stepById)
            );
        }
    },
    arrayStore {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            return new ArrayStore(
                    findStep(step.get("array"), stepById),
                    findStep(step.get("index"), stepById),
                    findStep(step.get("value"), stepById)
            );
        }
    },
    arrayGetLength {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            return new ArrayLength(findStep(step.get("array"), stepById),
                    resolver.parameterizedType("int", null));
        }
    },
    fieldGet {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            String ownerName = (String) step.get("class");
            // A field owner naming the test class resolves to selfType rather than through the
            // resolver.
            ResolvedType ownerType = matchesClassName(ownerName) ?
                    selfType : typeResolver.parameterizedType(ownerName, null);

            String fieldName = (String) step.get("name");
            JSONObject typeObj = (JSONObject) step.get("fieldType");

            // Without a fieldType entry the field type is left for InstanceFieldGet to work out;
            // with one it is resolved here, type arguments included.
            if (typeObj == null) {
                return new InstanceFieldGet(
                        ownerType,
                        findStep(step.get("this"), stepById),
                        fieldName);
            } else {
                ResolvedType fieldType = resolveClassType(
                        (String) typeObj.get("class"),
                        parseArgumentLists((JSONArray) typeObj.get("typeArguments"), typeResolver),
                        typeResolver);

                return new InstanceFieldGet(
                        ownerType,
                        fieldType,
                        findStep(step.get("this"), stepById),
                        fieldName);
            }
        }
    },
    fieldPut {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            ResolvedType ownerType = typeResolver.parameterizedType((String) step.get("class"), null);
            String fieldName = (String) step.get("name");
            return new InstanceFieldPut(
                    ownerType,
                    findStep(step.get("this"), stepById),
                    fieldName,
                    findStep(step.get("value"), stepById));
        }
    },
    staticFieldGet {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            ResolvedType ownerType = typeResolver.parameterizedType((String) step.get("class"), null);
            String fieldName = (String) step.get("name");
            return new StaticFieldGet(ownerType, fieldName);
        }
    },
    staticFieldPut {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            ResolvedType type2 = typeResolver.parameterizedType((String) step.get("class"), null);
            String fieldName = (String) step.get("name");
            return new StaticFieldPut(
                    type2,
                    fieldName,
                    findStep(step.get("value"), stepById));
        }
    },
    reflectiveFieldPut {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            ResolvedType owner = resolver.parameterizedType((String) step.get("class"), null);
            String fieldName = (String) step.get("name");
            return new ReflectiveFieldPutStmt(
                    owner,
                    findStep(step.get("this"), stepById),
                    fieldName,
                    findStep(step.get("value"), stepById));
        }
    },
    reflectiveFieldGet {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            ResolvedType owner = resolver.parameterizedType((String) step.get("class"), null);
            String fieldName = (String) step.get("name");
            return new ReflectiveFieldGetStmt(owner, findStep(step.get("this"), stepById), fieldName);
        }
    },
    mockClass {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            return new MockClassStmt(resolver.classType((String) step.get("class")));
        }
    },
    mockDeferToSystemLoader {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            List<String> classes = new ArrayList<>();
            for (Object k:(JSONArray)step.get("classes")) {
                classes.add((String) k);
            }
            // The statement is typed void; the listed class names are kept in their JSON order.
            return new PowerMockIgnoreStmt(resolver.classType(void.class.getName()), classes);
        }
    },
    mockInstance {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            return new MockInstanceStmt(resolveClassType(
                    (String) step.get("class"),
                    parseArgumentLists((JSONArray) step.get("typeArguments"), resolver),
                    resolver));
        }
    },
    mockInstanceMethod {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            Expression target = findStep(step.get("this"), stepById);
            return new MockInstanceMethodStmt(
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
    mockStaticMethod {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            return new MockStaticMethodStmt(
                    resolveMethodCall(
                            (String) step.get("class"),
                            (String) step.get("name"),
                            (String) step.get("descriptor"),
                            parseTypeList((JSONArray) step.get("typeArguments"), resolver),
                            resolver,
                            null),
                    fromJson((JSONArray) step.get("when"), stepById, resolver),
                    MockActionCodec.fromJson((JSONArray) step.get("actions"), stepById)
            );
        }
    },
    spyInstance {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            Expression obj = findStep(step.get("this"), stepById);
            return new SpyInstanceStmt(obj);
        }
    },
    assertEquals {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            return new AssertEquals(
                    typeResolver.parameterizedType("void", null),
                    findStep(step.get("expected"), stepById),
                    findStep(step.get("actual"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertEqualsFloat {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            // This kind always loads to null, so callers must expect null for it.
            return null;
        }
    },
    assertSame {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver typeResolver) {
            return new AssertSame(
                    typeResolver.parameterizedType("void", null),
                    findStep(step.get("expected"), stepById),
                    findStep(step.get("actual"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertException {
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            return new AssertThrows(resolver.parameterizedType((String) step.get("type"), null),
                    findStep(step.get("cause"), stepById));
        }
    },
    assertArrayEquals {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver typeResolver) {
            return new AssertArrayEquals(
                    typeResolver.parameterizedType("void", null),
                    findStep(step.get("expected"), stepById),
                    findStep(step.get("actual"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertInstanceOf {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            return new AssertInstanceOf(
                    resolver.classType((String) step.get("class")),
                    findStep(step.get("value"), stepById),
                    (String) step.get("message"),
                    (Boolean) step.get("negate"));
        }
    },
    assertInvoke {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            Expression target = findStep(step.get("this"), stepById);
            String className = (String) step.get("class");
            String methodName = (String) step.get("name");
            String signature = (String) step.get("descriptor");
            List<ResolvedType> typeArguments = parseTypeList((JSONArray) step.get("typeArguments"), resolver);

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

    cast {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById,
                                         TypeResolver resolver) {
            ResolvedType type = resolveClassType((String) step.get("class"),
                    parseArgumentLists((JSONArray) step.get("typeArguments"), resolver),
                    resolver);
            return new CastExpression(type, findStep(step.get("value"), stepById));
        }
    },

    thisExpr {
        @Override
        public final Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver) {
            // The test class is the only valid owner of this; other class names trip the assertion
            // when assertions are on.
            assert ((String) step.get("class"))
                    .equals(TestClassForwardDeclaration.selfType.getInternalName());
            return new ThisExpression();
        }
    };

    /**
     * Depends on constant names: any constant whose name starts with "assert" counts as an
     * assertion, assertEqualsFloat included.
     */
    public boolean isAssert() {
        return toString().startsWith("assert");
    }

    public abstract Expression loadStep(JSONObject step, HashMap<String, Expression> stepById, TypeResolver resolver);
}
