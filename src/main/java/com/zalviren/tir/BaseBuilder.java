package com.zalviren.tir;

import com.zalviren.cover.commons.adt.AdtUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.util.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.logging.Loggers;
import org.objectweb.asm.Type;
import com.zalviren.tir.expr.CastExpr;
import com.zalviren.tir.expr.ConstructorExpr;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.expr.InjectDependencyExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.MethodReference;
import com.zalviren.tir.expr.StaticMethodExpr;
import com.zalviren.tir.expr.ThisExpr;
import com.zalviren.tir.expr.array.ArrayConstructor;
import com.zalviren.tir.expr.array.ArrayLength;
import com.zalviren.tir.expr.array.ArrayLiteral;
import com.zalviren.tir.expr.array.ArrayLoad;
import com.zalviren.tir.expr.array.ArrayStore;
import com.zalviren.tir.assertion.AssertArrayEquals;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.assertion.AssertInstanceOf;
import com.zalviren.tir.assertion.AssertInvoke;
import com.zalviren.tir.assertion.AssertSame;
import com.zalviren.tir.assertion.AssertThrows;
import com.zalviren.tir.field.FieldGet;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.MockStaticMethodStatement;
import com.zalviren.tir.mock.MockStaticStatement;
import com.zalviren.tir.mock.VerifyMockStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.f.reflect.ReflectiveConstructorTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm;
import com.zalviren.tir.f.reflect.ReflectiveMockTerm;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.utils.ParameterCounter;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Base class for builders that record the steps of a generated test. */
public abstract class BaseBuilder implements RecursiveFilterable, FieldContainer {

  /**
   * Listeners are only ever added, never removed. They are notified for steps recorded through
   * record(), not for steps added via addStep, addNodes or recordStep.
   */
  private final List<Consumer<Step>> expressionListeners = new ArrayList<>();

  static {
    Loggers.getLogger(BaseBuilder.class);
  }

  protected MetaInfo testContext;
  protected final TirTestClass testClassInfo;
  protected final StepBlock stepRecorder;

  /**
   * Creates a builder used to populate a test.
   *
   * @param testContext meta-information related to the test currently generated
   * @param testClassInfo meta-information related to the test-class currently generated
   * @param stepRecorder the recorder which will record the {@link Step}s
   */
  protected BaseBuilder(MetaInfo testContext, TirTestClass testClassInfo, StepBlock stepRecorder) {
    this.testContext = testContext;
    this.testClassInfo = testClassInfo;
    this.stepRecorder = stepRecorder;
    // All insertions go through this inserter on stepRecorder. pushScope, popScope, replaceStep
    // and discardStep move its insertion point, so later record() calls land at the moved
    // position.
    this.recorder = StepBlock.StepBlockInserter.on(stepRecorder);
    this.typeResolver = testContext.getLogger();
  }

  /** Create new scope */
  public final void pushScope() {
    // Subsequent steps are inserted at the front of the block until popScope moves the insertion
    // point back.
    recorder.prepend();
  }

  /** Destroy scope */
  public final void popScope() {
    // Moves insertion back to the end of the block. It does not check that a matching pushScope
    // happened.
    recorder.append2();
  }

  /** adds the argument Step to the StatementBlock */
  public final void recordStep(Step step) {
    // Unlike the typed builder methods, this skips the reuse check and the expression listeners.
    recorder.addStep(step);
  }

  /** removes the argument Step from the StatementBlock */
  public final void discardStep(Step step) {
    // Moves the insertion point after the given step. The step itself is not removed by this call.
    recorder.after(step);
  }

  /**
   * Marks that the result has been built. Afterwards the builder can no longer be used to record
   * steps.
   */
  protected final void markResultBuilt() {
    // Calling this twice fails, because the check runs before the flag is set.
    checkNotReused();
    resultBuilt = true;
  }

  private void checkNotReused() {
    // Once set, the flag is never cleared, so the builder stays unusable for recording for the
    // rest of its life.
    if (resultBuilt) {
      throw new IllegalStateException(
          this.getClass().getSimpleName()
              + " can't be reused after a result has been built");
    }
  }

  /**
   * Moves insertion to the end before adding, so the nodes follow everything already recorded in
   * the block.
   */
  public void closeScopeWith(NodeList nodes) {
    recorder.append2();
    addNodes(nodes);
  }

  /**
   * The replacement steps are inserted directly after before. The before step is left in place.
   */
  public final void replaceStep(Step before, StepBlock replacement) {
    recorder.after(before);
    addNodes(replacement);
  }

  public final int countReplacements(Step step, Step replacement) {
    checkNotReused();
    return ParameterCounter.countReplacements(stepRecorder, step, replacement);
  }

  public void removeStep(Step step) {
    checkNotReused();

    stepRecorder.removeStep(step);
  }

  @Override
  public final void filter2(Predicate<Step> filter) {
    checkNotReused();
    stepRecorder.filter2(filter);
  }

  @Override
  public final List<Step> getChildren() {
    // The view is read-only, but it reflects later changes made to the underlying block.
    return Collections.unmodifiableList(stepRecorder.getChildren());
  }

  @Override
  public final SortedSet<FieldDeclaration> getFields() {
    // A read-only view over the test class's fields. Fields added later through getOrCreateField
    // show up in it.
    return Collections.unmodifiableSortedSet(testClassInfo.getFields());
  }

  public void addNodes(NodeList nodes) {
    checkNotReused();
    recorder.addBlock(nodes);
  }

  public void addStep(Step node) {
    checkNotReused();
    recorder.addStep(node);
  }

  /**
   * record the expression according to the semantics of the builders
   *
   * @param expr the expression to record
   * @param <E> the type of the expression
   * @return the expression itself as given (allows for chained operations inside the builders)
   */
  private <E extends Step> E record(E expr) {
    checkNotReused();
    // Listeners run in registration order, and each sees every recorded step. A listener that
    // throws stops the step from being recorded.
    expressionListeners.forEach(l -> l.accept(expr));
    recorder.addStep(expr);
    return expr;
  }

  public final void addExpressionListener(Consumer<Step> e) {
    expressionListeners.add(e);
  }

  private boolean resultBuilt;

  private StepBlock.StepBlockInserter recorder;

  /**
   * Only FieldGet steps of the block become declarations. resolveType is given the step type and
   * the field name, and its result is used as the annotation list.
   */
  public final Collection declareFieldsFrom(StepResultBlock block, BiFunction resolveType) {
    return declareFields(
        block
            .stream()
            .filter(x -> x instanceof FieldGet)
            .map(
                x ->
                    new FieldDeclaration(
                        x.getType(),
                        ((FieldGet) x).getFieldName(),
                        (List)
                            resolveType.apply(
                                x.getType(), ((FieldGet) x).getFieldName())))
            .collect(Collectors.toList()));
  }

  public final Collection<FieldDeclaration> declareFieldsOf(FieldContainer container) {
    return declareFields(container.getFields());
  }

  public final Collection<FieldDeclaration> declareFields(Collection<FieldDeclaration> fieldDecls) {
    return fieldDecls.stream()
        .distinct()
        .map(i -> getOrCreateField(i.getType(), i.getName(), i.getAnnotations()))
        .collect(Collectors.toList());
  }

  public final FieldDeclaration getOrCreateField(
      TypeTerm type, String name, List<Annotation2> annotations) {
    // Returns the existing declaration when one matches, so repeated calls with the same field
    // yield the same declaration.
    return testClassInfo.getOrCreateField(type, name, annotations);
  }

  public final void addAnnotations(List ann) {
    testClassInfo.addAnnotations((Collection) ann);
  }

  public final void setBaseClass(@Nullable ClassName base) {
    testClassInfo.setBaseClass(base);
  }

  public final void copyBaseClassFrom(TirTestClass otherClass) {
    // An absent base class becomes null, which clears this class's base class too.
    testClassInfo.setBaseClass((ClassName) otherClass.getBaseClass().orElse(null));
  }

  private final TypeResolver2 typeResolver;

  public final ArrayConstructor newArray(
      TypeTerm componentType, Step count) {
    return record(new ArrayConstructor(new ArrayTypeTerm(componentType), count));
  }

  /**
   * Records the length of an array.
   *
   * @param child array expression
   * @return an ArrayLength expression
   */
  public final ArrayLength arrayLength(Step child) {
    return record(new ArrayLength(child));
  }

  public final ArrayLiteral arrayLiteral(
      TypeTerm componentType, List<Step> children) {
    return record(new ArrayLiteral(new ArrayTypeTerm(componentType), children));
  }

  public final ArrayLiteral arrayLiteralOf(
      TypeTerm componentType, Step... children) {
    return arrayLiteral(componentType, Arrays.asList(children));
  }

  public final ArrayLoad arrayLoad(Step array, Step index) {
    return record(new ArrayLoad(array, index));
  }

  public final ArrayStore arrayStore(Step array, Step index, Step value) {
    return record(new ArrayStore(array, index, value));
  }

  public final AssertArrayEquals assertArrayEquals(
      Step expected, Step actual, String message, boolean delta) {
    return record(new AssertArrayEquals(expected, actual, message, delta));
  }

  public final AssertEquals assertEquals(
      Step expected, Step actual, String message, boolean delta) {
    return record(new AssertEquals(expected, actual, message, delta));
  }

  public final AssertEquals assertEqualsWithoutDelta(
      Step expected, Step actual, String message) {
    return assertEquals(expected, actual, message, false);
  }

  public final AssertThrows assertThrows(TypeTerm exceptionClass, Step e) {
    return record(new AssertThrows(exceptionClass, e));
  }

  public final AssertThrows assertThrowsOf(Class<?> exceptionClass, Step e) {
    return assertThrows(TypeTerm.forClass(exceptionClass), e);
  }

  public final AssertInstanceOf assertInstanceOf(
      TypeTerm class2, Step expression, String description, boolean isAssignableCheck) {
    // Generic arguments are dropped for class types, because an instance-of check can only test
    // the raw class. For example, List<String> is checked as List.
    class2 =
        class2 instanceof ClassTypeTerm
            ? TypeTerm.rawTermOf(((ClassTypeTerm) class2).getRawClass())
            : class2;
    return record(new AssertInstanceOf(class2, expression, description, isAssignableCheck));
  }

  public final AssertInvoke assertInvoke(
      ResolvedExecutable executable,
      Step caller,
      List<Step> arguments) {
    return record(new AssertInvoke(executable, arguments, caller));
  }

  /**
   * Record a new {@link AssertInvoke}.
   *
   * @param context the class context in which the method is resolved.
   * @param method the method to be invoked.
   * @param descriptor the descriptor of the method.
   * @param caller the {@link Step} that will be called.
   * @param arguments arguments that should be passed to the method.
   * @return a {@link AssertInvoke}
   */
  public final AssertInvoke assertInvokeMethod(
      Class<?> context, String method, String descriptor, Step caller, Step... arguments) {
    // The context class is resolved by name through the type resolver, not from the Class object.
    // It is looked up with no type parameters.
    return record(
        new AssertInvoke(
            ResolvedExecutable.fromInvocation(
                typeResolver.resolveMethod(
                    typeResolver.resolveClass(context.getName()),
                    method,
                    descriptor,
                    Collections.emptyList())),
            Arrays.asList(arguments),
            caller));
  }

  public final AssertSame assertSame(
      Step expected, Step actual, String message, boolean isNotSameCheck) {
    return record(new AssertSame(expected, actual, message, isNotSameCheck));
  }

  public final AssertDoesNotThrow assertDoesNotThrow(Step testStatement) {
    return record(new AssertDoesNotThrow(testStatement));
  }

  /** Creates a new {@link CastExpr}. */
  public final CastExpr cast(TypeTerm asType, Step expression) {
    return record(new CastExpr(asType, expression));
  }

  public final Invocation construct(
      ResolvedExecutable constructor,
      List<Step> arguments) {

    // These checks run only when assertions are enabled. Without them, an abstract, local or
    // anonymous owner is recorded as a constructor call unchecked.
    assert constructor.isConstructor()
        : String.format("Expected %s is constructor", constructor.getName());
    assert !constructor.getDefiningType().toSpec().isAbstract()
        : String.format(
            "Expected %s is not interface or abstract", constructor.getDefiningType().toSpec());
    assert !constructor.getDefiningType().toSpec().getRawClass().isLocalClass()
        : String.format("Expected %s is not local", constructor.getDefiningType().toSpec());
    assert !constructor.getDefiningType().toSpec().getRawClass().isAnonymousClass()
        : String.format("Expected %s is not anonymous", constructor.getDefiningType().toSpec());

    return record(
        new ConstructorExpr(constructor, arguments == null ? Collections.emptyList() : arguments));
  }

  public final Invocation constructWith(
      ResolvedExecutable constructor, Step... instructions) {
    return construct(constructor, Arrays.asList(instructions));
  }

  public final Invocation constructByDescriptor(
      ClassTypeTerm type,
      String constructorDescriptor,
      Step... arguments) {
    // The constructor is chosen by exact JVM descriptor, for example "(ILjava/lang/String;)V" for
    // (int, String). A descriptor that matches none throws AssertionError regardless of whether
    // assertions are enabled.
    return constructWith(
        ResolvedExecutable.fromInvocation(
            (com.zalviren.tir.types.ResolvedExecutable)
                ReflectionLookup.getConstructors(type.getRawClass()).stream()
                    .filter(
                        constructor ->
                            Type.getConstructorDescriptor(constructor)
                                .equals(constructorDescriptor))
                    .findAny()
                    .map(
                        constructor ->
                            com.zalviren.tir.types.ResolvedExecutable.of(
                                type.toSpec(), constructor, new JavaType[0]))
                    .orElseThrow(
                        () ->
                            new AssertionError(
                                "Constructor for "
                                    + type
                                    + " with arguments "
                                    + constructorDescriptor
                                    + " not found"))),
        arguments);
  }

  public final Invocation invokeInstance(
      ResolvedExecutable method,
      Step callerExpression,
      List<Step> arguments) {

    return record(new InstanceMethodExpr(method, callerExpression, arguments));
  }

  /**
   * Records a call of an instance method.
   *
   * @param method method that should be invoked
   * @param callerExpression expression which evaluates to the object on which this method would be
   *     invoked
   * @param arguments values to pass to the method
   * @param isAssignable flag passed on to the recorded expression
   * @return the expression for the method call
   */
  public final Invocation invokeInstanceAssignable(
      ResolvedExecutable method,
      Step callerExpression,
      List<Step> arguments,
      boolean isAssignable) {
    return record(new InstanceMethodExpr(method, callerExpression, arguments, isAssignable));
  }

  /**
   * Records a call of an instance method with the given arguments.
   *
   * @param method method that should be invoked
   * @param caller the receiver for the call
   * @param arguments values to pass to the method
   * @return new expression
   */
  public final Invocation invokeInstanceWith(
      ResolvedExecutable method, Step caller, Step... arguments) {
    return invokeInstance(method, caller, Arrays.asList(arguments));
  }

  /**
   * Accepts an untyped list of type parameters that is passed straight to method resolution. The
   * receiver must be an Invocation step.
   */
  public final Invocation invokeOnInvocation(
      ClassBackedTypeTerm ownerClass,
      String methodName,
      String methodDescriptor,
      List typeParameters,
      Invocation caller,
      Step... parameters) {
    return invokeInstance(
        ResolvedExecutable.fromInvocation(
            typeResolver.resolveMethod(
                ownerClass.toSpec(), methodName, methodDescriptor, typeParameters)),
        caller,
        AdtUtils.listOf(parameters));
  }

  /**
   * The method is resolved with the given type parameters. isAssignable is passed unchanged to the
   * recorded expression.
   */
  public final Invocation invokeInstanceByName(
      TypeTerm ownerClass,
      String methodName,
      String methodDescriptor,
      List<JavaType> typeParameters,
      Step caller,
      boolean isAssignable,
      Step... parameters) {
    return invokeInstanceAssignable(
        ResolvedExecutable.fromInvocation(
            typeResolver.resolveMethod(
                ownerClass.toSpec(), methodName, methodDescriptor, typeParameters)),
        caller,
        AdtUtils.listOf(parameters),
        isAssignable);
  }

  public final Invocation invokeInstanceByDescriptor(
      TypeTerm ownerClass,
      String methodName,
      String methodDescriptor,
      Step caller,
      Step... parameters) {
    // Resolution uses an empty type-parameter list, so generic methods resolve without explicit
    // type arguments.
    return invokeInstance(
        ResolvedExecutable.fromInvocation(
            typeResolver.resolveMethod(
                ownerClass.toSpec(), methodName, methodDescriptor, Collections.emptyList())),
        caller,
        AdtUtils.listOf(parameters));
  }

  public final Invocation invokeStatic(
      ResolvedExecutable method, List<Step> arguments) {
    return record(new StaticMethodExpr(method, arguments));
  }

  /**
   * Method which adds to the block the expression for a method reference. Format of a method
   * reference is targetType::methodName.
   *
   * @param callerExpr Expression which instance this method would use if it were to call the method
   *     in the method reference (may be null)
   * @param reference the method reference itself
   * @param target target type
   * @param type type upon which this method reference would be called
   * @return the expression for the method reference
   */
  public final MethodReference methodReference(
      @Nullable Step callerExpr,
      MethodSignature reference,
      ClassBackedTypeTerm target,
      ClassBackedTypeTerm type) {
    return record(new MethodReference(callerExpr, reference, target, type));
  }

  /**
   * Records a call of a static method with the given arguments.
   *
   * @param method the method to be invoked
   * @param parameters expressions to fill the parameters of the method as invoked
   * @return the expression responsible for the method call
   */
  public final Invocation invokeStaticWith(ResolvedExecutable method, Step... parameters) {
    return invokeStatic(method, Arrays.asList(parameters));
  }

  public final Invocation invokeStaticByName(
      Class<?> c, String methodName, String descriptor, Step... t) {
    // The class is resolved by its binary name through the resolver, and no type parameters are
    // supplied.
    return invokeStatic(
        ResolvedExecutable.fromInvocation(
            typeResolver.resolveMethod(
                typeResolver.resolveClass(c.getName()),
                methodName,
                descriptor,
                Collections.emptyList())),
        AdtUtils.listOf(t));
  }

  public final MockStaticStatement mockStatic(TypeTerm typeToMock) {
    return record(new MockStaticStatement(typeToMock));
  }

  public final MockInstanceStatement mockInstance(TypeTerm typeToMock) {
    return record(new MockInstanceStatement(typeToMock));
  }

  public final MockInstanceMethodStatement mockInstanceMethod(
      ResolvedExecutable method,
      Step instance,
      List<AbstractMatcher> matchers,
      List<AbstractAnswer> answers) {
    return record(new MockInstanceMethodStatement(method, instance, matchers, answers));
  }

  public final MockInstanceMethodStatement mockInstanceMethodAnswer(
      ResolvedExecutable method,
      Step instance,
      List<AbstractMatcher> matchers,
      AbstractAnswer answer) {
    // Wraps the single answer in a settable one-element list (TreeRewriter replaces answers in place).
    return mockInstanceMethod(method, instance, matchers, AdtUtils.listOf(answer));
  }

  public final MockStaticMethodStatement mockStaticMethod(
      ResolvedExecutable method,
      Step instance,
      List<AbstractMatcher> matchers,
      List<AbstractAnswer> answers) {
    return record(new MockStaticMethodStatement(method, instance, matchers, answers));
  }

  public final MockStaticMethodStatement mockStaticMethodAnswer(
      ResolvedExecutable method,
      Step instance,
      List<AbstractMatcher> matchers,
      AbstractAnswer answer) {
    // Same single-answer wrapping as mockInstanceMethodAnswer.
    return mockStaticMethod(method, instance, matchers, AdtUtils.listOf(answer));
  }

  public final MockConstructionStatement mockConstruction(TypeTerm typeToMock) {
    return record(new MockConstructionStatement(typeToMock));
  }

  public final Invocation reflectiveConstruct(
      ResolvedExecutable constructor,
      List<Step> arguments) {
    return record(new ReflectiveConstructorTerm(constructor, arguments));
  }

  /** Finds the type that declares the field, or the type itself for the test class. */
  private JavaType resolveFieldOwner(JavaType javaType, String field) {

    // The test class being generated is not a loadable Java class, so its fields cannot be found
    // by reflection. For it, the owner is the type itself, and the field is only checked against
    // the fields declared so far through testClassInfo.
    if (TestClassForwardDeclaration.TYPE_TERM.equals(TypeTerm.fromSpec(javaType))) {
      assert testClassInfo.getFields().stream().anyMatch(i -> i.getName().equals(field))
          : String.format("Test class doesn't declare field '%s'", field);
      return javaType;
    }

    // For any other type, the field must be visible from javaType, either declared there or
    // inherited. The type that actually declares it is then looked up among javaType's supertypes.
    Field matchingField = javaType.getField(field);

    assert matchingField != null
        : String.format("Class '%s' doesn't declare or inherit field '%s'", javaType, field);

    // The supertype is resolved as seen from javaType, not from the raw declaring class. A field
    // inherited from a generic parent is then owned by the parent as parameterised by javaType.
    JavaType parentType = javaType.getSupertype(matchingField.getDeclaringClass());

    assert parentType != null : "Unable to find parent class";

    // Callers use this owner type, not the type they passed in, for reflective and static field
    // steps. So a field declared in a superclass is always accessed through its declaring type.
    return parentType;
  }

  /**
   * Insert a reflective field access
   *
   * @param javaType the owner type
   * @param fieldName the name of the field
   * @param ownerExpression the expression representing the owner of the field
   * @return the reflective field access expression
   */
  public final ReflectiveFieldGetTerm reflectiveFieldGet(
      ClassTypeTerm javaType, String fieldName, Step ownerExpression) {
    // The recorded owner is the declaring type, which may be a supertype of javaType.
    return record(
        new ReflectiveFieldGetTerm(
            TypeTerm.fromSpec(resolveFieldOwner(javaType.toSpec(), fieldName)),
            ownerExpression,
            fieldName));
  }

  public final ReflectiveFieldPutTerm reflectiveFieldPut(
      TypeTerm fieldContainer,
      String fieldName,
      Step ownerExpression,
      Step fieldValue) {
    return record(
        new ReflectiveFieldPutTerm(
            TypeTerm.fromSpec(resolveFieldOwner(fieldContainer.toSpec(), fieldName)),
            ownerExpression,
            fieldName,
            fieldValue));
  }

  /**
   * Records a reflective mock of the given type.
   *
   * @param type field container
   * @return new expression
   */
  public final ReflectiveMockTerm reflectiveMock(TypeTerm type) {
    return record(new ReflectiveMockTerm(type));
  }

  /**
   * Insert an expression representing the instance of the current test class.
   *
   * @return new expression
   */
  public final ThisExpr thisExpr() {
    return record(new ThisExpr());
  }

  public final SpyInstanceStatement spy(Step object) {
    return record(new SpyInstanceStatement(object));
  }

  /** Create a field access to a static field. */
  public final StaticFieldGet staticFieldGet(
      TypeTerm javaType, String fieldName, boolean generic) {
    // Static fields are accessed through the declaring type resolved from javaType. generic is
    // passed on unchanged.
    return record(
        new StaticFieldGet(
            TypeTerm.fromSpec(resolveFieldOwner(javaType.toSpec(), fieldName)), fieldName, generic));
  }

  public final StaticFieldPut staticFieldPut(
      TypeTerm javaType, String fieldName, Step expr) {
    return record(
        new StaticFieldPut(
            TypeTerm.fromSpec(resolveFieldOwner(javaType.toSpec(), fieldName)), fieldName, expr));
  }

  public final FieldGet fieldGet(
      TypeTerm type, Step caller, String fieldName) {
    // The owner is the declaring supertype found by resolveFieldOwner. For the test class, it is
    // the type itself.
    return record(createFieldGet(resolveFieldOwner(type.toSpec(), fieldName), caller, fieldName));
  }

  /**
   * The owner is resolved from the field's declaring class directly, so resolveFieldOwner's
   * visibility check is not applied on this path.
   */
  public final FieldGet fieldGetOf(Field field, Step caller) {
    return record(
        createFieldGet(
            typeResolver.resolveClass(field.getDeclaringClass().getName()),
            caller,
            field.getName()));
  }

  /**
   * Emit an instruction which load the content of a field inside the argument java type
   *
   * @param ownerType the class representing the owner of the field
   * @param caller the expression which produces the object containing the field (can be "ThisExpr")
   * @param fieldName the name of the field
   * @return an expression referencing the field
   */
  private FieldGet createFieldGet(JavaType ownerType, Step caller, String fieldName) {

    // A read from the test instance is looked up among the test class's declared fields, whose
    // declaring class and type are already known. Any other receiver relies on the owner type
    // resolved by the caller.
    if (caller.getKind() == ExprKind.thisExpr) {
      // An unknown field name on the test instance fails here with IllegalArgumentException rather
      // than through an assertion. The check holds even when assertions are disabled.
      FieldDeclaration field =
          testClassInfo
              .findField(fieldName)
              .orElseThrow(
                  () ->
                      new IllegalArgumentException(
                          "Field '" + fieldName + "' not found in the test class"));

      return new FieldGet(
          field.getDeclaringClass(), field.getType(), caller, field.getName());
    } else {
      TypeTerm type = TypeTerm.fromSpec(ownerType);

      // A FieldGet on an ordinary receiver needs a class type term. An array or other term
      // reaching this point means resolveFieldOwner produced an unexpected owner.
      assert type instanceof ClassTypeTerm
          : String.format("Expected class type term, but %s", type);
      return new FieldGet((ClassTypeTerm) type, caller, fieldName);
    }
  }

  public final FieldGet thisFieldGet(FieldDeclaration field, ThisExpr caller) {
    // The parameter type already requires a ThisExpr. The kind check also rejects a ThisExpr
    // subclass or instance whose kind reports something else.
    if (caller.getKind() == ExprKind.thisExpr) {
      return record(
          new FieldGet(
              field.getDeclaringClass(), field.getType(), caller, field.getName()));
    } else {

      throw new IllegalArgumentException(
          String.format(
              "An read access to field '%s' can only be applied to a ThisExpr step",
              field.getName()));
    }
  }

  /**
   * Emit an instruction which assigns a value to an instance field
   *
   * @param field the field to be set
   * @param caller the object on which the field will be set
   * @param fieldValue the content to assign to field
   * @return the expression for the assignment of the field
   */
  public final FieldPut fieldPut(
      Field field,
      Step caller,
      Step fieldValue) {

    // The owner comes from the field's declaring class, so no supertype parameterisation from the
    // receiver's type is applied.
    JavaType t = typeResolver.resolveClass(field.getDeclaringClass().getName());
    // Writes to fields of the test instance are rejected. Such fields must be set through another
    // path.
    if (caller.getKind() == ExprKind.thisExpr) throw new IllegalArgumentException("Unimplemented");

    return record(
        new FieldPut(
            TypeTerm.fromSpec(t),
            caller,
            field.getName(),
            fieldValue));
  }

  public final FieldPut fieldPutByName(
      TypeTerm fieldOwner,
      String attribute,
      Step caller,
      Step value) {
    // Same restriction as fieldPut: only receivers other than the test instance are accepted.
    if (caller.getKind() == ExprKind.thisExpr) throw new IllegalArgumentException("Unimplemented");

    return record(
        new FieldPut(
            TypeTerm.fromSpec(resolveFieldOwner(fieldOwner.toSpec(), attribute)),
            caller,
            attribute,
            value));
  }

  /**
   * Records an expression injecting a dependency of the given type.
   *
   * @param typeTerm the type of the dependency
   * @param beanName the name of the dependency, may be null
   * @return the recorded expression
   */
  public final InjectDependencyExpr injectDependency(TypeTerm typeTerm, @Nullable String beanName) {
    return record(new InjectDependencyExpr(typeTerm, beanName));
  }

  public final ImmediateExpr immediate(TypeTerm type, @Nullable Object object) {
    return record(new ImmediateExpr(type, object));
  }

  public final ImmediateExpr immediateOfClass(Class<?> type, @Nullable Object object) {
    // The Class is wrapped as a raw JavaType, so no generic arguments are carried.
    return immediate(TypeTerm.fromSpec(JavaType.of(type)), object);
  }

  public final ImmediateExpr createBoolean(boolean object) {
    return immediate(TypeUtils2.booleanType, Boolean.valueOf(object));
  }

  public final ImmediateExpr createChar(char object) {
    return immediate(TypeUtils2.charType, Character.valueOf(object));
  }

  public final ImmediateExpr createShort(short object) {
    return immediate(TypeUtils2.shortType, Short.valueOf(object));
  }

  public final ImmediateExpr createByte(byte object) {
    return immediate(TypeUtils2.byteType, Byte.valueOf(object));
  }

  public final ImmediateExpr createInt(int object) {
    return immediate(TypeUtils2.intType, Integer.valueOf(object));
  }

  public final ImmediateExpr createLong(long object) {
    return immediate(TypeUtils2.longType, Long.valueOf(object));
  }

  public final ImmediateExpr createFloat(float object) {
    return immediate(TypeUtils2.floatType, Float.valueOf(object));
  }

  public final ImmediateExpr createDouble(double object) {
    return immediate(TypeUtils2.doubleType, Double.valueOf(object));
  }

  public ImmediateExpr stringLiteral(String object) {
    // The cast selects the Object overload of immediate. A null string is recorded as a
    // String-typed null.
    return immediate(TypeUtils2.stringType, (Object) object);
  }

  public final ImmediateExpr nullOf(Class<?> object) {
    // The explicit Object cast keeps the call on the (TypeTerm, Object) overload, so the result is
    // a typed null literal.
    return immediate(TypeUtils2.typeTermOf(object), (Object) null);
  }

  public final ImmediateExpr nullOfType(TypeTerm type) {
    return immediate(type, (Object) null);
  }

  public final Invocation reflectiveConstructPlaceholder() {
    return null;
  }

  public final VerifyMockStatement verify(
      ResolvedExecutable method,
      Step instance,
      List<AbstractMatcher> matchers,
      int count) {
    // count is passed unchanged as the expected number of invocations to verify.
    return record(new VerifyMockStatement(method, instance, matchers, count));
  }

  /** Gets the type resolver. */
  public final TypeResolver2 getResolver() {
    return typeResolver;
  }

  public final void setAttributes(List<AttributeValue> attr) {
    // MetaInfo is replaced, not mutated. The type resolver was captured at construction, so it is
    // unaffected by this update.
    testContext = testContext.update(context -> context.setSteps(attr));
  }
}
