package com.zalviren.tir.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TypedStep;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

/**
 * Class representing object creation Mockito.mock(x.class), used in,  e.g.,
 * <pre>
 * when(a.b())
 * </pre>
 */
public final class MockInstanceStatement extends TypedStep {
    /**
     * Constructs a new mock instance statement that will be translated into
     * {@code Mockito.mock(SomeClass.class)}.
     *  @param type which type the mock statement describes
     */
    public MockInstanceStatement(TypeTerm type) {
        super(ExprKind.mockInstance, type);
    }

    /**
     * No child steps; only the mocked type is stored.
     */
    @Override
    public final List<Step> children() {
        return Collections.emptyList();
    }

    /**
     * Returns true because this creates an instance mock.
     */
    @Override
    public final boolean isMock() {
        return true;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Renders as the appendTo prefix followed by "Mockito.mock(type)".
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        builder.append("Mockito.mock(");
        builder.append(getType());
        builder.append(")");
        return builder.toString();
    }
}
