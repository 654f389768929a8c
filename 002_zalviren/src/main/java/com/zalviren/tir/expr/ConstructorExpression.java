/*
 * Represents a constructor call. The resolved constructor and its arguments go to Invocation with
 * a null target, so getOperands copies only the arguments into a new array. toString shows the
 * owner type's simple name followed by the described arguments.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.List;

public final class ConstructorExpression extends Invocation {
    public ConstructorExpression(ResolvedMember m, List<Expression> arguments) {
        super(ExpressionKind.constructor, m, null, arguments);
    }

    @Override
    public final Expression[] getOperands() {
        return this.arguments.toArray(new Expression[arguments.size()]);
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(getIdentity())
            .append(": ")
            .append(method.getOwnerType().toSimpleString())
            .append('(')
            .append(describeArguments())
            .append(')')
            .toString();
    }
}
