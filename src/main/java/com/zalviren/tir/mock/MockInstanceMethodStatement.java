package com.zalviren.tir.mock;

import com.zalviren.tir.TirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.MethodStep;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TargetHolder;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.AbstractMatcher;
import com.zalviren.tir.matchers.answers.CallRealMethodAnswer;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class representing calls like {@code mock.foo(5);} to a mock object.
 */
public final class MockInstanceMethodStatement extends MethodStep implements TargetHolder {
    /**
     * Constructs a mock method call for the method {@code instance.fooBar(7)}.
     * @param method The method in the argument line above.
     * {@code fooBar}
     * @param target The first argument in the argument line above,
     * {@code instance}
     * @param matchers Any matchers further describing the arguments.
     * @param answers The actions taken when the mocked method is called.
     */
    public MockInstanceMethodStatement(ResolvedExecutable method, Step target,
        List<AbstractMatcher> matchers, List<AbstractAnswer> answers) {
        super(ExprKind.mockInstanceMethod, method, target, matchers, answers);
    }

    /**
     * Constructs a list of the subexpressions of this mock method call.
     */
    @Override
    public final List<Step> children() {
        // Children are ordered target first, then all matcher arguments, then all answer
        // arguments; visitors that rely on child order depend on this sequence.
        return Stream.of(Stream.of(target),
            matchers.stream().map(AbstractMatcher::getArguments).flatMap(Collection::stream),
            actions.stream().map(AbstractAnswer::getArguments).flatMap(Collection::stream))
            .flatMap(Function.identity()).collect(Collectors.toList());
    }

    @Override
    public final void validate() {
        // Base validation runs first so the checks below can assume the common MethodStep state is
        // valid.
        super.validate();

        // A null target skips this check, but the assignability check below still dereferences
        // target and would throw NullPointerException.
        if (target != null && !target.isMock()) {
            throw new TirException("Mocked instance method: the instance is not of expected type. The instance must be an expression producing a mock.");
        }
        if (!executable.isVirtual()) {
            throw new TirException("Mocked instance method: the method to be mocked is not an instance method. Choose an instance method or use MockStaticMethodStmt instead.");
        }
        // The target's type must be assignable to the method's receiver type, e.g. a mock of
        // ArrayList may mock List.size.
        if (!TypeUtils2.isAssignable(target.getType(), executable.getReceiverType())) {
            throw new TirException("Mocked instance method: the method cannot be called on the provided instance. Make sure the method and the instance type match.");
        }
        // Calling the real method needs a real object behind the mock, which only a spy has.
        if (actions.stream().anyMatch(answer -> answer instanceof CallRealMethodAnswer) && !target.getKind().equals(ExprKind.spyInstance)) {
            throw new TirException("Mocked instance method: call-real-method action used on a non-spy instance. Either make the instance a spy instance or use a different mock action.");
        }
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final Step getTarget() {
        return target;
    }

    @Override
    public final void setTarget(Step target) {
        this.target = target;
    }


    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        builder.append(describeReceiver());
        builder.append(super.describeMatchers());
        return builder.toString();
    }
}
