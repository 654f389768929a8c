package com.zalviren.tir.mock;

import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TargetHolder;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.Matcher.EqualityChecker;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Class representing a verification verify(mock, times(n)).foo().
 */
public final class VerifyMockStatement extends Step implements Nested, TargetHolder {
    /**
     * target is mutable through setTarget and may be null; equalsWith, hashDepth and children take
     * that into account.
     */
    private      Step                   target;
    private final ResolvedExecutable    mockExpression;
    private List<AbstractMatcher> matchers;
    private final int                   times;

    /**
     * Statement for verifying whether a mocked instance was called with certain arguments.
     * @param mockExpression The verified method of the mocked instance.
     * @param target passed to verify as argument, often it is also qual; see {@link Nested}
     * @param matchers Matchers describing the expected calls to described instance.
     * @param times The number of times that the instance should have been called.
     */
    public VerifyMockStatement(final ResolvedExecutable  mockExpression,
            final Step                    target,
            final List<AbstractMatcher> matchers,
            final int                    times) {
        // The verify statement takes the verified method's return type as its own type.
        super(ExprKind.verifyMock, mockExpression.getReturnType());
        this.mockExpression = mockExpression;
        this.matchers       = matchers;
        this.target         = target;
        this.times          = times;
    }

    @Override
    public final Step getTarget() {
        return target;
    }

    @Override
    public final void setTarget(Step target) {
        this.target = target;
    }

    /**
     * @return The resolved method for the mocked instance, whose arguments are of interest.
     */
    public final ResolvedExecutable getMockExpression() {
        return mockExpression;
    }

    /**
     * @return Matchers describing the expected calls of the mocked instance.
     */
    public final List<AbstractMatcher> getMatchers() {
        return matchers;
    }

    @Override
    public final boolean equalsWith(final Object          other,
            final EqualityChecker checker) {
        // Casts are reached only after super.equalsWith has succeeded, so other is taken to be a
        // VerifyMockStatement.
        return
                super.equalsWith(other, checker) &&
                Objects.equals(mockExpression, ((VerifyMockStatement) other).mockExpression) &&
                SymbolUtils.nullSafeEquals(target, ((VerifyMockStatement) other).target, checker) &&
                SymbolUtils.elementsEqual(matchers, ((VerifyMockStatement) other).matchers, checker) &&
                times == ((VerifyMockStatement) other).times;
    }

    @Override
    public final int hashDepth(int depth) {
        // At depth 0 only the method and times are hashed; deeper levels add the target and
        // matchers, each one level shallower. A null target hashes as 0.
        return
                (depth == 0) ?
                        Objects.hash(mockExpression, times) :
                        Objects.hash(
                                mockExpression,
                                (target != null) ?
                                        target.hashDepth(depth - 1) :
                                        0,
                                SymbolUtils.computeHashCode(matchers, depth - 1),
                                times
                        );
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        // Renders e.g. "verify(m, times(2)).foo(a, b)" after the appendTo prefix.
        builder.append("verify(");
        builder.append(formatTarget());
        builder.append(", times(");
        builder.append(this.times);
        builder.append(")).");
        builder.append(this.mockExpression.getName());
        builder.append("(");
        builder.append(this.matchers.stream().map(Object::toString).collect(Collectors.joining(", ")));
        builder.append(")");
        return builder.toString();
    }


    @Override
    public final List<Step> children() {
        // A null target is added as a null child.
        final List<Step> children = new ArrayList<>();
        children.add(target);
        for (AbstractMatcher argumentMatcher : matchers) {
            // Only immediate matchers contribute a child step, their invocation matcher; other
            // matcher kinds add nothing.
            if (argumentMatcher instanceof ImmediateMatcher) {
                children.add(((ImmediateMatcher) argumentMatcher).invocationMatcher);
            }
        }
        return children;
    }

    /**
     * A verification is not itself a mock, so it cannot serve as a mocked-instance target.
     */
    @Override
    public final boolean isMock() {
        return false;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit2(this);
    }

    /**
     * Orders by method, then by matchers, then by times; the last step is a plain subtraction,
     * e.g. times 3 against 1 gives 2.
     */
    @Override
    protected final int compareSameKind(Step rawOther) {
        final VerifyMockStatement other = (VerifyMockStatement) rawOther;
        int                       diff;
        diff = MatcherOrdering.compareInvocations(mockExpression, other.mockExpression);
        if (diff != 0) {
            return diff;
        }
        diff = MatcherOrdering.compareInvocationMatcherLists(matchers, other.matchers);
        if (diff != 0) {
            return diff;
        }
        return times - other.times;
    }

    public final int getTimes() {
        return this.times;
    }
}
