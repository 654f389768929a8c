package com.zalviren.tir.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TypedStep;
import com.zalviren.tir.matchers.Matcher.EqualityChecker;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Class representing object creation Mockito.spy(x), used in,  e.g.,
 * <pre>
 * Mockito.spy(jdbcTemplate)
 * </pre>
 */
public final class SpyInstanceStatement extends TypedStep implements Receiving {
    private Step spiedInstance;

    /**
     * Constructs a spy instance statement that will be translated into
     * {@code Mockito.spy(instance)}.
     *
     * @param spiedInstance The instance that we need to spy on.
     */
    public SpyInstanceStatement(Step spiedInstance) {
        // The spy takes its type from the spied instance, so spiedInstance must not be null.
        super(ExprKind.spyInstance, spiedInstance.getType());
        this.spiedInstance = spiedInstance;
    }

    @Override
    public final Step getTarget() {
        return spiedInstance;
    }

    /**
     * Replacing the spied instance leaves the type term from construction unchanged.
     */
    public final void setSpiedInstance(Step spiedInstance) {
        this.spiedInstance = spiedInstance;
    }

    @Override
    public final List<Step> children() {
        return Collections.singletonList(spiedInstance);
    }

    @Override
    public final boolean isMock() {
        return true;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final boolean equalsWith(Object other, EqualityChecker equalityChecker) {
        // The cast assumes super.equalsWith already rejected objects of other kinds.
        return super.equalsWith(other, equalityChecker)
                && equalityChecker.check(spiedInstance, ((SpyInstanceStatement) other).spiedInstance);
    }

    /**
     * Depth limits how far hashing recurses into the spied instance; at depth 0 only the base hash
     * is used.
     */
    @Override
    public final int hashDepth(int depth) {
        if (depth == 0) {
            return super.hashDepth(depth);
        }
        // Each level of recursion lowers the depth by one, so hashing a chain of n nested steps
        // stops after depth levels.
        return Objects.hash(super.hashDepth(depth), spiedInstance.hashDepth(depth - 1));
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        builder.append("Mockito.spy(");
        builder.append(formatTarget());
        builder.append(")");
        return builder.toString();
    }
}
