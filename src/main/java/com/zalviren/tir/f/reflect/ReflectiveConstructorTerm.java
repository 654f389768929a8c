/*
 * Represents a reflective constructor lookup as an invocation node. The resolved executable and
 * the parameter steps go to the Invocation base with null as the third argument. The node prints
 * as the defining class name followed by .class.getConstructor and the argument text.
 */
package com.zalviren.tir.f.reflect;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.List;

public final class ReflectiveConstructorTerm extends Invocation {

    public ReflectiveConstructorTerm(
            ResolvedExecutable reflectiveConstructor,
            List<Step> parameters) {
        // The null third argument is passed as is. Because children below returns only the
        // arguments, traversals see just the parameter steps.
        super(ExprKind.reflectiveConstructor, reflectiveConstructor, null, parameters);
    }

    @Override
    public final List<Step> children() {
        return arguments;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        // Class.getName gives the binary name, so a nested class prints as Outer$Inner rather than
        // Outer.Inner.
        builder.append(getExecutable().getDefiningType().getRawClass().getName());
        builder.append(".class.getConstructor(");
        builder.append(argumentsString());
        builder.append(")");
        return builder.toString();
    }
}
