/*
 * Holds a literal value of a resolved type. When assertions are on, the constructor checks the
 * value against the type, and it wraps Enum values in EnumValue before storing them. getValue
 * unwraps that wrapper, while getRawValue, sameAs, contentHash and copy work on the stored form.
 * formatLiteral renders the value as Java source text, and toString uses it.
 */
package com.zalviren.tir.expr;

import com.zalviren.tir.EnumValue;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;

public class ConstantExpression extends Expression {
    private final Object value;

    public ConstantExpression(ResolvedType resolvedType, Object value) {
        super(ExpressionKind.immediate, resolvedType);
        // These checks run only with assertions enabled. A non-null value needs a value type, and
        // a primitive type other than void needs a non-null value.
        assert value == null || resolvedType.isValueType()
                : String.format("either value (%s), is null or type (%s) should be immediate type",
                value, resolvedType.getInternalName());
        if (resolvedType.isPrimitive() && !resolvedType.isVoid()) {
            assert value != null;
        }
        if (value instanceof Enum<?>) {
            value = new EnumValue((Enum<?>)value);
        }
        this.value = value;
    }

    public final Object getValue() {
        return value instanceof EnumValue ? ((EnumValue) value).getEnum() : value;
    }

    public final Object getRawValue() {
        return value;
    }

    public final boolean isNull() {
        return value == null;
    }

    @Override
    public final Expression[] getOperands() {
        return new Expression[0];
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

    public final String formatLiteral() {
        StringBuilder repr = new StringBuilder();
        // Null is tested first, so the type branches never call toString on null. For example,
        // float 1.5 gives 1.5f, long 7 gives 7L and short 3 gives (short)3. String and char text
        // is escaped with escapeJava, then wrapped in double or single quotes.
        if (value == null)
            repr.append("null");
        else if (getType().isString())
            repr.append('"').append(StringEscapeUtils.escapeJava(value.toString())).append('"');
        else if (getType().isChar())
            repr.append('\'').append(StringEscapeUtils.escapeJava(value.toString())).append('\'');
        else if (getType().isFloat())
            repr.append(value.toString()).append("f");
        else if (getType().isLong())
            repr.append(value.toString()).append("L");
        else if (getType().isShort())
            repr.append("(short)").append(value.toString());
        else
            repr.append(value.toString());
        return repr.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append(getIdentity())
            .append(": ")
            .append(formatLiteral())
            .toString();
    }

    @Override
    public final boolean sameAs(Object other) {
        return super.sameAs(other) && Objects.equals(value, ((ConstantExpression) other).value);
    }

    @Override
    public final int contentHash() {
        return Objects.hash(super.contentHash(), value);
    }

    public final ConstantExpression copy() {
        // The new constant shares the same stored value object, and that value passes through the
        // constructor checks again.
        return new ConstantExpression(getType(), value);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
