/*
 * Represents creating an instance of a type through WhiteBox.newInstance as a leaf node. It has no
 * child steps, reports no side effects, and prints as WhiteBox.newInstance followed by the type's
 * spec.
 */
package com.zalviren.tir.f.reflect;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TypedStep;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

/**
 * WhiteBox.newInstance(<i>TYPE</i>);
 */
public final class ReflectiveMockTerm extends TypedStep {

    public ReflectiveMockTerm(TypeTerm type) {
        super(ExprKind.reflectiveMock, type);
    }

    @Override
    public final List<Step> children() {
        // The type is held by the TypedStep base and is not a child step, so traversal stops here.
        return Collections.emptyList();
    }

    @Override
    public final boolean hasSideEffects() {
        return false;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        builder.append("WhiteBox.newInstance(");
        // This prints the spec of the type given to the constructor, read back through getType.
        builder.append(getType().toSpec());
        builder.append(")");
        return builder.toString();
    }
}
