/*
 * Represents reading a static field of a class, with no target and no children. The step's type is
 * the field's type, looked up by name on the owner's spec, and FieldPut.validateField checks the
 * field against the owner. The public writable flag is fixed at construction and drives both
 * isReadOnly and the final tie-break in ordering. Matching uses the owner's raw class and the
 * field name.
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class StaticFieldGet extends Step implements Addressable {

  // A.class
  private final JavaType ownerSpec;

  // A
  private final ClassTypeTerm owner;

  // X
  private final String fieldName;

  /**
   * Public and final; isReadOnly returns its negation, so writable false means the read is
   * read-only.
   */
  public final boolean writable;

  public StaticFieldGet(TypeTerm ownerType, String fieldName, boolean writable) {
    // The field type is resolved inside the super call, which must come first, so it runs before
    // the owner assertion and validateField below.
    super(ExprKind.staticFieldGet, TypeTerm.fromSpec(ownerType.toSpec().getFieldType(fieldName)));
    assert ownerType instanceof ClassTypeTerm : String.format("Expected class type term, but %s", ownerType);
    this.owner = (ClassTypeTerm) ownerType;
    this.ownerSpec = ownerType.toSpec();
    FieldPut.validateField(ownerType, fieldName);
    this.fieldName = fieldName;
    this.writable = writable;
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
  public final List<Step> children() {
    return Collections.emptyList();
  }

  public final boolean isReadOnly() {
    return !writable;
  }

  @Override
  public final boolean isPure() {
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

  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    return super.equalsWith(o, eqLike)
        && Objects.equals(owner.getRawClass(), ((StaticFieldGet) o).owner.getRawClass())
        && Objects.equals(this.fieldName, ((StaticFieldGet) o).fieldName);
  }

  @Override
  public final int hashDepth(int l) {
    // There are no children, so the depth argument has no effect and every depth hashes the whole
    // owner term with the field name.
    return Objects.hash(super.hashDepth(l), owner, fieldName);
  }

  /**
   * Compares owner and field only; writable is left to compareDetails.
   */
  @Override
  protected final int compareSameKind(Step l1) {
    StaticFieldGet that = (StaticFieldGet) l1;
    int ownerCompare = MatcherOrdering.compareByMethodName(owner, that.owner);
    if (ownerCompare != 0) {
      return ownerCompare;
    }
    int fieldNameCompare =  MatcherOrdering.compareNullableStrings(this.fieldName, that.fieldName);
    if (fieldNameCompare != 0) {
      return fieldNameCompare;
    }
    return 0;
  }

  @Override
  protected final int compareDetails(Step l1) {
    StaticFieldGet that = (StaticFieldGet) l1;
    // Two reads of the same field that differ only in writability are ordered here by
    // compareBooleans on writable.
    return MatcherOrdering.compareBooleans(writable, that.writable);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    // The owner term itself is printed in place of a receiver, so the text reads owner.fieldName.
    sb.append(owner)
        .append(".")
        .append(fieldName);
    return sb.toString();
  }
}
