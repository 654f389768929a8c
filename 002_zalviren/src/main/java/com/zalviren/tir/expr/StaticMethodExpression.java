/*
 * Represents a static method call. It is built with a null target, so its operands are only the
 * arguments, copied into a new array. toString prints the declaring type, the method name and the
 * argument description.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.resolve.ResolvedMember;

import java.util.List;

public class StaticMethodExpression extends Invocation {
    public StaticMethodExpression(ResolvedMember m, List<Expression> arguments) {
        super(ExpressionKind.staticMethod, m, null, arguments);
    }

    @Override
    public final Expression[] getOperands() {
        return this.arguments.toArray(new Expression[arguments.size()]);
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public boolean isClassForName() {
        // Only the declaring type's isClassType result and the name forName are checked. Every
        // overload named forName on such a type therefore returns true.
        if (method.getDeclaringType().isClassType() &&
            method.getName().equals("forName")) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(getIdentity())
                .append(": ")
                .append(method.getDeclaringType())
                .append('.').append(method.getName())
                .append('(')
                .append(describeArguments())
                .append(')')
                .toString();
    }
}
