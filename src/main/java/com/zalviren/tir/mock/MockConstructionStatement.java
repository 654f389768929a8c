package com.zalviren.tir.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

/**
 * Class representing object creation mockConstruction(x.class).
 */
public final class MockConstructionStatement extends Step {

    /**
     * Constructs a construction mock of the given type. This will be appended to form lines like
     * {@code MockedConstruction<ClassName> mockedName = Mockito.mockConstruction(SomeClass.class);}
     *
     * @param type which type the mock statement describes
     */
    public MockConstructionStatement(TypeTerm type) {
        // Extends Step directly rather than TypedStep, unlike the static and instance mock
        // statements.
        super(ExprKind.mockConstructor, type);
    }


    @Override
    public final List<Step> children() {
        return Collections.emptyList();
    }

    /**
     * Reports itself as a mock, so it passes the isMock check applied to instance-method targets.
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
     * Renders as the appendTo prefix followed by "Mockito.mockConstruction(type)".
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        builder.append("Mockito.mockConstruction(");
        builder.append(getType());
        builder.append(")");
        return builder.toString();
    }
}
