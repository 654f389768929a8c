/*
 * Copies a Tir program or node chain into new nodes, rewriting each reference so that copies point
 * to copies. rewrite and rewriteWith build a RewriteContext that holds the factory and a map from
 * each original to its copy. copyAll then runs a CopyVisitor over the nodes in list order, and
 * each visit method rebuilds its node through the factory or a constructor, resolving the nodes it
 * refers to with lookup in that map. Because lookup reads only what earlier visits stored, the
 * list must put each operand before its users. Afterwards orderByDependencies returns the copies
 * in input order, or, when a visitor registered extra nodes, sorts all stored nodes so that
 * dependencies come first.
 */
package com.zalviren.tir.utils;

import com.zalviren.cover.log.LogFactory;
import com.zalviren.tir.NodeChain;
import com.zalviren.tir.TirFactory;
import com.zalviren.tir.TirProgram;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.CastExpression;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ConstructorExpression;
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
import com.zalviren.tir.mock.action.ArgumentMatcher;
import com.zalviren.tir.mock.action.ArgumentMatcherVisitor;
import com.zalviren.tir.mock.action.CallRealMethodAction;
import com.zalviren.tir.mock.action.DoNothingAction;
import com.zalviren.tir.mock.action.ImmediateMatcher;
import com.zalviren.tir.mock.action.IsAMatcher;
import com.zalviren.tir.mock.action.MockAction;
import com.zalviren.tir.mock.action.MockActionVisitor;
import com.zalviren.tir.mock.action.ReturnAction;
import com.zalviren.tir.mock.action.ThrowAction;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Utilities to copy and rewrite a Tir program.
 */
public final class TirRewriter {

  private static final Logger log = LogFactory.getLogger(TirRewriter.class);

  /**
   * Rewrite a program out-of-place.
   */
  public static TirProgram rewrite(TirProgram program, CopyVisitor copier) {
    // The factory comes from the program itself, and copying is true, so each copy is stored only
    // after recordOperand links it to its original.
    TirFactory factory = program.toBuilder();
    RewriteContext context = new RewriteContext(factory, true);
    // The act is not visited on its own: its copy is read from the replacements map, so an act
    // that is not among the steps yields null. Fields, class annotations and the mut type pass
    // through unchanged.
    return factory.buildTir(
        copyAll(program.getSteps(), copier, context),
        context.replacements.get(program.getAct()),
        program.getFields(),
        program.getClassAnnotations(),
        program.getMutType());
  }

  /**
   * Copies the nodes of a chain with the given factory and visitor.
   */
  public static NodeChain rewriteWith(
      NodeChain chain, TirFactory factory, CopyVisitor copier, boolean copying) {
    // Unlike rewrite, the caller supplies the factory and decides whether copies are recorded
    // against their originals.
    RewriteContext context = new RewriteContext(factory, copying);
    TirFactory.registerChain(context.tir, chain, new ArrayList<>());
    List<Expression> statements = copyAll(chain.getNodes(), copier, context);
    // The root is resolved only after copyAll, because copyAll is what binds the visitor to this
    // context and fills the map; a root outside the chain's nodes maps to null.
    Expression root = copier.lookup(chain.getRoot());
    NodeChain result = new NodeChain(statements, root);

    return result;
  }

  /**
   * Copies each node in the list with the visitor and returns the copies ordered by their
   * dependencies.
   */
  private static List<Expression> copyAll(
      List<Expression> nodes, CopyVisitor copier, RewriteContext context) {
    // Binding the context here means one CopyVisitor serves one rewrite at a time: a later rewrite
    // with the same visitor replaces the map that lookup reads.
    copier.context = context;
    for (Expression node : nodes) {
      // Each visit's lookups see only the copies stored by earlier iterations, so an operand
      // listed after its user resolves to null.
      Expression replacement = node.accept(copier);
      // The mark flag is carried from the original to its copy.
      replacement.setMarked(node.isMarked());
      // With copying, the stored value is whatever recordOperand returns for the copy and its
      // original; otherwise the raw copy is stored. A node listed twice is copied twice, and the
      // later copy replaces the earlier one in the map.
      context.replacements.put(
          node, (context.copying ? replacement.recordOperand(node) : replacement));
    }
    return orderByDependencies(nodes, context);
  }

  /**
   * Orders the copies of the input nodes by their dependencies.
   */
  private static List<Expression> orderByDependencies(
      List<Expression> roots, RewriteContext context) {
    // The common case is that the map holds as many entries as there are input nodes, as when no
    // register call added any; the copies then come back in input order, e.g. nodes [a, b] give
    // [a', b'].
    if (context.replacements.size() == roots.size()) {
      return roots.stream().map(context.replacements::get).collect(Collectors.toList());
    }

    // Otherwise GraphClosure builds a dependency graph over every stored value, registered extras
    // included. The closure map gives, for each node, the set that the comparator below treats as
    // the nodes it depends on.
    HashMap<Expression, Set<Expression>> forward = new HashMap<>();
    HashMap<Expression, Set<Expression>> backward = new HashMap<>();
    GraphClosure.propagate(context.replacements.values(), backward, forward);
    HashMap<Expression, Set<Expression>> closure = GraphClosure.closure(backward, forward);
    Map<Expression, Integer> rank = new HashMap<>();

    // Each copy of an input node is ranked by its original's input position, e.g. inputs [a, b, c]
    // give a'=0, b'=1, c'=2.
    int i = 0;
    for (Expression root : roots) {
      rank.put(context.replacements.get(root), i++);
    }

    // Registered extras have no input position and start at rank 0, so only the closure adjustment
    // and the comparator place them.
    for (Expression created : context.replacements.values()) {
      if (!rank.containsKey(created)) {
        rank.put(created, 0);
      }
    }

    // A node ranks at least as high as every node in its closure.
    for (Map.Entry<Expression, Set<Expression>> entry : closure.entrySet()) {
      // Continuing the example, an extra x whose closure holds c' is lifted from 0 to 2, so the
      // rank fallback never puts it before c'.
      i = rank.get(entry.getKey());
      for (Expression dependency : entry.getValue()) {
        int dependencyRank = rank.get(dependency);
        if (i < dependencyRank) {
          i = dependencyRank;
        }
      }
      rank.put(entry.getKey(), i);
    }

    // The comparator first puts a node before any node whose closure contains it. Only when
    // neither node is in the other's closure does it fall back to rank, and equal ranks compare as
    // 0, so the queue decides their order.
    PriorityQueue<Expression> queue = new PriorityQueue<>(new Comparator<Expression>() {
      public int compare(Expression left, Expression right) {
        Expression lhs = left;
        Expression rhs = right;
        Set<Expression> dependencies;
        if ((dependencies = closure.get(rhs)) != null && dependencies.contains(lhs)) {
          // left is in the closure of right: left comes first
          return -1;
        }
        if ((dependencies = closure.get(lhs)) != null && dependencies.contains(rhs)) {
          // right is in the closure of left: right comes first
          return 1;
        }

        // Every queued node has a rank, because the queue is filled from the rank map's own keys
        // below.
        int rankLeft = rank.get(lhs);
        int rankRight = rank.get(rhs);
        if (rankLeft < rankRight) {
          return -1;
        }
        if (rankLeft > rankRight) {
          return 1;
        }
        return 0;
      }
    });

    // Polling until the queue is empty yields every stored value, extras included, in the
    // comparator's order.
    queue.addAll(rank.keySet());
    ArrayList<Expression> ranked = new ArrayList<>();
    while (!queue.isEmpty()) {
      ranked.add(queue.poll());
    }
    return ranked;
  }

  /**
   * Per-rewrite state shared by copyAll, orderByDependencies and the CopyVisitor bound to them.
   */
  static final class RewriteContext {
    /**
     * Maps each original node to its copy. register also adds copy-to-itself entries for nodes a
     * visitor creates, which is what makes the map larger than the input list.
     */
    private final HashMap<Expression, Expression> replacements = new HashMap<>();
    /**
     * Factory that the visit methods build copies with.
     */
    private final TirFactory tir;
    /**
     * When true, each copy is stored only after recordOperand with its original.
     */
    private final boolean copying;

    RewriteContext(TirFactory tir, boolean copying) {
      this.tir = tir;
      this.copying = copying;
    }
  }

  /**
   * Visitor that copies each node, replacing the nodes it refers to by their copies.
   */
  public static class CopyVisitor implements TirVisitor {

    /**
     * Null until copyAll assigns it, so lookup, getTir and every visit must run during or after
     * copyAll.
     */
    private RewriteContext context;

    /**
     * A plain HashMap read: it returns null for a node that has not been visited yet or is not in
     * the list being rewritten.
     */
    protected final Expression lookup(Expression expression) {
      return context.replacements.get(expression);
    }

    private List<Expression> lookupAll(List<Expression> expressions) {
      ArrayList<Expression> results = new ArrayList<>();
      for (Expression expression : expressions) {
        results.add(lookup(expression));
      }
      return results;
    }

    /**
     * Array form of lookupAll that keeps positions: element i of the result is the copy of element
     * i of the list.
     */
    protected final Expression[] lookupArray(List<Expression> expressions) {
      Expression[] results = new Expression[expressions.size()];
      for (int i = 0; i != expressions.size(); i++) {
        results[i] = lookup(expressions.get(i));
      }
      return results;
    }

    protected final TirFactory getTir() {
      return this.context.tir;
    }

    /**
     * Lets a subclass add a node it builds during a visit. The self-mapping lets lookup find that
     * node and makes orderByDependencies sort it in with the other copies.
     */
    public final Expression register(Expression replacement) {
      this.context.replacements.put(replacement, replacement);
      return replacement;
    }

    /**
     * Shared by visitInstanceMethod and visitReflectiveConstructor, so a reflective call's
     * invocation is rebuilt with copied operands and arguments in the same way as a plain call.
     */
    public Expression copyOperation(InstanceMethodExpression expression) {
      return getTir().instanceMethod(
          expression.getMethod(),
          lookupArray(expression.getOperands()),
          lookupAll(expression.getArguments()));
    }

    /**
     * Each call makes a fresh action visitor bound to this CopyVisitor; throw and return actions
     * are rebuilt around the copied step, and the other actions are reused.
     */
    private List<MockAction> copyNodes(List<MockAction> actions) {
      ValueVisitor values = new ValueVisitor();
      return actions.stream()
          .map(action -> (MockAction) action.accept(values))
          .collect(Collectors.toList());
    }

    /**
     * Matchers follow the same pattern: isA matchers are reused, while immediate matchers are
     * rebuilt around the copy of their constant.
     */
    private List<ArgumentMatcher> copyHandles(List<ArgumentMatcher> matchers) {
      OperandVisitor operands = new OperandVisitor();
      return matchers.stream()
          .map(matcher -> (ArgumentMatcher) matcher.accept(operands))
          .collect(Collectors.toList());
    }

    /**
     * Action visitor.
     */
    final class ValueVisitor implements MockActionVisitor {

      private CopyVisitor outer;

      public ValueVisitor() {
        this.outer = CopyVisitor.this;
      }

      @Override
      public final Object visitThrow(ThrowAction action) {
        return new ThrowAction(outer.lookup(action.step));
      }

      @Override
      public final Object visitReturn(ReturnAction action) {
        return new ReturnAction(outer.lookup(action.step));
      }

      @Override
      public final Object visitDoNothing(DoNothingAction action) {
        // Returned unchanged, so the original and the copy share this action object.
        return action;
      }

      @Override
      public final Object visitCallRealMethod(CallRealMethodAction action) {
        return action;
      }
    }

    /**
     * Matcher visitor.
     */
    final class OperandVisitor implements ArgumentMatcherVisitor {

      private CopyVisitor outer;

      private OperandVisitor() {
        this.outer = CopyVisitor.this;
      }

      @Override
      public final Object visitIsA(IsAMatcher matcher) {
        return matcher;
      }

      @Override
      public final Object visitImmediate(ImmediateMatcher immediate) {
        // The copied value is cast to ConstantExpression, so the copy of an immediate's value must
        // be one.
        return new ImmediateMatcher((ConstantExpression) outer.lookup(immediate.value));
      }
    }

    @Override
    public final Object visitStaticFieldPut(StaticFieldPut expression) {
      return getTir().staticFieldPut(
          expression.getOwner(), expression.getName(), lookup(expression.getValue()));
    }

    @Override
    public final Object visitStaticFieldGet(StaticFieldGet expression) {
      // Returned unchanged, so the original and the result share this node and nothing inside it
      // is remapped; the same holds for the This, ReflectiveMock, PowerMockIgnore and MockClass
      // visits.
      return expression;
    }

    @Override
    public final Object visitSpyInstance(SpyInstanceStmt spyStmt) {
      // Built with its constructor rather than the factory; only the target is remapped.
      Expression target = lookup(spyStmt.getTarget());
      return new SpyInstanceStmt(target);
    }

    @Override
    public final Object visitThis(ThisExpression expr) {
      return expr;
    }

    @Override
    public final Object visitReflectiveMock(ReflectiveMockStmt stmt) {
      return stmt;
    }

    @Override
    public final Object visitReflectiveFieldPut(ReflectiveFieldPutStmt expression) {
      return new ReflectiveFieldPutStmt(
          expression.getOwner(),
          lookup(expression.getInstance()),
          expression.getFieldName(),
          lookup(expression.getValue()));
    }

    @Override
    public final Object visitReflectiveFieldGet(ReflectiveFieldGetStmt expression) {
      return new ReflectiveFieldGetStmt(
          expression.getOwner(), lookup(expression.getInstance()), expression.getFieldName());
    }

    @Override
    public final Object visitReflectiveConstructor(ReflectiveConstructorStmt expression) {
      // The owner is kept, and the wrapped invocation is copied through copyOperation.
      return getTir().reflectiveConstructor(
          expression.getOwner(), copyOperation(expression.getInvocation()));
    }

    @Override
    public final Object visitMockStaticMethod(MockStaticMethodStmt stmt) {
      // The resolved method is kept, while matchers and actions are copied so that immediate
      // values and returned or thrown steps point to copies.
      return new MockStaticMethodStmt(
          stmt.getResolved(), copyHandles(stmt.getMatchers()), copyNodes(stmt.getActions()));
    }

    @Override
    public final Object visitMockInstanceMethod(MockInstanceMethodStmt stmt) {
      return getTir().mockInstanceMethod(
          stmt.getOwner(),
          lookup(stmt.getTarget()),
          copyHandles(stmt.getMatchers()),
          copyNodes(stmt.getActions()));
    }

    @Override
    public final Object visitMockInstance(MockInstanceStmt statement) {
      // The instance is passed as stored, not through lookup.
      return getTir().mockInstance(statement.getInstance());
    }

    @Override
    public final Object visitPowerMockIgnore(PowerMockIgnoreStmt expression) {
      return expression;
    }

    @Override
    public final Object visitMockClass(MockClassStmt expression) {
      return expression;
    }

    @Override
    public final Object visitStaticMethod(StaticMethodExpression expression) {
      return getTir().staticMethod(expression.getMethod(), lookupAll(expression.getArguments()));
    }

    /**
     * Unlike most visit methods this one is not final, so a subclass can change how instance calls
     * are copied; by default it delegates to copyOperation.
     */
    @Override
    public Object visitInstanceMethod(InstanceMethodExpression expression) {
      return copyOperation(expression);
    }

    @Override
    public final Object visitConstructor(ConstructorExpression expression) {
      return getTir().constructorCall(
          expression.getConstructor(), lookupAll(expression.getArguments()));
    }

    @Override
    public final Object visitConstant(ConstantExpression expression) {
      // Rebuilt from the raw value and type alone, with no lookup, because a constant refers to no
      // other node.
      return getTir().constant(expression.getRawValue(), expression.getType());
    }

    @Override
    public final Object visitInstanceFieldPut(InstanceFieldPut expression) {

      return getTir().instanceFieldPut(
          expression.getOwner(),
          expression.getName(),
          lookup(expression.getTarget()),
          lookup(expression.getValue()));
    }

    @Override
    public final Object visitInstanceFieldGet(InstanceFieldGet expression) {
      return this.context.tir.instanceFieldGet(
          expression.getOwner(), lookup(expression.getTarget()), expression.getName());
    }

    @Override
    public final Object visitCast(CastExpression expression) {
      return getTir().cast(expression.getType(), lookup(expression.getValue()));
    }

    @Override
    public final Object visitAssertSame(AssertSame expression) {
      return this.context.tir.assertSame(
          lookup(expression.getExpected()),
          lookup(expression.getActual()),
          expression.getMessage(),
          expression.getDetail());
    }

    @Override
    public final Object visitAssertInvoke(AssertInvoke expression) {
      return getTir().assertInvoke(
          expression.getMethod(),
          lookup(expression.getTarget()),
          lookupAll(expression.getArguments()));
    }

    @Override
    public final Object visitAssertInstanceOf(AssertInstanceOf expression) {
      return getTir().assertInstanceOf(
          expression.getType(),
          lookup(expression.getValue()),
          expression.getMessage(),
          expression.getDetail());
    }

    @Override
    public final Object visitAssertThrows(AssertThrows expression) {
      return getTir().assertThrows(expression.getType(), lookup(expression.getValue()));
    }

    @Override
    public final Object visitAssertEquals(AssertEquals expression) {
      return this.context.tir.assertEquals(
          lookup(expression.getExpected()),
          lookup(expression.getActual()),
          expression.getMessage(),
          expression.getDetail());
    }

    @Override
    public final Object visitAssertArrayEquals(AssertArrayEquals expression) {
      return this.context.tir.assertArrayEquals(
          lookup(expression.getExpected()),
          lookup(expression.getActual()),
          expression.getMessage(),
          expression.getDetail());
    }

    @Override
    public final Object visitArrayStore(ArrayStore expression) {
      return getTir().arrayStore(
          lookup(expression.getArray()),
          lookup(expression.getIndex()),
          lookup(expression.getValue()));
    }

    @Override
    public final Object visitArrayLoad(ArrayLoad expression) {
      return getTir().arrayLoad(lookup(expression.getArray()), lookup(expression.getIndex()));
    }

    @Override
    public final Object visitArrayLiteral(ArrayLiteral expression) {
      // The factory takes the element type, so the component type is passed: an int[] literal
      // gives int.
      return this.context.tir.arrayLiteral(
          expression.getType().getComponentType(), lookupAll(expression.getElements()));
    }

    @Override
    public final Object visitArrayLength(ArrayLength expression) {
      return this.context.tir.arrayLength(lookup(expression.getArray()));
    }

    @Override
    public final Object visitArrayNew(ArrayNew expression) {
      // Likewise passes the element type, together with the copied length expression.
      return this.context.tir.arrayNew(
          expression.getType().getComponentType(), lookup(expression.getLength()));
    }
  }
}
