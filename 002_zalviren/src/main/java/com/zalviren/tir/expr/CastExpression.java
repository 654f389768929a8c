/*
 * Represents a type cast in the expression tree. The resolved target type goes to the Expression
 * base with the cast kind, and the single operand is kept in a mutable field exposed through
 * getValue, setOperand and getOperands. Comparison and hashing combine the base class result with
 * the operand's, so two casts match only when their operands match too.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.ValueSource;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

public final class CastExpression extends Expression implements ValueSource {
    private Expression operand;

    public CastExpression(ResolvedType type, Expression operand) {
        super(ExpressionKind.cast, type);
        this.operand = operand;
    }

    @Override
    public final Expression getValue() {
        return operand;
    }

    public final void setOperand(Expression operand) {
        this.operand = operand;
    }

    @Override
    public final Expression[] getOperands() {
        // Builds a new one-element array on each call, so writing into it leaves the operand
        // unchanged; only setOperand replaces the operand.
        return new Expression[]{operand};
    }

    @Override
    public final boolean isRead() {
        return false;
    }

    @Override
    public final boolean isWrite() {
        return false;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final boolean sameAs(Object other) {
        return super.sameAs(other) && operand.sameAs(((CastExpression) other).operand);
    }

    @Override
    public final int contentHash() {
        return Objects.hash(super.contentHash(), operand.contentHash());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(getIdentity())
                .append(": ")
                .append("(").append(getType().toString()).append(")")
                .append(" (").append(describeValue()).append(")")
                .toString();
    }
}
