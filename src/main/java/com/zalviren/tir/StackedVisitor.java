/*
 * Keeps a stack of per-scope states while visiting the tree. Visiting a lambda pushes a state
 * derived from the current top, runs lambdaExpr.visit(this) against it, then pops that inner state
 * and merges it into the outer one, which takes the outer state's place.
 */
package com.zalviren.tir;

import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.matchers.Step;

import java.util.Stack;

public abstract class StackedVisitor<TRet, State> implements TirVisitor<TRet> {
    private final Stack<State> stack = new Stack<>();

    public final State peekState() {
        return stack.peek();
    }

    public final void pushState(State state) {
        stack.push(state);
    }

    protected abstract State enterState(State state, LambdaExpr lambdaExpr);

    protected abstract State mergeState(State outer, State inner, LambdaExpr lambdaExpr);

    protected abstract void onStep(Step step, TRet value);

    protected abstract TRet finishLambda(LambdaExpr node);

    @Override
    public final TRet visit(LambdaExpr lambdaExpr) {
        // pushState must have been called before any lambda is visited, because enterState derives
        // the new scope from the current top.
        assert !this.stack.isEmpty() : "Cannot enter a lambda on an empty state";
        State state = stack.peek();
        this.stack.push(this.enterState(state, lambdaExpr));
        lambdaExpr.visit(this);
        State inner = stack.pop();
        // Pops the outer state beneath the inner one and pushes their merge, so the stack has the
        // same depth after the call as before it.
        State value = this.mergeState(stack.pop(), inner, lambdaExpr);
        stack.push(value);
        return this.finishLambda(lambdaExpr);
    }
}
