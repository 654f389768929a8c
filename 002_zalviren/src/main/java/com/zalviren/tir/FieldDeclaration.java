package com.zalviren.tir;

import com.zalviren.cover.annotation.AnnotationKind;
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.List;

/**
 * Equality, hash code and ordering all depend only on the field name. Two declarations with the
 * same name and different types count as equal, and a sorted set keeps only one of them.
 */
public class FieldDeclaration implements Comparable {

    /**
     * Owner of the field.
     */
    private final ResolvedType declaringClass;

    /**
     * The type of the field.
     */
    private final ResolvedType fieldType;

    /**
     * The field name of the target type.
     */
    private final String fieldName;

    /**
     * List of annotation that should be placed in the field.
     */
    private final List<Annotation> fieldAnnotations;

    /**
     * Creates a new field declaration for the TIR program.
     *
     * @param fieldType the field type.
     * @param fieldName The name of the field.
     * @param fieldAnnotations List of annotations for the field.
     */
    public FieldDeclaration(ResolvedType fieldType, String fieldName, List<Annotation> fieldAnnotations) {
        // This check runs only when assertions are enabled; otherwise a null list is stored.
        assert fieldAnnotations != null;
        // The declaring class is always the test class self type, never the class that owns the
        // field being accessed.
        this.declaringClass = TestClassForwardDeclaration.selfType;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.fieldAnnotations = fieldAnnotations;
    }

    public final ResolvedType getDeclaringClass() {
        return this.declaringClass;
    }

    public final ResolvedType getFieldType() {
        return this.fieldType;
    }

    public final String getFieldName() {
        return this.fieldName;
    }

    public final List<Annotation> getFieldAnnotations() {
        return this.fieldAnnotations;
    }

    public final boolean hasAnnotation(AnnotationKind type) {
        return Annotation.hasKind(this.fieldAnnotations, type);
    }
    
    @Override
    public String toString() {
        return "FieldDeclaration{"
                + "declaringClass=" + declaringClass
                + ", fieldType=" + fieldType
                + ", fieldName=" + fieldName
                + ", fieldAnnotations=" + fieldAnnotations
                + '}';
    }

    @Override
    public int hashCode() {
        // Field-level uniqueness is by name in Java
        return fieldName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (getClass() != obj.getClass()) { return false; }

        FieldDeclaration other = (FieldDeclaration)obj;
        // Field-level uniqueness is by name in Java
        return this.fieldName.equals(other.fieldName);
    }

    @Override
    public int compareTo(Object other) {
        // Comparing against anything other than a FieldDeclaration throws a ClassCastException.
        FieldDeclaration otherField = (FieldDeclaration)other;
        return this.fieldName.compareTo(otherField.fieldName);
    }
}
