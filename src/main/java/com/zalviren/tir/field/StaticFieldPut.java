/*
 * Represents assigning a value step to a static field, typed as void, with the value as its
 * single, replaceable child. The constructor casts the owner to a class type term and runs
 * FieldPut's field and assignability checks, so reads and writes share one validation path.
 * Matching and hashing use the owner term, the field name and the value, while ordering uses only
 * the owner and field name. toString renders owner.field = value.
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.Assigning;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Models a change in a static field of a class.
 */
public final class StaticFieldPut extends Step implements Assigning, Addressable {


  // A.class
  private final JavaType ownerSpec;

  // A
  private final ClassTypeTerm owner;

  // X
  private final String fieldName;

  // 5
  private Step value;

  public StaticFieldPut(TypeTerm ownerType, String fieldName, Step value) {
    super(ExprKind.staticFieldPut, TypeUtils2.voidType);
    // Both validations below are Java assert statements, so with assertions disabled the
    // constructor only casts and stores, and an owner that is not a class type term fails at the
    // cast.
    assert ownerType instanceof ClassTypeTerm : String.format("Expected class type term, but %s", ownerType);
    this.owner = (ClassTypeTerm) ownerType;
    this.ownerSpec = ownerType.toSpec();
    FieldPut.validateField(ownerType, fieldName);
    // Assignability is checked only here; setValue stores a replacement value without repeating
    // it.
    FieldPut.validateFieldAssignment(ownerType, fieldName, value);
    this.fieldName = fieldName;
    this.value = value;
  }


  @Deprecated
  public final JavaType getReflectClass() {
    return ownerSpec;
  }

  public final ClassTypeTerm getOwner() {
    return owner;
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
  public final List<Step> children() {
    return Collections.singletonList(value);
  }

  public final boolean isReadOnly() {
    return false;
  }

  @Override
  public final boolean isCollectable() {
    return false;
  }

  @Override
  public final <T> T accept(TirVisitor<T> tv) {
    return tv.visit(this);
  }

  /**
   * The value is compared too, so writes to the same static field with different values do not
   * match.
   */
  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    return super.equalsWith(o, eqLike)
        && eqLike.check(value, ((StaticFieldPut) o).value)
        && Objects.equals(owner, ((StaticFieldPut) o).owner)
        && Objects.equals(this.fieldName, ((StaticFieldPut) o).fieldName);
  }

  /**
   * Depth 0 leaves the value out; each level down includes it hashed one level shallower.
   */
  @Override
  public final int hashDepth(int l) {
    if (l == 0) return Objects.hash(super.hashDepth(l), owner, fieldName);
    return Objects.hash(super.hashDepth(l), value.hashDepth(l - 1), owner, fieldName);
  }

  @Override
  protected final int compareSameKind(Step l1) {
    StaticFieldPut that = (StaticFieldPut) l1;
    // The owner order decides first, then the field name; the value never affects ordering.
    int ownerCompare = MatcherOrdering.compareByMethodName(owner, that.owner);
    if (ownerCompare != 0) {
      return ownerCompare;
    }
    return MatcherOrdering.compareNullableStrings(this.fieldName, that.fieldName);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    // The owner term is printed as the receiver, because a static write has no target step.
    sb.append(owner)
        .append(".")
        .append(fieldName)
        .append(" = ")
        .append(describeValue());
    return sb.toString();
  }
}
