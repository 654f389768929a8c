/*
 * Applies a caller-supplied TreeVisitor to the direct children of one expression node and writes
 * any replacement it returns back into that node. ChildRewriter dispatches on the node type and
 * passes the node as parent with each child in a fixed order. It stores non-null results through
 * the node's setters, or by setting list elements in place. Stubbed-call statements are handled by
 * walking their action list with ArgumentRewriter, which rebuilds return and throw actions around
 * a replaced step. Grandchildren are not visited, and node types that reach visitNode contribute
 * no children.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.ResultVisitor;
import com.zalviren.tir.expr.CastExpression;
import com.zalviren.tir.expr.ConstructorExpression;
import com.zalviren.tir.expr.InstanceMethodExpression;
import com.zalviren.tir.expr.StaticMethodExpression;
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
import com.zalviren.tir.expression.StubbedCall;
import com.zalviren.tir.mock.action.CallRealMethodAction;
import com.zalviren.tir.mock.action.DoNothingAction;
import com.zalviren.tir.mock.action.MockAction;
import com.zalviren.tir.mock.action.MockActionVisitor;
import com.zalviren.tir.mock.action.ReturnAction;
import com.zalviren.tir.mock.action.ThrowAction;
import com.zalviren.tir.field.InstanceFieldGet;
import com.zalviren.tir.field.InstanceFieldPut;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.mockstmt.MockInstanceMethodStmt;
import com.zalviren.tir.mockstmt.MockStaticMethodStmt;
import com.zalviren.tir.mockstmt.SpyInstanceStmt;
import com.zalviren.tir.reflectstmt.ReflectiveConstructorStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldGetStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldPutStmt;

import java.util.List;
import java.util.ListIterator;

public final class TreeRewriter {
    /**
     * Returns the expression to put in place of child, or null to keep child as it is; parent is
     * the node that owns the child.
     */
    public static interface TreeVisitor {
        public Expression visit(Expression parent, Expression child);
    }
    /**
     * Base for visitors that only observe: onVisit sees each child, and visit always returns null,
     * so nothing is replaced.
     */
    public static abstract class TreeVisitorBase implements TreeVisitor {
        @Override
        public Expression visit(Expression parent, Expression child) {
            onVisit(parent, child);
            return null;
        }

        public abstract void onVisit(Expression parent, Expression child);
    }

    /**
     * Only the direct children of node reach the visitor; node itself is never passed as a child.
     */
    public static void rewrite(Expression node, TreeVisitor visitor) {
        node.accept(new ChildRewriter(visitor));
    }

    /**
     * Holds no state beyond the visitor, so one instance can be reused across many nodes, as
     * TreeReplacer.replaceAll does.
     */
    static final class ChildRewriter extends ResultVisitor {
        private TreeVisitor visitor;

        public ChildRewriter(TreeVisitor visitor) {
            this.visitor = visitor;
        }

        @Override
        protected final Object visitNode(Expression expression) {
            // other nodes have no children to rewrite
            return null;
        }

        /**
         * Replaces elements in place with List.set, so the list must support set. The visitor sees
         * each original element once, front to back, and a replacement is not visited again.
         * Example: [a, b, c] with a visitor that maps b to d leaves [a, d, c] after three visit
         * calls.
         */
        private void rewriteList(Expression parent, List<Expression> list) {
            Expression replacement;
            for (int i = 0; i < list.size(); i++) {
                if ((replacement = visitor.visit(parent, list.get(i))) != null) {
                    list.set(i, replacement);
                }
            }
        }

        /**
         * Walks the stub's action list, passing the stub itself as parent for each action's step.
         * ListIterator.set swaps the current action for the rebuilt one that ArgumentRewriter
         * returns, and a null result keeps the action.
         */
        private void rewriteBlock(StubbedCall stub) {
            ArgumentRewriter rewriter = new ArgumentRewriter(stub, visitor);
            ListIterator<MockAction> it = stub.getActions().listIterator();
            MockAction replacement;
            while (it.hasNext()) {
                // accept dispatches on the action's concrete type to the matching ArgumentRewriter
                // method.
                if ((replacement = it.next().accept(rewriter)) != null) {
                    it.set(replacement);
                }
            }
        }

        @Override
        public final Object visitConstructor(ConstructorExpression node) {
            // Constructor calls have arguments but no receiver, so the argument list is all that
            // is rewritten.
            rewriteList((ConstructorExpression) node, node.getArguments());
            return null;
        }
        @Override
        public final Object visitStaticMethod(StaticMethodExpression node) {
            // The same holds for static calls, which also have no receiver.
            rewriteList((StaticMethodExpression) node, node.getArguments());
            return null;
        }
        @Override
        public final Object visitInstanceMethod(InstanceMethodExpression node) {
            InstanceMethodExpression m = node;
            Expression target;
            // The target goes to the visitor before the arguments, so a visitor that keeps state
            // sees the receiver first.
            if ((target = visitor.visit(m, m.getTarget())) != null) {
                m.setTarget(target);
            }
            rewriteList(m, m.getArguments());
            return null;
        }

        @Override
        public final Object visitMockStaticMethod(MockStaticMethodStmt node) {
            rewriteBlock((StubbedCall) node);
            return null;
        }
        @Override
        public final Object visitMockInstanceMethod(MockInstanceMethodStmt node) {
            MockInstanceMethodStmt s = node;
            Expression target;
            // The receiver is read with getTarget, and a replacement is stored with setInstance;
            // the actions are rewritten afterwards.
            if ((target = visitor.visit(s, s.getTarget())) != null) {
                s.setInstance(target);
            }
            rewriteBlock((StubbedCall) s);
            return null;
        }

        @Override
        public final Object visitAssertInstanceOf(AssertInstanceOf node) {
            AssertInstanceOf a = node;
            Expression instance;
            // Only the checked instance is offered to the visitor.
            if ((instance = visitor.visit(a, a.getInstance())) != null) {
                a.setInstance(instance);
            }
            return null;
        }
        @Override
        public final Object visitAssertThrows(AssertThrows node) {
            AssertThrows a = node;
            Expression expression;
            // Only the wrapped expression is offered for this assertion.
            if ((expression = visitor.visit(a, a.getExpression())) != null) {
                a.setExpression(expression);
            }
            return null;
        }
        @Override
        public final Object visitAssertInvoke(AssertInvoke node) {
            AssertInvoke a = node;
            Expression target;
            if ((target = visitor.visit(a, a.getTarget())) != null) {
                a.setTarget(target);
            }
            // The arguments of the asserted invocation follow its target, as in
            // visitInstanceMethod.
            rewriteList(a, a.getArguments());
            return null;
        }
        @Override
        public final Object visitAssertSame(AssertSame node) {
            AssertSame a = node;
            Expression expected, actual;
            // Expected is visited before actual, the same order as in the two other comparison
            // assertions.
            if ((expected = visitor.visit(a, a.getExpected())) != null) {
                a.setExpected(expected);
            }
            if ((actual = visitor.visit(a, a.getActual())) != null) {
                a.setActual(actual);
            }
            return null;
        }
        @Override
        public final Object visitAssertEquals(AssertEquals node) {
            AssertEquals a = node;
            Expression expected, actual;
            // Expected and actual are replaced independently: a null for one keeps it, while the
            // other may still change.
            if ((expected = visitor.visit(a, a.getExpected())) != null) {
                a.setExpected(expected);
            }
            if ((actual = visitor.visit(a, a.getActual())) != null) {
                a.setActual(actual);
            }
            return null;
        }
        @Override
        public final Object visitAssertArrayEquals(AssertArrayEquals node) {
            AssertArrayEquals a = node;
            Expression expected, actual;
            if ((expected = visitor.visit(a, a.getExpected())) != null) {
                a.setExpected(expected);
            }
            if ((actual = visitor.visit(a, a.getActual())) != null) {
                a.setActual(actual);
            }
            return null;
        }

        @Override
        public final Object visitArrayNew(ArrayNew node) {
            ArrayNew creation = node;
            Expression array;
            if ((array = visitor.visit(creation, creation.getArray())) != null) {
                creation.setArray(array);
            }
            return null;
        }
        @Override
        public final Object visitArrayLength(ArrayLength node) {
            ArrayLength a = node;
            Expression array;
            if ((array = visitor.visit(a, a.getArray())) != null) {
                a.setArray(array);
            }
            return null;
        }
        @Override
        public final Object visitArrayLiteral(ArrayLiteral node) {
            rewriteList((ArrayLiteral) node, node.getElements());
            return null;
        }
        @Override
        public final Object visitArrayLoad(ArrayLoad node) {
            ArrayLoad load = node;
            Expression array;
            // Array first, then index.
            if ((array = visitor.visit(load, load.getArray())) != null) {
                load.setArray(array);
            }
            Expression index;
            if ((index = visitor.visit(load, load.getIndex())) != null) {
                load.setIndex(index);
            }
            return null;
        }
        @Override
        public final Object visitArrayStore(ArrayStore node) {
            ArrayStore store = node;
            Expression array;
            // Children go to the visitor as array, index and value, in that order.
            if ((array = visitor.visit(store, store.getArray())) != null) {
                store.setArray(array);
            }
            Expression index;
            if ((index = visitor.visit(store, store.getIndex())) != null) {
                store.setIndex(index);
            }
            Expression value;
            if ((value = visitor.visit(store, store.getValue())) != null) {
                store.setValue(value);
            }
            return null;
        }

        @Override
        public final Object visitCast(CastExpression node) {
            CastExpression c = node;
            Expression value;
            // The operand is read with getValue, and a replacement is written with setOperand.
            if ((value = visitor.visit(c, c.getValue())) != null) {
                c.setOperand(value);
            }
            return null;
        }

        @Override
        public final Object visitInstanceFieldGet(InstanceFieldGet node) {
            InstanceFieldGet get = node;
            Expression target;
            // A replacement target is written back through setObject.
            if ((target = visitor.visit(get, get.getTarget())) != null) {
                get.setObject(target);
            }
            return null;
        }

        @Override
        public final Object visitInstanceFieldPut(InstanceFieldPut node) {
            InstanceFieldPut put = node;
            Expression target;
            // Target before value.
            if ((target = visitor.visit(put, put.getTarget())) != null) {
                put.setTarget(target);
            }
            Expression value;
            if ((value = visitor.visit(put, put.getValue())) != null) {
                put.setValue(value);
            }
            return null;
        }

        @Override
        public final Object visitReflectiveConstructor(ReflectiveConstructorStmt node) {
            // The constructor arguments of the reflective statement are rewritten in place, like
            // ordinary call arguments.
            rewriteList(node, node.getArguments());
            return null;
        }
        @Override
        public final Object visitReflectiveFieldGet(ReflectiveFieldGetStmt node) {
            ReflectiveFieldGetStmt get = node;
            Expression instance;
            if ((instance = visitor.visit(get, get.getInstance())) != null) {
                get.setInstance(instance);
            }
            return null;
        }
        @Override
        public final Object visitReflectiveFieldPut(ReflectiveFieldPutStmt node) {
            ReflectiveFieldPutStmt put = node;
            Expression instance;
            // Instance before value.
            if ((instance = visitor.visit(put, put.getInstance())) != null) {
                put.setInstance(instance);
            }
            Expression value;
            if ((value = visitor.visit(put, put.getValue())) != null) {
                put.setValue(value);
            }
            return null;
        }

        @Override
        public final Object visitSpyInstance(SpyInstanceStmt node) {
            SpyInstanceStmt s = node;
            Expression target;
            // Only the spied target is offered to the visitor.
            if ((target = visitor.visit(s, s.getTarget())) != null) {
                s.setTarget(target);
            }
            return null;
        }

        @Override
        public final Object visitStaticFieldPut(StaticFieldPut node) {
            StaticFieldPut put = node;
            Expression value;
            // A static field put has no receiver, so only the value is offered.
            if ((value = visitor.visit(put, put.getValue())) != null) {
                put.setValue(value);
            }
            return null;
        }

        /**
         * Rewrites the expression held by each mock action. The argument field holds the stubbed
         * call, which is passed to the visitor as parent, not as a child. A new action is returned
         * when the step changes, or null to keep the old one.
         */
        static final class ArgumentRewriter implements MockActionVisitor {
            private Expression argument;
            private TreeVisitor visitor;

            public ArgumentRewriter(Expression argument, TreeVisitor visitor) {
                this.argument = argument;
                this.visitor = visitor;
            }

            @Override
            public final Object visitReturn(ReturnAction action) {
                Expression step;
                // The step is not changed inside the action; a new ReturnAction wraps the
                // replacement, so rewriteBlock can swap it into the list.
                if ((step = visitor.visit(argument, action.step)) == null) {
                    return null;
                }
                return new ReturnAction(step);
            }
            @Override
            public final Object visitThrow(ThrowAction action) {
                Expression step;
                // Same scheme as visitReturn, building a new ThrowAction around the replaced step.
                if ((step = visitor.visit(argument, action.step)) == null) {
                    return null;
                }
                return new ThrowAction(step);
            }

            /**
             * Do-nothing and call-real-method actions carry no expression, so there is nothing to
             * offer the visitor.
             */
            @Override
            public final Object visitDoNothing(DoNothingAction action) {
                return null;
            }
            @Override
            public final Object visitCallRealMethod(CallRealMethodAction action) {
                return null;
            }
        }
    }
}
