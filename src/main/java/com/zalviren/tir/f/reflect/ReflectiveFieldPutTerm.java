/*
 * Models writing a value into a field by reflection on a target step. The node itself is typed
 * void. The constructor casts the owner to a class type term and keeps its JavaType spec. It then
 * has FieldPut check both the field and the assignment of the value before any field is stored.
 * Target and value can each be replaced afterwards, and children returns them in the order target,
 * value. Ordering compares the class type and then the field name, ignoring target and value. The
 * node prints as Owner.class.getDeclaredField("name").set(target, value).
 */
package com.zalviren.tir.f.reflect;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.Assigning;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Arrays;
import java.util.List;

public final class ReflectiveFieldPutTerm extends Step implements Receiving, Assigning, Addressable {

    private final JavaType ownerType;

    private final ClassTypeTerm classType;
    private final String fieldName;
    private Step value;
    private Step target;

    public ReflectiveFieldPutTerm(
            TypeTerm classType,
            Step target,
            String fieldName,
            Step value) {
        // The node is typed void, matching Field.set, which returns nothing.
        super(ExprKind.reflectiveFieldPut, TypeUtils2.voidType);
        // This check applies only when assertions are enabled; otherwise a non-class term fails at
        // the cast with ClassCastException.
        assert classType instanceof ClassTypeTerm : String.format("Expected class type term, but %s", classType);
        this.classType = (ClassTypeTerm) classType;
        this.ownerType = classType.toSpec();
        FieldPut.validateField(classType, fieldName);
        // Both checks run before fields are assigned, so if either one throws, no node is
        // produced.
        FieldPut.validateFieldAssignment(classType, fieldName, value);
        this.fieldName = fieldName;
        this.value = value;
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
    public final Step getValue() {
        return value;
    }

    public final void setValue(Step value) {
        this.value = value;
    }

    @Override
    public final Step getTarget() {
        return target;
    }

    public final void setTarget(Step target) {
        this.target = target;
    }

    @Override
    public final List<Step> children() {
        // Position matters: index 0 is the target and index 1 is the value. Arrays.asList returns
        // a fixed-size list, so children cannot be added or removed through it.
        return Arrays.asList(new Step[]{target, value});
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
        ReflectiveFieldPutTerm that = (ReflectiveFieldPutTerm) other;

        // Two puts to the same field of the same class compare equal even when their targets or
        // values differ.
        int comparisonValue = MatcherOrdering.compareByMethodName(this.classType, that.classType);
        if (comparisonValue != 0) {
            return comparisonValue;
        }

        return MatcherOrdering.compareNullableStrings(this.fieldName, that.fieldName);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        builder.append(this.ownerType);
        builder.append(".class.getDeclaredField(\"");
        builder.append(this.fieldName);
        builder.append("\").set(");
        builder.append(this.formatTarget());
        builder.append(", ");
        builder.append(this.describeValue());
        builder.append(")");
        return builder.toString();
    }
}
