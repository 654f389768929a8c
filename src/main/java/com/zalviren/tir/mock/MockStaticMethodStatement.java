package com.zalviren.tir.mock;

import com.zalviren.tir.TirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.MethodStep;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TargetHolder;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class representing calls like "mockedStatic.when(() -&gt; foo(5));" to a static mocked method.
 */
public final class MockStaticMethodStatement extends MethodStep implements TargetHolder {
    /**
     * Constructs a static mock method call.
     * @param method The mocked static method,
     * {@code foo} above.
     * @param target The mocked class,
     * {@code mockedStatic} above.
     * @param matchers Any matchers further describing the arguments.
     * @param answers The actions taken when the mocked method is called.
     */
    public MockStaticMethodStatement(ResolvedExecutable method, Step target,
            List<AbstractMatcher> matchers,
            List<AbstractAnswer> answers) {
        super(ExprKind.mockStaticMethod, method, target, matchers, answers);
    }

    /**
     * Constructs a list of the subexpressions of this static mock method call.
     */
    @Override
    public final List<Step> children() {
        // The target is left out of the children here, unlike instance-method statements; only
        // matcher and answer arguments are returned.
        return Stream.of(
            matchers.stream().map(AbstractMatcher::getArguments).flatMap(Collection::stream),
            actions.stream().map(AbstractAnswer::getArguments).flatMap(Collection::stream))
                .flatMap(Function.identity()).collect(Collectors.toList());
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final void validate() {
        super.validate();

        // The target must be the MockedStatic produced by a MockStaticStatement; a null target
        // passes.
        if (target != null && !target.getKind().equals(ExprKind.mockClass)) {
            throw new TirException("Mocked static method: this_ step is not a mocked class as expected.");
        }
        // Only static methods can be stubbed through a static mock.
        if (!executable.isStatic()) {
            throw new TirException("Mocked static method: the method to be mocked is not a static method. Choose a static method or use MockInstanceMethodStmt instead.");
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        builder.append(describeReceiver());
        builder.append(super.describeMatchers());
        return builder.toString();
    }

    @Override
    public final Step getTarget() {
        return target;
    }

    @Override
    public final void setTarget(Step target) {
        this.target = target;
    }
}
