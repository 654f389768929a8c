package com.zalviren.tir.mock;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.TypedStep;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

/**
 * Class representing object creation mockStatic(x.class), used in,  e.g.,
 * <pre>try (MockedStatic&lt;List&gt; mock = Mockito.mockStatic(List.class)) {
 *  // mock static interactions in this block
 *   mock.when(()-&gt;List.of()).thenReturn(new ArrayList&lt;&gt;());
 * }
 * </pre>
 */
public class MockStaticStatement extends TypedStep {
    /**
     * Constructs a static mock of the given type. This will be appended to form lines like
     * {@code MockedStatic<ClassName> mockedName = Mockito.mockStatic(SomeClass.class);}
     *
     * @param type which static type the mock statement describes
     */
    public MockStaticStatement(TypeTerm type) {
        // Static mocks have the mockClass kind, which MockStaticMethodStatement.validate requires
        // of its target.
        super(ExprKind.mockClass, type);
    }


    /**
     * A static mock has no subexpressions; the type is held as a type term, not a child step.
     */
    @Override
    public List<Step> children() {
        return Collections.emptyList();
    }

    /**
     * Returns false because this mocks a class's static methods, not an instance.
     */
    @Override
    public final boolean isMock() {
        return false;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Renders as the assignment prefix from appendTo followed by the mockStatic call, e.g.
     * "Mockito.mockStatic(List)".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendTo(builder);
        builder.append("Mockito.mockStatic(");
        builder.append(getType());
        builder.append(")");
        return builder.toString();
    }
}
