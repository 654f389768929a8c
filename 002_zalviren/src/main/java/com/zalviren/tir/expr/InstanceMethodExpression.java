/*
 * Represents a method call on a receiver object. Invocation stores the resolved method, the target
 * expression and the arguments. This class orders them for operand traversal and prints them as
 * target.name(args).
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.expression.Receiver;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.List;

public class InstanceMethodExpression extends Invocation implements Receiver {
    public InstanceMethodExpression(ResolvedMember m, Expression target, List<Expression> arguments) {
        super(ExpressionKind.instanceMethod, m, target, arguments);
    }

    @Override
    public final Expression[] getOperands() {
        Expression[] operands = new Expression[this.arguments.size() + 1];
        // The target sits at index 0, and the pre-increment puts the first argument at index 1. A
        // target t with arguments a and b gives [t, a, b].
        int k = 0;
        operands[k] = this.target;
        for (Expression arg: this.arguments)
            operands[++k] = arg;
        return operands;
    }

    @Override
    public final void setTarget(Expression value) {
        super.setTarget(value);
    }


    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(getIdentity())
                .append(": ")
                .append(describeTargetParenthesized())
                .append('.').append(method.getName())
                .append('(')
                .append(describeArguments())
                .append(')')
                .toString();
    }
}
