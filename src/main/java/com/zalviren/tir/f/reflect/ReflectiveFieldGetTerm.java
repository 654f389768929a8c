/*
 * Models reading a field by reflection from a target step. The constructor takes the node's type
 * from the field type that the owner's spec reports, and checks the field with
 * FieldPut.validateField. It keeps the owner both as a class type term and as a JavaType spec.
 * Rewriting code can replace the target through setTarget, and children exposes that target as the
 * only child. Nodes of this kind are ordered by class type first and field name second, so the
 * target plays no part in the ordering.
 */
package com.zalviren.tir.f.reflect;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;

public final class ReflectiveFieldGetTerm extends Step implements Receiving, Addressable {

    private final JavaType ownerType;
    private final ClassTypeTerm classType;

    private final String fieldName;
    /**
     * This is not final so setTarget can replace the receiver; the owner and the field name stay
     * fixed after construction.
     */
    private Step target;

    public ReflectiveFieldGetTerm(
            TypeTerm classType,
            Step target,
            String fieldName) {
        // Java requires the super call first, so the field-type lookup through toSpec and
        // getFieldType runs before the assertion and the cast below.
        super(ExprKind.reflectiveFieldGet, TypeTerm.fromSpec(classType.toSpec().getFieldType(fieldName)));
        // This check applies only when assertions are enabled. Otherwise the cast on the next line
        // throws ClassCastException for any type term that is not a ClassTypeTerm.
        assert classType instanceof ClassTypeTerm : String.format("Expected class type term, but %s", classType);
        this.classType = (ClassTypeTerm) classType;
        this.ownerType = classType.toSpec();
        FieldPut.validateField(classType, fieldName);
        this.fieldName = fieldName;
        this.target = target;
    }

    @Deprecated
    public final JavaType getOwnerType() {
        return ownerType;
    }

    public final ClassTypeTerm getClassType() {
        return classType;
    }

    @Override
    public final String getFieldName() {
        return fieldName;
    }

    @Override
    public final Step getTarget() {
        return target;
    }

    /**
     * Set the target.
     *
     * @param target new target
     * @see #getTarget()
     */
    public final void setTarget(Step target) {
        this.target = target;
    }

    @Override
    public final List<Step> children() {
        // A null target becomes a one-element list holding null, not an empty list.
        return Collections.singletonList(target);
    }

    @Override
    public final boolean hasSideEffects() {
        return false;
    }

    @Override
    public final boolean isSimple() {
        return false;
    }

    @Override
    public final <T> T accept(TirVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    protected final int compareSameKind(Step other) {
        // The cast assumes the other node is of this class; any other Step throws
        // ClassCastException.
        ReflectiveFieldGetTerm that = (ReflectiveFieldGetTerm) other;

        int comparisonValue = MatcherOrdering.compareByMethodName(this.classType, that.classType);
        if (comparisonValue != 0) {
            return comparisonValue;
        }

        // This is reached only when both class types compare equal, so field name decides the
        // order between reads on the same owner.
        return MatcherOrdering.compareNullableStrings(this.fieldName, that.fieldName);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        // This prints the JavaType spec, whereas the constructor term prints the raw class name.
        builder.append(this.ownerType);
        builder.append(".class.getDeclaredField(\"");
        builder.append(this.fieldName);
        builder.append("\").get(");
        builder.append(this.formatTarget());
        builder.append(")");
        return builder.toString();
    }
}
