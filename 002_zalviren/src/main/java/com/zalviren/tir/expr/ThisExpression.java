/*
 * Represents the this reference, typed as TestClassForwardDeclaration.selfType and having no
 * operands.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

public final class ThisExpression extends Expression {
    public ThisExpression() {
        super(ExpressionKind.thisExpr, TestClassForwardDeclaration.selfType);
    }

    @Override
    public final Expression[] getOperands() {
        return new Expression[0];
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final boolean sameAs(Object other) {
        // Only the class is compared, and super.sameAs is not consulted, so any two ThisExpression
        // instances count as the same. Null or an object of another class gives false.
        return other == this || (
                other != null && getClass() == other.getClass());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(getIdentity())
                .append(": ")
                .append("this")
                .toString();
    }
}
