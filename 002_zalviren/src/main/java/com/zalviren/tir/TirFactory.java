/*
 * Builds the nodes of a TIR program: constants, array operations, assertions, invocations, field
 * accesses and mock statements. It also assembles and validates whole programs. Instance methods
 * turn type names, signatures and parameter-type lists into resolved types and members through the
 * shared TypeResolver2, then pass them to a static method that only wraps already-resolved parts
 * in a node. Test-class fields live in one name-keyed map that declareField fills; newFieldRead on
 * a this target, applyAnnotations and insertChain read it. The first declaration of a name wins.
 */
package com.zalviren.tir;

import com.zalviren.cover.annotation.AnnotationKind;
import com.zalviren.tir.expr.CastExpression;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ConstructorExpression;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expr.InstanceMethodExpression;
import com.zalviren.tir.expr.StaticMethodExpression;
import com.zalviren.tir.expr.ThisExpression;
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
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.mock.action.ArgumentMatcher;
import com.zalviren.tir.mock.action.MockAction;
import com.zalviren.tir.field.InstanceFieldGet;
import com.zalviren.tir.field.InstanceFieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.mockstmt.MockInstanceMethodStmt;
import com.zalviren.tir.mockstmt.MockInstanceStmt;
import com.zalviren.tir.mockstmt.MockStaticMethodStmt;
import com.zalviren.tir.reflectstmt.ReflectiveConstructorStmt;
import com.zalviren.tir.resolve.ResolvedMember;
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.resolve.bind.TypeResolver2;
import com.zalviren.util.CommonUtil;
import com.zalviren.util.TirUtil;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Contains the facilities to create the different elements that will
 * compose a TIR program.
 */
public final class TirFactory {

    /**
     * Used by every instance method to resolve names; the static methods take resolved types or
     * members and never touch it.
     */
    private final TypeResolver2 typeRegistry;

    /**
     * One declaration per field name, kept for the factory's lifetime; nothing in this class
     * removes entries, so later programs built by the same factory see earlier declarations.
     */
    private Map<String, FieldDeclaration> fieldsByName;

    public TirFactory(TypeResolver2 typeRegistry) {
        this.typeRegistry = typeRegistry;
        this.fieldsByName = new HashMap<String, FieldDeclaration>();
    }

    public final TypeResolver2 getTypeRegistry() {
        return this.typeRegistry;
    }

    /**
     * Constructs a valid TIR program.
     * @param arrangeExprs Arrange step expressions of the program.
     * @param action Action step.
     * @param classFields Field declarations.
     * @param classAnnotations Class level annotations.
     * @return The validated program.
     */
    public final TirProgram buildTir(final List<Expression> arrangeExprs,
            final Expression action, final SortedSet<FieldDeclaration> classFields,
            final List<Annotation> classAnnotations, ResolvedMember sugMethod) {

        // The action is cast to Invocation, so a non-invocation action fails with
        // ClassCastException before validation runs.
        TirProgram tirProgram = new TirProgram(
                arrangeExprs, (Invocation) action, classFields, classAnnotations, 
                sugMethod, typeRegistry);

        try {
            tirProgram.validate();
        } catch (InvalidTirException ex) {
            // The InvalidTirException is not chained as the cause; only its message survives,
            // followed directly by the joined program steps.
            throw new IllegalStateException(
                ("Invalid TIR created: ") + ex.getMessage() + 
                TirUtil.joinExpressions(tirProgram.getSteps()));
        }

        return tirProgram;
    }

    /**
     * Creates a new field declaration and if another one with the same
     * field name is already present then we use that.
     *
     * @param fieldType The type of the field.
     * @param fieldName The name of the field.
     */
    public final FieldDeclaration declareField(ResolvedType fieldType,
            final String fieldName, final List<Annotation> annotations) {
        // computeIfAbsent fixes the type and annotations on the first call for a name and ignores
        // them afterwards. For example, declareField(int, "x", A) followed by declareField(long,
        // "x", B) returns the int declaration with A both times.
        return this.fieldsByName.computeIfAbsent(fieldName, name 
                -> new FieldDeclaration(fieldType, fieldName, annotations));
    }

    // ===================== ARRAYS ===================== //

    public final ArrayNew newTypeRef(ResolvedType type, Expression length) {
        // The node's type is the array type built from the element type; the length expression is
        // not checked here.
        return new ArrayNew(TypeResolver2.arrayOf(type), length);
    }

    public final ArrayLength newIntArgument(Expression arrayExpr) {
        // The node is given the resolved int type.
        return new ArrayLength(arrayExpr, this.typeRegistry.parameterizedType("int", null));
    }

    public final ArrayLiteral newArrayOf(ResolvedType type, Expression... elements) {
        // The varargs elements become a list in the order given.
        return new ArrayLiteral(TypeResolver2.arrayOf(type), CommonUtil.toList(elements));
    }

    public final ArrayLiteral newArrayFromList(ResolvedType type, List<Expression> elements) {
        return new ArrayLiteral(TypeResolver2.arrayOf(type), elements);
    }

    /**
     * Static: array and index are already expressions, so no resolution is needed.
     */
    public static ArrayLoad newBinaryExpr(Expression array, Expression index) {
        return new ArrayLoad(array, index);
    }

    public static ArrayStore newTernaryExpr(Expression array,
            Expression index, Expression value) {
        return new ArrayStore(array, index, value);
    }

    // ===================== ASSERTIONS ===================== //

    /**
     * Creates an assertion node of void type.
     */
    public final AssertArrayEquals newVoidMethod(final Expression expected, 
            final Expression instance, final String message, boolean deltaAsserition) {

        // Resolved as void because the assertion yields no value.
        ResolvedType voidType = this.typeRegistry.parameterizedType("void", null);
        return new AssertArrayEquals(voidType, expected, instance, message, deltaAsserition);
    }

    /**
     * Creates an assertion node of void type.
     */
    public final AssertEquals newVoidCall(final Expression expected, 
            final Expression instance, final String message, boolean deltaAsserition) {

        ResolvedType voidType = this.typeRegistry.parameterizedType("void", null);
        return new AssertEquals(voidType, expected, instance, message, deltaAsserition);
    }

    // ===================== CLASS LITERALS ===================== //

    private AssertThrows newClassLiteral(String className, Expression step) {
        // The class name is resolved with no type arguments, and the step is wrapped in an
        // AssertThrows node that carries that type.
        return newTypedExpr(this.typeRegistry.parameterizedType(className, null), step);
    }

    public final AssertThrows newClassLiteralOf(Class<?> type, Expression step) {
        // getName gives the binary name, e.g. a nested class yields "Outer$Inner", and that string
        // is what the registry resolves.
        return newClassLiteral(type.getName(), step);
    }

    public static AssertThrows newTypedExpr(ResolvedType classType,
            Expression step) {
        return new AssertThrows(classType, step);
    }

    // ===================== NAMED STEPS ===================== //

    public final AssertInstanceOf newNamedStep(String stepType, Expression step, 
            String name, boolean immutable) {
        // Resolved with classType, unlike the parameterizedType lookups used elsewhere in this
        // class.
        return newStepWithName(this.typeRegistry.classType(stepType),
                step, name, immutable); 
    }

    public static AssertInstanceOf newStepWithName(ResolvedType classType,
            Expression step, final String name, boolean immutable) {
        return new AssertInstanceOf(classType, step, name, immutable);
    }

    // ===================== INVOCATION ===================== //

    private AssertInvoke newInvoke(final String typeName,
            final List<ResolvedType> methodTypeParams, final String memberName,
            final String signature, final List<ResolvedType> arguments,
            final Expression instance, final Expression... args) {

        // Null type-argument and parameter-type lists become empty lists before any resolution
        // call.
        List<ResolvedType> methodParams = CommonUtil.emptyIfNull(methodTypeParams);
        List<ResolvedType> parameterTypes = CommonUtil.emptyIfNull(arguments);
        // The owner type is parameterized by methodTypeParams.
        ResolvedType owner = this.typeRegistry.parameterizedType(typeName, methodParams);

        // The member is chosen by owner, name, descriptor signature and parameter types together.
        ResolvedMember member = this.typeRegistry.methodFromDescriptor(
                owner, memberName, signature, parameterTypes);

        return newInvoke(member, instance, CommonUtil.toList(args));
    }

    public final AssertInvoke newInvoke(final Class<?> internalType,
            final String methodName, final String signature,
            final Expression instance, final Expression... args) {

        // Passes null for both type lists; the private overload turns them into empty lists.
        return newInvoke(internalType.getName(), null, methodName, signature,
                null, instance, args);
    }

    // --- UNCHECKED INVOCATION ---
    public static AssertInvoke newInvoke(ResolvedMember method,
            Expression instance, List<Expression> args) {
        // Unchecked: the member is taken as given, with no lookup or arity check against args.
        return new AssertInvoke(method, args, instance);
    }

    // ===================== SAME ===================== //
    public final AssertSame newVoidSame(final Expression expected, 
            final Expression instance, final String message, boolean deltaAsserition) {

        // Typed void like the other assertion nodes.
        ResolvedType voidType = this.typeRegistry.parameterizedType("void", null);
        return new AssertSame(voidType, expected, instance, message, deltaAsserition);
    }

    // ===================== CASTING ===================== //

    public static CastExpression newCast(ResolvedType type, Expression instance) {
        // No compatibility check between the target type and the instance's type is made here.
        return new CastExpression(type, instance);
    }

    // ===================== FIELDS ===================== //
    /**
     * Create a field read node.
     * @param type The exact type of the field.
     * @param instance Expression that returns an instance.
     * @param name Name of the field that could be accessed.
     */
    public final InstanceFieldGet newFieldRead(ResolvedType type,
            Expression instance, String name) {

        // A read on this must name a field already declared through declareField; the declared
        // type is then used and the type argument is ignored.
        if (instance.getOpcode() == ExpressionKind.thisExpr) {
            FieldDeclaration field = this.fieldsByName.get(name);

            if (field == null) {
                // Fails at once instead of building a read of an undeclared test-class field.
                throw new IllegalArgumentException("Field '" + name + "' not found in the test class");
            }

            return newFieldRead(field, instance);
        }

        // For any other target, the caller's type and name are used as they are, with no
        // declaration lookup.
        return new InstanceFieldGet(type, instance, name);
    }

    public static InstanceFieldGet newFieldRead(FieldDeclaration field, Expression instance) {
        // This overload accepts only a this target, because a FieldDeclaration describes a
        // test-class field.
        if (instance.getOpcode() != ExpressionKind.thisExpr) {
            throw new IllegalArgumentException(
                    "An read access to field '" + field.getFieldName()
                    + "' can only be applied to a ThisExpr step");
        }

        // The owner comes from the declaration, which FieldDeclaration's constructor sets to
        // TestClassForwardDeclaration.selfType.
        return new InstanceFieldGet(field.getDeclaringClass(),
                field.getFieldType(), instance, field.getFieldName());
    }

    public final InstanceFieldPut newFieldWrite(Field field,
            Expression instance, Expression expression) {

        // The owner is resolved from the reflective field's declaring class name with no type
        // arguments; the field's own type is not carried into the node.
        final ResolvedType resolveType = this.typeRegistry.parameterizedType(
                field.getDeclaringClass().getName(), null);
        return newFieldWrite(resolveType, field.getName(), instance, expression);
    }

    public static InstanceFieldPut newFieldWrite(ResolvedType owner,
            String fieldName, Expression instance, Expression expression) {

        if (instance.getOpcode() == ExpressionKind.thisExpr) {
            throw new IllegalArgumentException("Unimplemented");
        }

        return new InstanceFieldPut(owner, instance, fieldName, expression);
    }

    // ===================== VALUES ===================== //

    public final ConstantExpression newObjectValue(Class<?> type, Object value) {
        // The value is stored as given; it is not checked against the resolved type.
        return new ConstantExpression(this.typeRegistry.parameterizedType(type.getName(), null), value);
    }

    public static ConstantExpression newTypedValue(ResolvedType type,
            Object value) {
        return new ConstantExpression(type, value);
    }

    public final ConstantExpression newBooleanValue(boolean value) {
        // Primitive names such as "boolean" are resolved by name, and the value is autoboxed; for
        // example, newIntValue(5) holds Integer 5 typed as int.
        return new ConstantExpression(this.typeRegistry.parameterizedType(boolean.class.getName(), null), value);
    }

    public final ConstantExpression newCharValue(char value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(char.class.getName(), null), value);
    }

    public final ConstantExpression newShortValue(short value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(short.class.getName(), null), value);
    }

    public final ConstantExpression newByteValue(byte value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(byte.class.getName(), null), value);
    }

    public final ConstantExpression newIntValue(int value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(int.class.getName(), null), value);
    }

    public final ConstantExpression newLongValue(long value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(long.class.getName(), null), value);
    }

    public final ConstantExpression newFloatValue(float value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(float.class.getName(), null), value);
    }

    public final ConstantExpression newDoubleValue(double value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(double.class.getName(), null), value);
    }

    public final ConstantExpression newStringValue(String value) {
        return new ConstantExpression(this.typeRegistry.parameterizedType(String.class.getName(), null), value);
    }

    public final ConstantExpression newClassValue(Class<?> clazz) {
        // Builds a constant typed as clazz whose value is null, through newNullValue.
        return newNullValue(this.typeRegistry.parameterizedType(clazz.getName(), null));
    }

    public static ConstantExpression newNullValue(ResolvedType type) {
        // The explicit type keeps a null constant typed even though it has no value to infer a
        // type from.
        return new ConstantExpression(type, null);
    }

    // ===================== FRAME ===================== //

    public final Invocation newConstructorCall(String constructedType,
            List<ResolvedType> parameterizedType, String signature,
            List<ResolvedType> parameterTypes, Expression... args) {

        // Both optional lists are made empty when null before they reach the resolver.
        List<ResolvedType> parameterized = CommonUtil.emptyIfNull(parameterizedType);
        List<ResolvedType> paramTypes = CommonUtil.emptyIfNull(parameterTypes);

        // The constructed type is parameterized first, and the constructor is then looked up on
        // that owner.
        ResolvedType owner = this.typeRegistry.parameterizedType(constructedType, parameterized);
        ResolvedMember ctor = this.typeRegistry.constructorOf(owner, signature, paramTypes);
 
        return newConstructorCall(ctor, args);
    }

    public final Invocation newConstructorCall(Class<?> constructedType,
            String signature, Expression... args) {
        // Class overload: binary name, no type arguments and no parameter types.
        return newConstructorCall(constructedType.getName(), null, signature, null, args);
    }

    public final Invocation newConstructorCall(ResolvedMember ctor, 
            Expression... args) {
        return newConstructorExpr(ctor, CommonUtil.toList(args));
    }

    public static Invocation newConstructorExpr(ResolvedMember ctor, List<Expression> inputs) {
        // A null input list yields a constructor call with no arguments.
        return new ConstructorExpression(ctor, CommonUtil.emptyIfNull(inputs));
    }

    public final Invocation newStaticCall(String scope,
            List<ResolvedType> methodParameterTypes, String methodName,
            String methodSignature, List<ResolvedType> parameterTypes,
            Expression... args) {

        // Same null-to-empty step as for constructors.
        List<ResolvedType> params = CommonUtil.emptyIfNull(methodParameterTypes);
        List<ResolvedType> parTypes = CommonUtil.emptyIfNull(parameterTypes);
        // The owner is parameterized by methodParameterTypes.
        ResolvedType owner = this.typeRegistry.parameterizedType(scope, params);

        ResolvedMember method = this.typeRegistry.methodFromDescriptor(
                owner, methodName, methodSignature, parTypes);
        return newStaticCall(method, args);
    }

    public final Invocation newStaticCall(String clazz, String methodName, 
            String methodSignature, Expression... args) {
        // The casts send the nulls to the list-taking overload, which then turns them into empty
        // lists.
        return newStaticCall(clazz, (List<ResolvedType>) null, methodName, methodSignature,
                (List<ResolvedType>) null, args);
    }

    public final Invocation newStaticCall(Class<?> clazz, String methodName,
            String methodSignature, Expression... args) {
        return newStaticCall(clazz.getName(), (List<ResolvedType>) null, methodName, methodSignature,
                (List<ResolvedType>) null, args);    
    }

    public final Invocation newStaticCall(ResolvedMember method,
            Expression... args) {

        return newStaticExpr(method, CommonUtil.toList(args));
    }

    public static Invocation newStaticExpr(ResolvedMember method, List<Expression> args) {
        // Unlike newConstructorExpr, args is passed on without null handling.
        return new StaticMethodExpression(method, args);
    }

    public final Invocation newInstanceCall(ResolvedType scope,
            String methodName, String methodSignature,
            List<ResolvedType> parameterTypes, Expression instance,
            Expression... args) {

        // The scope is already resolved here, so only the parameter types need the null-to-empty
        // step.
        List<ResolvedType> parTypes = CommonUtil.emptyIfNull(parameterTypes);
        ResolvedMember method = this.typeRegistry.methodFromDescriptor(scope, methodName, methodSignature, parTypes);

        return newInstanceCall(method, instance, args);
    }

    public final Invocation newInstanceCall(String scope,
            List<ResolvedType> methodParameterTypes, String methodName,
            String methodSignature, List<ResolvedType> parameterTypes,
            Expression instance, Expression... args) {

        // Only the type-argument list is made empty here; parameterTypes goes on as given and is
        // handled at the ResolvedType overload.
        ResolvedType type = this.typeRegistry.parameterizedType(scope, CommonUtil.emptyIfNull(methodParameterTypes));
        return newInstanceCall(type, methodName, methodSignature,
                parameterTypes, instance, args);
    }

    public final Invocation newInstanceCall(Class<?> scope, String methodName,
            String methodSignature, Expression instance, Expression... args) {
        return newInstanceCall(scope.getName(), (List<ResolvedType>) null, 
                methodName, methodSignature, (List<ResolvedType>) null, instance, args);
    }

    public final Invocation newInstanceCall(ResolvedType scope,
            String methodName, String methodSignature, Expression instance,
            Expression... args) {

        // A null parameter-type list reaches the ResolvedType overload above and becomes empty
        // there.
        return newInstanceCall(scope, methodName,
                methodSignature, null, instance, args);
    }

    public final Invocation newInstanceCall(ResolvedMember method,
            Expression instance, Expression... args) {

        return newInstanceExpr(method, instance, CommonUtil.toList(args));
    }

    public static Invocation newInstanceExpr(ResolvedMember method, 
            Expression self, List<Expression> args) {
        // The receiver and arguments are kept as given.
        return new InstanceMethodExpression(method, self, args);
    }

    // ===================== STATIC FIELD ===================== //

    public final StaticFieldGet newStaticFieldGet(String owner, String name) {
        // The owner is resolved with no type arguments.
        return newStaticFieldGet(
                this.typeRegistry.parameterizedType(owner, null), name);
    }

    public static StaticFieldGet newStaticFieldGet(ResolvedType owner, String name) {
        return new StaticFieldGet(owner, name);
    }

    public static StaticFieldPut newStaticFieldPut(ResolvedType owner,
            String fieldName, Expression value) {
        return new StaticFieldPut(owner, fieldName, value);
    }

    // ===================== MOCKS ===================== //

    public static MockInstanceStmt newMockInstance(ResolvedType mockType) {
        return new MockInstanceStmt(mockType);
    }

    public static MockInstanceMethodStmt newMockInstanceMethod(ResolvedMember method, 
            Expression mock, List<ArgumentMatcher> matchers, List<MockAction> whenActions) {
        return new MockInstanceMethodStmt(method, mock, matchers, whenActions);
    }

    public static MockInstanceMethodStmt newMockInstanceMethod(ResolvedMember method, 
            Expression mock, List<ArgumentMatcher> matchers, MockAction whenAction) {
        // The single action is wrapped in an immutable one-element list.
        return new MockInstanceMethodStmt(method, mock, matchers, Collections.singletonList(whenAction));
    }

    public static MockStaticMethodStmt newMockStaticMethod(ResolvedMember method, 
            List<ArgumentMatcher> matchers, MockAction whenAction) {
        // Static mocks accept one action here, stored as a one-element list.
        return new MockStaticMethodStmt(method, matchers, Collections.singletonList(whenAction));
    }

    public static Invocation newReflectiveConstructor(ResolvedMember method,
            List<Expression> arguments) {
        // Returned as an Invocation so it can stand wherever a constructor call can.
        return new ReflectiveConstructorStmt(method, arguments);
    }

    public final void insertChain(TirProgram tirProgram, int index, NodeChain chain) {
        // The chain's nodes go in at index and push later steps back; index must lie between 0 and
        // the step count, or addAll throws IndexOutOfBoundsException.
        tirProgram.getSteps().addAll(index, chain.getNodes());

        // Each this-field read or written by the chain is declared with AUTOWIRED; names declared
        // earlier keep their first annotations.
        applyAnnotations(this, chain, 
                Collections.singletonList(new Annotation(AnnotationKind.AUTOWIRED)));
 
        // values() holds every field this factory has declared so far, not only those from this
        // chain, and all of them are added to the program.
        Collection<FieldDeclaration> newFields = fieldsByName.values();
        tirProgram.getFields().addAll(newFields);
    }

    /**
     * Declares the test class fields read or written in the NodeChain,
     * with the given annotations.
     */
    public static void applyAnnotations(TirFactory builder,
            NodeChain chain, List<Annotation> annotations) {
        // Only the chain's top-level nodes are checked; expressions nested inside a node are not
        // visited.
        for (Expression node : chain.getNodes()) {
            if (node instanceof InstanceFieldGet) {
                InstanceFieldGet casted = (InstanceFieldGet) node;
                // Only reads whose target is a ThisExpression declare a field; reads on other
                // instances are skipped.
                if (casted.getTarget() instanceof ThisExpression) {
                    // The read node's type becomes the field type if the name is new.
                    builder.declareField(casted.getType(), 
                            casted.getName(), annotations);
                }
            } else if (node instanceof InstanceFieldPut) {
                InstanceFieldPut casted = (InstanceFieldPut) node;
                // Writes follow the same rule: only a ThisExpression target declares a field.
                if (casted.getTarget() instanceof ThisExpression) {
                    builder.declareField(casted.getType(), 
                            casted.getName(), annotations);
                }
            }
        }
    }
}
