/*
 * Rewrites a test tree in place, one level at a time: RewriteVisitor, dispatched through a step's
 * accept, offers each direct child slot of that step (operands, receivers, argument lists, array
 * parts, mock answers) to a Replacer, passing the visited step as parent. A replacement is stored
 * through the step's setter only when it is non-null, so null always means "keep the old child".
 * The visitor itself descends into children only under a lambda, and only when enabled. Mock
 * answers are rebuilt as new answer objects by ArgumentRewriter instead of being changed in place.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.StepBlock;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.assertion.AssertArrayEquals;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.assertion.AssertInstanceOf;
import com.zalviren.tir.assertion.AssertInvoke;
import com.zalviren.tir.assertion.AssertSame;
import com.zalviren.tir.assertion.AssertThrows;
import com.zalviren.tir.expr.CastExpr;
import com.zalviren.tir.expr.ConstructorExpr;
import com.zalviren.tir.expr.InjectDependencyExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.expr.MethodReference;
import com.zalviren.tir.expr.StaticMethodExpr;
import com.zalviren.tir.expr.array.ArrayConstructor;
import com.zalviren.tir.expr.array.ArrayLength;
import com.zalviren.tir.expr.array.ArrayLiteral;
import com.zalviren.tir.expr.array.ArrayLoad;
import com.zalviren.tir.expr.array.ArrayStore;
import com.zalviren.tir.field.FieldGet;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.f.reflect.ReflectiveConstructorTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm;
import com.zalviren.tir.matchers.BinaryAssertion;
import com.zalviren.tir.matchers.MethodStep;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AnswerVisitor;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.matchers.answers.DoNothingAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.matchers.answers.ThenAnswer;
import com.zalviren.tir.matchers.answers.ThrowAnswer;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockStaticMethodStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mock.VerifyMockStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class TreeRewriter {

    /**
     * A helper class to replace Nodes in the tree.
     */
    public interface Replacer {
        /**
         * Returns a non-null step to replace the target.
         *
         * @param parent parent step, in other words, a container step upper in the hierarchy
         * @param target current target step, which needs to be replaced with the new one
         * @return replacement step; if null, no replacement is done
         */
        Step replace(Step parent, Step target);
    }

    /**
     * The Visitor class that rewrite the test tree.
     */
    static final class RewriteVisitor extends StepVisitor {
        /**
         * Consulted once for every child slot the visitor reaches.
         */
        private final Replacer replacer;
        /**
         * Gates only lambda handling; when false, a lambda's body is left untouched and not
         * descended into.
         */
        private final boolean enabled;

        public RewriteVisitor(Replacer replacer, boolean enabled) {
            this.replacer = replacer;
            this.enabled = enabled;
        }

        /**
         * Edits the list in place by index, so it must support set; its size never changes. For
         * example, with [a, b, c] and a replacer that returns x only for b, the list becomes [a,
         * x, c].
         */
        private void replaceInList(Step parent, List<Step> list) {
            for (int i = 0; i < list.size(); i++) {
                Step s = replacer.replace(parent, list.get(i));
                if (s != null) {
                    list.set(i, s);
                }
            }
        }

        /**
         * Shared by AssertArrayEquals, AssertEquals and AssertSame; the left operand is offered
         * before the right, which matters if the replacer keeps state between calls.
         */
        private Void visit(BinaryAssertion assertion) {
            Step a = replacer.replace(assertion, assertion.getLeft());
            if (a != null) {
                assertion.setLeft(a);
            }

            Step b = replacer.replace(assertion, assertion.getRight());
            if (b != null) {
                assertion.setRight(b);
            }

            return null;
        }

        /**
         * The ListIterator lets set swap an answer at its current position while iterating; a null
         * from ArgumentRewriter leaves that answer as it was. The cast relies on each answer's
         * accept returning an AbstractAnswer or null.
         */
        private void rewriteBody(MethodStep methodStep) {
            ArgumentRewriter argumentRewriter = new ArgumentRewriter(methodStep, replacer);
            ListIterator<AbstractAnswer> it = methodStep.getAnswers().listIterator();
            while (it.hasNext()) {
                AbstractAnswer newAnswer = (AbstractAnswer) it.next().accept(argumentRewriter);
                if (newAnswer != null) {
                    it.set(newAnswer);
                }
            }
        }

        /**
         * Set the default method for all visit() method.
         *
         * @param step the step to process
         * @return null
         */
        @Override
        protected final Object visitStep(Step step) {
            // Fallback for every step type without its own override here: nothing is offered to
            // the replacer and nothing is changed.
            return null;
        }

        @Override
        public final Object visit2(AssertArrayEquals assertion) {
            return visit((BinaryAssertion) assertion);
        }

        @Override
        public final Object visit(AssertDoesNotThrow assertion) {
            Step s = replacer.replace(assertion, assertion.getOperand());
            if (s != null) {
                assertion.setOperand(s);
            }

            return null;
        }

        @Override
        public final Object visit2(AssertEquals assertion) {
            return visit((BinaryAssertion) assertion);
        }

        @Override
        public final Object visit2(AssertInstanceOf assertion) {
            Step s = replacer.replace(assertion, assertion.getInstance());
            if (s != null) {
                assertion.setInstance(s);
            }
            return null;
        }

        @Override
        public final Object visit2(AssertInvoke assertion) {
            // The receiver is read with getTarget and written back with setReceiver, and it is
            // offered before the arguments.
            Step s = replacer.replace(assertion, assertion.getTarget());
            if (s != null) {
                assertion.setReceiver(s);
            }

            replaceInList(assertion, assertion.getArguments());

            return null;
        }

        @Override
        public final Object visit2(AssertSame assertion) {
            return visit((BinaryAssertion) assertion);
        }

        @Override
        public final Object visit(AssertThrows assertion) {
            Step s = replacer.replace(assertion, assertion.getBody());
            if (s != null) {
                assertion.setBody(s);
            }

            return null;
        }

        @Override
        public final Object visit(CastExpr expr) {
            // The operand is read with getValue and stored with setInner.
            Step s = replacer.replace(expr, expr.getValue());
            if (s != null) {
                expr.setInner(s);
            }

            return null;
        }

        @Override
        public final Object visit(FieldGet get) {
            Step s = replacer.replace(get, get.getTarget());
            if (s != null) {
                get.setTarget(s);
            }

            return null;
        }

        @Override
        public final Object visit(FieldPut put) {
            // The target is offered before the value.
            Step s = replacer.replace(put, put.getTarget());
            if (s != null) {
                put.setTarget(s);
            }

            s = replacer.replace(put, put.getValue());
            if (s != null) {
                put.setValue(s);
            }

            return null;
        }

        @Override
        public final Object visit(InjectDependencyExpr expr) {
            // Overridden to return null, so no slot of this expression is ever offered to the
            // replacer.
            return null;
        }

        @Override
        public final Object visit(ConstructorExpr expr) {
            replaceInList(expr, expr.getArguments());
            return null;
        }

        @Override
        public final Object visit2(InstanceMethodExpr expr) {
            // The receiver goes first, then each argument in list order.
            Step s = replacer.replace(expr, expr.getTarget());
            if (s != null) {
                expr.setReceiver(s);
            }

            replaceInList(expr, expr.getArguments());

            return null;
        }

        @Override
        public final Object visit(StaticMethodExpr expr) {
            // Only the argument list is offered, since no receiver slot is touched here.
            replaceInList(expr, expr.getArguments());
            return null;
        }

        // Mocks

        @Override
        public final Object visit(MockStaticMethodStatement statement) {
            // Only the answers are rewritten, since no target is offered for the static mock.
            this.rewriteBody(statement);
            return null;
        }

        @Override
        public final Object visit(MockInstanceMethodStatement statement) {
            // The mocked target is offered before any answer is rewritten.
            Step self = replacer.replace(statement, statement.getTarget());
            if (self != null) {
                statement.setTarget(self);
            }
            rewriteBody(statement);
            return null;
        }

        @Override
        public final Object visit(MockConstructionStatement statement) {
            // Returns null without offering any slot, so construction mocks stay as they are.
            return null;
        }

        // Reflective calls

        @Override
        public final Object visit(ReflectiveConstructorTerm term) {
            replaceInList(term, term.getArguments());
            return null;
        }

        @Override
        public final Object visit(ReflectiveFieldGetTerm term) {
            Step targetReplacement = replacer.replace(term, term.getTarget());
            if (targetReplacement != null) {
                term.setTarget(targetReplacement);
            }
            return null;
        }

        @Override
        public final Object visit(ReflectiveFieldPutTerm term) {
            // The value is offered before the target, the reverse of FieldPut; a replacer that
            // depends on call order sees the two differently.
            Step valueReplacement = replacer.replace(term, term.getValue());
            if (valueReplacement != null) {
                term.setValue(valueReplacement);
            }
            Step targetReplacement = this.replacer.replace(term, term.getTarget());
            if (targetReplacement != null) {
                term.setTarget(targetReplacement);
            }
            return null;
        }

        @Override
        public final Object visit(SpyInstanceStatement statement) {
            // The target is read with getTarget and written back with setSpiedInstance.
            Step s = replacer.replace(statement, statement.getTarget());
            if (s != null) {
                statement.setSpiedInstance(s);
            }
            return null;
        }

        @Override
        public final Object visit(StaticFieldPut put) {
            Step s = replacer.replace(put, put.getValue());
            if (s != null) {
                put.setValue(s);
            }

            return null;
        }

        @Override
        public final Object visit2(VerifyMockStatement statement) {
            // Only the verified target is offered; nothing else on the statement changes.
            Step s = replacer.replace(statement, statement.getTarget());
            if (s != null) {
                statement.setTarget(s);
            }
            return null;
        }

        @Override
        public final Object visit(MethodReference reference) {
            // A method reference may have no target; the check keeps a null target from ever being
            // passed to the replacer.
            if (reference.getTarget() != null) {
                Step target = replacer.replace(reference, reference.getTarget());
                if (target != null) {
                    reference.setTarget(target);
                }
            }
            return null;
        }

        @Override
        public final Object visit(LambdaExpr lambda) {
            // This is the only visit that goes deeper than one level, and it does so only when the
            // visitor is enabled.
            if (!enabled) {
                return null;
            }

            // Replacements are made on a copy and then installed as a fresh StepBlock, so the
            // collection returned by getChildren is never written to.
            ArrayList<Step> steps = new ArrayList<>(lambda.getChildren());
            replaceInList(lambda, steps);
            // Each child is visited after replacement, so the new children are the ones descended
            // into, not the old ones; a nested lambda recurses again through this same method.
            for (Step child : steps) {
                child.accept(this);
            }

            lambda.setBlock(new StepBlock(steps));
            return null;
        }

        @Override
        public final Object visit(ArrayStore store) {
            // Array, index and value are offered in that order.
            Step s = replacer.replace(store, store.getArray());
            if (s != null) {
                store.setArray(s);
            }
            s = replacer.replace(store, store.getIndex());
            if (s != null) {
                store.setIndex(s);
            }
            s = replacer.replace(store, store.getValue());
            if (s != null) {
                store.setValue(s);
            }
            return null;
        }

        @Override
        public final Object visit(ArrayLoad load) {
            // The array is offered before the index.
            Step s = replacer.replace(load, load.getArray());
            if (s != null) {
                load.setArray(s);
            }
            s = replacer.replace(load, load.getIndex());
            if (s != null) {
                load.setIndex(s);
            }
            return null;
        }

        @Override
        public final Object visit(ArrayLiteral literal) {
            replaceInList(literal, literal.getElements());
            return null;
        }

        @Override
        public final Object visit(ArrayLength length) {
            Step s = replacer.replace(length, length.getArray());
            if (s != null) {
                length.setArray(s);
            }
            return null;
        }

        @Override
        public final Object visit(ArrayConstructor constructor) {
            // Only the dimension step is offered.
            Step s = replacer.replace(constructor, constructor.getDimension());
            if (s != null) {
                constructor.setDimension(s);
            }
            return null;
        }

        /**
         * Produces a new answer when the step an answer carries is replaced, or null when it is
         * kept; node, the mocked method step, is passed as the parent on every call.
         */
        private static final class ArgumentRewriter implements AnswerVisitor {
            private Step node;
            private Replacer replacer;

            public ArgumentRewriter(MethodStep currentStep, Replacer replacer) {
                this.node = currentStep;
                this.replacer = replacer;
            }

            @Override
            public final Object visitThenAnswer(ThenAnswer answer) {
                // If the key matcher is replaced, a new ThenAnswer keeps the original type; a null
                // result keeps the old answer.
                Step keyReplacement = this.replacer.replace(node, answer.keyMatcher);
                if (keyReplacement == null) {
                    return null;
                }

                return new ThenAnswer(answer.getType(), keyReplacement);
            }

            @Override
            public final Object visitThrow(ThrowAnswer answer) {
                // Replaces the thrown value by building a new ThrowAnswer; null means no change.
                Step valueReplacement = this.replacer.replace(node, answer.value);
                if (valueReplacement == null) {
                    return null;
                }

                return new ThrowAnswer(valueReplacement);
            }

            @Override
            public final Object visitReturn(ReturnAnswer answer) {
                // Replaces the returned value by building a new ReturnAnswer; null means no
                // change.
                Step valueReplacement = this.replacer.replace(node, answer.value);
                if (valueReplacement == null) {
                    return null;
                }
                return new ReturnAnswer(valueReplacement);
            }

            @Override
            public final Object visitDoNothing(DoNothingAnswer answer) {
                // Carries no step, so it is always kept.
                return null;
            }

            @Override
            public final Object visitCallRealMethod(CallRealMethodAnswer answer) {
                // Carries no step either; returning null keeps the answer unchanged.
                return null;
            }
        }
    }
}
