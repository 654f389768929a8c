/*
 * Copies the steps of a test plan or a result block into a new builder and orders the copies by
 * dependencies. A StepCopier visits each step, rebuilds it through the builder of the current
 * TransformState and records an original-to-copy entry in that state's replacements map. Child
 * steps are never copied recursively; they are looked up in that map, so a child must be recorded
 * before its parent, otherwise the lookup gives null. Lambdas get a nested state on entry that
 * starts with the outer entries, and on exit their body is sorted and the finished lambda is
 * recorded in the outer state. sortByDependencies then turns the recorded copies into the final
 * step order.
 */
package com.zalviren.tir.utils;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.BaseBuilder;
import com.zalviren.tir.StackedVisitor;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.StepResultBlock;
import com.zalviren.tir.TestDocument;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.TirBuilder3;
import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.CastExpr;
import com.zalviren.tir.expr.ConstructorExpr;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.expr.InjectDependencyExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.LambdaExpr;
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
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.AnswerVisitor;
import com.zalviren.tir.matchers.answers.AnyInstanceMatcher;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.IsAMatcher;
import com.zalviren.tir.matchers.answers.MatcherVisitor;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThenAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.MockStaticMethodStatement;
import com.zalviren.tir.mock.MockStaticStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mock.VerifyMockStatement;
import com.zalviren.tir.f.reflect.ReflectiveConstructorTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm;
import com.zalviren.tir.f.reflect.ReflectiveMockTerm;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

/** Transform test plans and trees into new graphs */
public final class StepTransformer {
  static {
    Loggers.getLogger(StepTransformer.class);
  }

  /** Transform the step blocks of a plan */
  public static Tir transformPlan(Tir tir, StepCopier copier) {
    // Updating with no change gives the copy its own list of dependency injections.
    TirBuilder builder = TirBuilder.create(tir.getMeta().update(meta -> { }));
    // Class-level declarations, annotations and fields are copied directly; only the steps go
    // through the copier.
    builder.copyBaseClassFrom(tir.getDeclarations());
    builder.addAnnotations(tir.getClassAnnotations());
    builder.declareFieldsOf(tir);
    // Plan copies always keep metadata, so each recorded copy is linked back to its original with
    // addCause.
    TransformState transformState = new TransformState(builder, tir.getStepList().getChildren(), true);
    List<Step> steps = reorderSteps(tir.getStepList().getChildren(), copier, transformState);
    builder.filter2(s -> {
      return true;
    });
    builder.addNodes(new StepBlock(steps));
    // Each act step is replaced by its recorded copy. The cast requires that copy to be an
    // Invocation, and an act step that was never copied maps to null.
    return builder.build(
        tir.getActMethod(),
        tir.getActSteps().stream()
            .map(s -> (Invocation) transformState.replacements.get(s))
            .collect(Collectors.toList()));
  }

  /** Transform the steps of a block with a fresh builder for the given type resolver */
  public static StepResultBlock transformCall(
      StepResultBlock body,
      TypeResolver2 typeResolver,
      StepCopier copier,
      boolean copyMetadata) {
    // Each call gets a fresh document builder, so nothing built by an earlier transform leaks in.
    BaseBuilder builder = TestDocument.create(typeResolver);
    TransformState transformState = new TransformState(builder, body.getChildren(), copyMetadata);
    // The supplier returns an empty list for every type and key.
    builder.declareFieldsFrom(body, (typeTerm, key) -> Collections.emptyList());
    // The result step is only looked up after reorderSteps has run the copier, so its copy is
    // already recorded.
    return new StepResultBlock(
        reorderSteps(body.getChildren(), copier, transformState), copier.visit(body.getResultStep()));
  }

  private static List<Step> reorderSteps(
      List<Step> steps, StepCopier copier, TransformState transformState) {
    // Wrapping the steps in a block lets a single visit walk all of them. The state is pushed
    // first so that peekState inside the copier finds this builder and replacements map.
    StepBlock stepBlock = new StepBlock(steps);
    copier.pushState(transformState);
    stepBlock.visit(copier);
    return sortByDependencies(stepBlock.getChildren(), transformState.replacements);
  }

  private static List<Step> sortByDependencies(List<Step> orderedSteps, Map<Step, Step> replacements) {
    // Maps each listed original to its copy in list order. A step listed twice keeps a single key.
    Map<Step, Step> originalToTransformedSteps = orderedSteps
        .stream()
        .collect(Collectors.toMap(s -> s,
            replacements::get,
            (s1, s2) -> s2,
            LinkedHashMap::new));

    // Copy across any new steps
    for (Step original :
        replacements.keySet()) {
      // Replacements for steps outside the list were created while copying, such as lambda
      // parameters or entries inherited from an outer scope. One is kept only when its copy has,
      // as a child, a copy already in the map. Entries are checked in recording order, so a kept
      // step can make a later one qualify.
      if (!orderedSteps.contains(original)) {
        Step replacement = replacements.get(original);
        boolean shouldClone =
            originalToTransformedSteps
                .values()
                .stream()
                .anyMatch(step -> replacement.children().contains(step));
        if (shouldClone) {
          originalToTransformedSteps.put(original, replacement);
        }
      }
    }

    // When no extra steps were kept, the list order is reused as is. For example, three distinct
    // listed steps with no extras give 3 == 3, and their copies are returned in the same order.
    if (originalToTransformedSteps.size() == new LinkedHashSet<>(orderedSteps).size()) {
      // No reordering required
      assert originalToTransformedSteps.keySet().equals(new LinkedHashSet<>(orderedSteps))
          : "Ended up with equal sized original steps and transformed steps map, but the keys of the map don't match up with the original steps";
      // Generate ordering with the transformed replacements
      return orderedSteps
          .stream()
          .map(originalToTransformedSteps::get)
          .collect(Collectors.toList());
    }

    Map<Step, Set<Step>> graph = new LinkedHashMap<>();
    Map<Step, Set<Step>> reverseGraph = new LinkedHashMap<>();
    // The edges come from the copies only, so every key and neighbour used below should be one of
    // these copies.
    GraphUtils.buildEdges(originalToTransformedSteps.values(), graph, reverseGraph);
    graph = GraphUtils.propagateClosure(graph, reverseGraph);

    // Treat effectively as a map but use the list to order keys
    LinkedHashMap<Step, Integer> stepOrder = new LinkedHashMap<>();
    int order = 0;
    // Each listed copy gets its list position, so steps a, b, c start at 0, 1, 2.
    for (Step step : orderedSteps) {
      stepOrder.put(originalToTransformedSteps.get(step), order);
      order++;
    }
    for (Step newDependency : originalToTransformedSteps.values()) {
      // Copies that were kept without being listed start at 0, before every listed step.
      if (!stepOrder.containsKey(newDependency)) {
        stepOrder.put(newDependency, 0);
      }
    }
    // A single pass raises each node to the largest value among itself and its neighbours. For
    // example, an extra step x at 0 linked to c at 2 becomes 2. A node raised late in the pass
    // does not feed back into nodes already processed. A neighbour missing from stepOrder would
    // unbox null.
    for (Map.Entry<Step, Set<Step>> entry : graph.entrySet()) {
      int maxDependency = stepOrder.get(entry.getKey());
      for (Step dependency : entry.getValue()) {
        int dependencyDepth = stepOrder.get(dependency);
        if (maxDependency < dependencyDepth) {
          maxDependency = dependencyDepth;
        }
      }
      stepOrder.put(entry.getKey(), maxDependency);
    }
    // The comparator sees the dependency sets first and these raised values second. PriorityQueue
    // gives no fixed order among steps that compare equal.
    PriorityQueue<Step> orderer = new PriorityQueue<>(new StepComparator(graph, stepOrder));
    // Order the steps, respecting the dependencies above
    orderer.addAll(stepOrder.keySet());
    List<Step> ordering = new ArrayList<>();
    // Polling drains the queue smallest first. Iterating the queue directly would not give sorted
    // order.
    while (!orderer.isEmpty()) {
      ordering.add(orderer.poll());
    }
    return ordering;
  }

  /**
   * Per-scope copy state: the builder that receives the copies, the originals of this scope,
   * whether copies are linked to their causes, and the original-to-copy map.
   */
  public static final class TransformState {
    /**
     * Insertion order matters: sortByDependencies walks these entries in recording order.
     */
    private final Map<Step, Step> replacements = new LinkedHashMap<>();
    private final BaseBuilder builder;
    private final boolean copyMetadata;
    /**
     * Kept so that mergeState can sort a lambda body using the originals of the scope being left.
     */
    private final List<Step> originalSteps;

    TransformState(BaseBuilder builder, List<Step> originalSteps, boolean copyMetadata) {
      this.builder = builder;
      this.copyMetadata = copyMetadata;
      this.originalSteps = originalSteps;
    }
  }

  /**
   * A visitor whose visit methods rebuild one kind of step through the current builder, with child
   * steps swapped for their recorded copies. The stacked states keep lambda bodies separate from
   * the enclosing steps.
   */
  public static class StepCopier extends StackedVisitor {
    /**
     * This is a lookup, not a recursive copy. A step not yet recorded gives null.
     */
    protected final Step visit(Step step) {
      return ((TransformState) this.peekState()).replacements.get(step);
    }

    private List<Step> mapSteps(List<Step> list) {
      List<Step> result = new ArrayList<>();
      for (Step step : list) {
        result.add(this.visit(step));
      }

      return result;
    }

    /**
     * Same lookup as mapSteps, but the result is a fixed-size array matching the list length.
     */
    protected final Step[] mapStepArray(List<Step> arrayLiteral) {
      Step[] output = new Step[arrayLiteral.size()];
      for (int i = 0; i != arrayLiteral.size(); i++) {
        output[i] = this.visit(arrayLiteral.get(i));
      }

      return output;
    }

    protected final BaseBuilder getBuilder() {
      // Reads from the innermost state, so inside a lambda the copies go to the lambda's builder.
      return ((TransformState) this.peekState()).builder;
    }

    public final Step registerNode(CastExpr cast) {
      ((TransformState) this.peekState()).replacements.put(cast, cast);
      return cast;
    }

    public Step visitInstanceMethod(InstanceMethodExpr instanceExpr) {
      // The target and the arguments are swapped for their copies, and the static-call flag passes
      // through unchanged. The builder's result must be an InstanceMethodExpr.
      return (InstanceMethodExpr) getBuilder()
          .invokeInstanceAssignable(
              instanceExpr.getExecutable(),
              visit(instanceExpr.getTarget()),
              mapSteps(instanceExpr.getArguments()),
              instanceExpr.isStaticCall());
    }

    /**
     * Carries the forced, exceptional and returned flags over to the copy and records it as the
     * original's replacement. When copyMetadata is set, the stored copy is
     * expression.addCause(original).
     */
    private void copyMetadata(Step original, Step expression) {
      // A second recording for the same original overwrites the first map entry.
      expression.setForced(original.isForced());
      expression.setExceptional(original.isExceptional());
      expression.setReturned(original.isReturned());
      ((TransformState) this.peekState()).replacements.put(
          original, ((TransformState) this.peekState()).copyMetadata ? expression.addCause(original) : expression);
    }

    private List<AbstractAnswer> copyCallArgs(List<AbstractAnswer> callArgs) {
      // A rewriter bound to this copier, so the steps inside answers resolve against the current
      // state.
      final ExprRewriter rewriter = new ExprRewriter();
      return callArgs
          .stream()
          .map(answer -> (AbstractAnswer) answer.accept(rewriter))
          .collect(Collectors.toList());
    }

    private List<AbstractMatcher> copyJumps(List<AbstractMatcher> matchers) {
      final ArgCopier jumps = new ArgCopier();
      return matchers.stream()
          .map(matcher -> (AbstractMatcher) matcher.accept(jumps))
          .collect(Collectors.toList());
    }

    /**
     * Only the type carries over. Flags and the replacement entry are added by the caller through
     * copyMetadata.
     */
    private static Step copyParam(ArgumentExpr p) {
      return new ArgumentExpr(p.getType());
    }

    @Override
    protected final Object finishLambda(LambdaExpr lambda) {
      // mergeState stored the rebuilt lambda in the outer map under the original, so this returns
      // that copy.
      return ((TransformState) this.peekState()).replacements.get(lambda);
    }

    @Override
    protected final void onStep(Step original, Object copy) {
      // Runs for each copied step; this is what fills the replacements map that later lookups
      // depend on.
      this.copyMetadata(original, (Step) copy);
    }

    @Override
    protected final Object mergeState(Object outer, Object inner, LambdaExpr original) {
      TransformState state = (TransformState) outer;
      TransformState modified = (TransformState) inner;
      assert (modified).builder instanceof TirBuilder3 : "Leaving lambda with non lambda builder";
      TirBuilder3 builder = (TirBuilder3) (modified).builder;
      LambdaExpr result = builder.build();
      // The body is sorted from the inner scope's originals and copies. Only the parameters and
      // the invocation are taken from the built lambda.
      List<Step> transformed = sortByDependencies((modified).originalSteps, (modified).replacements);
      LambdaExpr lambdaExpr =
          new LambdaExpr(new StepBlock(transformed), result.getParameters(), result.getInvocation());
      (state).builder.addStep(lambdaExpr);
      (state).replacements.put(original, lambdaExpr);
      return state;
    }

    @Override
    protected final Object enterState(Object outer, LambdaExpr lambda) {
      TransformState state = (TransformState) outer;
      List<Step> copiedParams = new ArrayList<>();

      // The parameters are recorded in the current state before the inner state exists, so putAll
      // below carries them in.
      for (ArgumentExpr param : lambda.getParameters()) {
        ArgumentExpr copiedParam = (ArgumentExpr) StepCopier.copyParam(param);
        this.copyMetadata(param, copiedParam);
        copiedParams.add(copiedParam);
      }
      TirBuilder3 lambdaBuilder = TirBuilder3.createFromNodes(
          copiedParams,
          (state).builder.getResolver(),
          lambda.getInvocation());
      TransformState next =
          new TransformState(lambdaBuilder, lambda.getChildren(), (state).copyMetadata);
      // A separate copy of the outer map lets steps captured from outside resolve to their copies
      // without the inner scope adding entries to the outer one.
      next.replacements.putAll((state).replacements);
      return next;
    }

    @Override
    public final Object visit(ArgumentExpr p) {
      return StepCopier.copyParam(p);
    }

    @Override
    public final Object visit(MethodReference ref) {
      // A method reference has an optional receiver as its first child; with no children the
      // builder gets null. The type must be a ClassBackedTypeTerm.
      return this.getBuilder().methodReference(ref.children().isEmpty() ? null : this.visit((Step) ref.children().get(0)),
          ref.getMethod(), ref.getCallInfo(), (ClassBackedTypeTerm) ref.getType());
    }

    @Override
    public final Object visit(MockConstructionStatement mockConstruction) {
      return this.getBuilder().mockConstruction(mockConstruction.getType());
    }

    @Override
    public final Object visit2(VerifyMockStatement verification) {
      // The mock expression and the times count are passed unchanged. The target and the matchers
      // are copied.
      return this.getBuilder().verify(verification.getMockExpression(),
          this.visit(verification.getTarget()),
          this.copyJumps(verification.getMatchers()),
          verification.getTimes());
    }

    @Override
    public final Object visit(StaticFieldPut targetExpr) {
      return getBuilder()
          .staticFieldPut(
              targetExpr.getOwner(), targetExpr.getFieldName(), visit(targetExpr.getValue()));
    }

    @Override
    public final Object visit(StaticFieldGet targetExpr) {
      // The builder receives the negation of the read-only flag.
      return this.getBuilder().staticFieldGet(targetExpr.getOwner(), targetExpr.getFieldName(), !targetExpr.isReadOnly());
    }

    @Override
    public final Object visit(SpyInstanceStatement n) {
      return this.getBuilder().spy(visit(n.getTarget()));
    }

    @Override
    public final Object visit(ThisExpr thisExpr) {
      return this.getBuilder().thisExpr();
    }

    @Override
    public final Object visit(ReflectiveMockTerm reflectiveMockExpr) {
      return this.getBuilder().reflectiveMock(reflectiveMockExpr.getType());
    }

    @Override
    public final Object visit(ReflectiveFieldPutTerm reflectiveFieldPutExpr) {
      return this.getBuilder()
          .reflectiveFieldPut(
              reflectiveFieldPutExpr.getClassType(),
              reflectiveFieldPutExpr.getFieldName(),
              visit(reflectiveFieldPutExpr.getTarget()),
              visit(reflectiveFieldPutExpr.getValue()));
    }

    @Override
    public final Object visit(ReflectiveFieldGetTerm reflectiveFieldGetExpr) {
      return this.getBuilder()
          .reflectiveFieldGet(
              reflectiveFieldGetExpr.getClassType(),
              reflectiveFieldGetExpr.getFieldName(),
              visit(reflectiveFieldGetExpr.getTarget()));
    }

    @Override
    public final Object visit(ReflectiveConstructorTerm instructor) {
      return this.getBuilder()
          .reflectiveConstruct(instructor.getExecutable(), mapSteps(instructor.getArguments()));
    }

    @Override
    public final Object visit(MockStaticMethodStatement verification) {
      // Matchers are copied by ArgCopier and answers by ExprRewriter, so any steps they reference
      // become copies.
      return getBuilder()
          .mockStaticMethod(
              verification.getMockExpression(),
              visit(verification.getTarget()),
              copyJumps(verification.getMatchers()),
              copyCallArgs(verification.getAnswers()));
    }

    @Override
    public final Object visit(MockInstanceMethodStatement mockMethodExpr) {
      return getBuilder()
          .mockInstanceMethod(
              mockMethodExpr.getMockExpression(),
              visit(mockMethodExpr.getTarget()),
              copyJumps(mockMethodExpr.getMatchers()),
              copyCallArgs(mockMethodExpr.getAnswers()));
    }

    @Override
    public final Object visit(MockInstanceStatement mockExpression) {
      return this.getBuilder().mockInstance(mockExpression.getType());
    }

    @Override
    public final Object visit(MockStaticStatement mockExpression) {
      return this.getBuilder().mockStatic(mockExpression.getType());
    }

    @Override
    public final Object visit(StaticMethodExpr staticExpr) {
      return getBuilder().invokeStatic(staticExpr.getExecutable(), mapSteps(staticExpr.getArguments()));
    }

    @Override
    public final Object visit(ConstructorExpr constructorExpr) {
      return getBuilder()
          .construct(constructorExpr.getExecutable(), mapSteps(constructorExpr.getArguments()));
    }

    @Override
    public Object visit2(InstanceMethodExpr instanceExpr) {
      // Delegates to visitInstanceMethod, which is not final, so a subclass can change how
      // instance calls are copied.
      return visitInstanceMethod(instanceExpr);
    }

    @Override
    public final Object visit(ImmediateExpr immediateExpr) {
      // Immediates have no child steps; they are rebuilt from their type and raw value.
      return getBuilder().immediate(immediateExpr.getType(), immediateExpr.getRawValue());
    }

    @Override
    public final Object visit(InjectDependencyExpr ide) {
      return this.getBuilder().injectDependency(ide.getType(), ide.getBeanName());
    }

    @Override
    public final Object visit(FieldPut targetExpr) {
      // The field is looked up by owner and name, with both the target and the value swapped for
      // copies.
      return this.getBuilder()
          .fieldPutByName(
              targetExpr.getOwner(),
              targetExpr.getFieldName(),
              this.visit(targetExpr.getTarget()),
              this.visit(targetExpr.getValue()));
    }

    @Override
    public final Object visit(FieldGet targetExpr) {
      return this.getBuilder()
          .fieldGet(
              targetExpr.getOwner(), visit(targetExpr.getTarget()), targetExpr.getFieldName());
    }

    @Override
    public final Object visit(CastExpr inp) {
      return this.getBuilder().cast(inp.getType(), visit(inp.getValue()));
    }

    @Override
    public final Object visit(AssertDoesNotThrow assertion) {
      return getBuilder().assertDoesNotThrow(visit(assertion.getOperand()));
    }

    @Override
    public final Object visit2(AssertSame assertion) {
      return getBuilder()
          .assertSame(
              visit(assertion.getLeft()),
              visit(assertion.getRight()),
              assertion.getMessage(),
              assertion.isNegated());
    }

    @Override
    public final Object visit2(AssertInvoke assertion) {
      return this.getBuilder()
          .assertInvoke(
              assertion.getExecutable(),
              this.visit(assertion.getTarget()),
              this.mapSteps(assertion.getArguments()));
    }

    @Override
    public final Object visit2(AssertInstanceOf assertion) {
      return this.getBuilder()
          .assertInstanceOf(
              assertion.getType(),
              this.visit(assertion.getInstance()),
              assertion.getMessage(),
              assertion.isNegated());
    }

    @Override
    public final Object visit(AssertThrows assertion) {
      return this.getBuilder()
          .assertThrows(assertion.getType(), this.visit(assertion.getBody()));
    }

    @Override
    public final Object visit2(AssertEquals assertion) {
      return this.getBuilder()
          .assertEquals(
              this.visit(assertion.getLeft()),
              this.visit(assertion.getRight()),
              assertion.getMessage(),
              assertion.isNegated());
    }

    @Override
    public final Object visit2(AssertArrayEquals assertion) {
      return this.getBuilder()
          .assertArrayEquals(
              this.visit(assertion.getLeft()),
              this.visit(assertion.getRight()),
              assertion.getMessage(),
              assertion.isNegated());
    }

    @Override
    public final Object visit(ArrayStore arrayExpr) {
      return this.getBuilder()
          .arrayStore(
              this.visit(arrayExpr.getArray()),
              this.visit(arrayExpr.getIndex()),
              this.visit(arrayExpr.getValue()));
    }

    @Override
    public final Object visit(ArrayLoad node) {
      return this.getBuilder()
          .arrayLoad(this.visit(node.getArray()), this.visit(node.getIndex()));
    }

    @Override
    public final Object visit(ArrayLiteral arrayLiteral) {
      // The element type is the first type argument of the literal's type, so that type must have
      // at least one argument.
      return this.getBuilder()
          .arrayLiteral(
              arrayLiteral.getType().arguments()[0],
              this.mapSteps(arrayLiteral.getElements()));
    }

    @Override
    public final Object visit(ArrayLength arrayExpr) {
      return this.getBuilder().arrayLength(this.visit(arrayExpr.getArray()));
    }

    @Override
    public final Object visit(ArrayConstructor n) {
      // Like arrayLiteral, this takes the first type argument as the element type; the dimension
      // is a copied step.
      return this.getBuilder()
          .newArray(n.getType().arguments()[0], this.visit(n.getDimension()));
    }

    /**
     * Rewrites mock answers. Answers holding a step get a new instance pointing at that step's
     * copy, while answers without steps are reused as they are.
     */
    private final class ExprRewriter implements AnswerVisitor {
      private StepCopier copier;

      public ExprRewriter() {
        this.copier = StepCopier.this;
      }

      @Override
      public final Object visitThenAnswer(ThenAnswer answer) {
        // Keeps the answer type and swaps only the key matcher for its copy.
        return new ThenAnswer(answer.getType(), this.copier.visit(answer.keyMatcher));
      }

      @Override
      public final Object visitThrow(ThrowAnswer answer) {
        return new ThrowAnswer(this.copier.visit(answer.value));
      }

      @Override
      public final Object visitReturn(ReturnAnswer answer) {
        return new ReturnAnswer(this.copier.visit(answer.value));
      }

      @Override
      public final Object visitDoNothing(DoNothingAnswer answer) {
        return answer;
      }

      @Override
      public final Object visitCallRealMethod(CallRealMethodAnswer answer) {
        return answer;
      }
    }

    /**
     * Copies argument matchers. The isA and any-instance matchers hold no step and are reused; an
     * immediate matcher is rebuilt around the copy of its step.
     */
    private final class ArgCopier implements MatcherVisitor {
      private StepCopier copier;

      private ArgCopier() {
        this.copier = StepCopier.this;
      }

      @Override
      public final Object visitIsA(IsAMatcher matcher) {
        return matcher;
      }

      @Override
      public final Object visitImmediate(ImmediateMatcher matcher) {
        // The copy of the matched step must itself be an ImmediateExpr, or the cast fails.
        return new ImmediateMatcher((ImmediateExpr) this.copier.visit((Step) matcher.invocationMatcher));
      }

      @Override
      public final Object visitAnyInstance(AnyInstanceMatcher matcher) {
        return matcher;
      }
    }
  }
}
