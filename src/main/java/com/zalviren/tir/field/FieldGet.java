/*
 * Represents reading an instance field from a target step, recording the owner class term and the
 * field name. The shorter constructor derives the step's type from the target's class type and the
 * field name, then delegates to the full one, which checks the field against the owner and rejects
 * a null name or target. The target is the only child and can be replaced after construction.
 * Matching, hashing and ordering use the owner's raw class and the field name, and matching and
 * deeper hashes add the target.
 */
package com.zalviren.tir.field;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class FieldGet extends Step implements Receiving, Addressable {

  private final ClassTypeTerm owner;

  private final String fieldName;

  private Step target;

  public FieldGet(ClassTypeTerm owner, Step target, String fieldName) {
    // The field type is looked up on the target's type, not on owner, and the cast throws
    // ClassCastException when the target's type is not a ClassTypeTerm.
    this(owner, TypeUtils2.getFieldType((ClassTypeTerm) target.getType(), fieldName), target, fieldName);
  }

  public FieldGet(ClassTypeTerm owner, TypeTerm type, Step target, String fieldName) {
    super(ExprKind.fieldGet, type);
    FieldPut.validateField(owner, fieldName);
    this.owner = owner;
    // fieldName and target are required to be non-null here, but setTarget stores a replacement
    // without repeating that check.
    this.fieldName = Objects.requireNonNull(fieldName);
    this.target = Objects.requireNonNull(target);
  }

  public final ClassTypeTerm getOwner() {
    return owner;
  }

  @Override
  public final String getFieldName() {
    return fieldName;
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
    return Collections.singletonList(target);
  }

  @Override
  public final boolean isPure() {
    return false;
  }

  /**
   * Unlike FieldPut and the static field steps, a field read reports itself collectable.
   */
  @Override
  public final boolean isCollectable() {
    return true;
  }

  @Override
  public final <T> T accept(TirVisitor<T> tv) {
    return tv.visit(this);
  }

  /**
   * Owners are compared by raw class only, so owner terms that differ beyond the raw class still
   * match; hashDepth likewise hashes only the owner's raw class.
   */
  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    return super.equalsWith(o, eqLike)
        && eqLike.check(target, ((FieldGet) o).target)
        && Objects.equals(owner.getRawClass(), ((FieldGet) o).owner.getRawClass())
        && Objects.equals(this.fieldName, ((FieldGet) o).fieldName);
  }

  @Override
  public final int hashDepth(int l) {
    // Depth 0 leaves the target out; deeper levels add target.hashDepth(l - 1).
    if (l == 0) return Objects.hash(super.hashDepth(l), owner.getRawClass(), fieldName);
    return Objects.hash(super.hashDepth(l), target.hashDepth(l - 1), owner.getRawClass(), fieldName);
  }

  @Override
  protected final int compareSameKind(Step l1) {
    FieldGet that = (FieldGet) l1;
    // The owner order decides first; only owners that compare equal fall back to
    // compareNullableStrings on the field name, and the target is never compared here.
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
    sb.append(describeReceiver())
        .append(".")
        .append(fieldName);
    return sb.toString();
  }
}
