/*
 * Represents assigning a value step to an instance field of a target step, typed as void. The
 * constructor requires a class type owner, checks that the owner declares the field and that the
 * value's type fits the field, then stores owner, spec, name, value and target. Its two static
 * checks are shared with FieldGet, StaticFieldGet and StaticFieldPut. The children are the target,
 * then the value, and both can be replaced; matching and hashing take in both along with the owner
 * term and field name, while ordering uses only the owner and field name.
 */
package com.zalviren.tir.field;

import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.Assigning;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.MatcherOrdering;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * wraps field assignment.
 */
public final class FieldPut extends Step implements Receiving, Assigning, Addressable {

  // A
  private final JavaType ownerSpec;

  // A
  private final ClassTypeTerm owner;

  // X
  private final String fieldName;

  // 5
  private Step value;

  // a
  private Step target;

  public FieldPut(TypeTerm ownerType, Step target, String fieldName, Step value) {
    super(ExprKind.fieldPut, TypeUtils2.voidType);
    assert ownerType instanceof ClassTypeTerm : String.format("Expected class type term, but %s", ownerType);
    // With assertions disabled, an owner that is not a ClassTypeTerm fails here with
    // ClassCastException instead of the assertion message.
    this.owner = (ClassTypeTerm) ownerType;
    this.ownerSpec = ownerType.toSpec();
    // Existence is checked before assignability, because validateFieldAssignment looks the field's
    // type up by name on the owner's spec.
    validateField(ownerType, fieldName);
    validateFieldAssignment(ownerType, fieldName, value);
    this.fieldName = fieldName;
    this.value = value;
    this.target = target;
  }

  /**
   * Every check except the early return is a Java assert, so with assertions disabled nothing is
   * verified. When they are enabled, the named field must exist on the owner's spec and be
   * declared by the owner's raw class itself.
   */
  public static void validateField(TypeTerm ownerType, String fieldName) {
    assert !ownerType.isRawTerm() : "Arrays don't have fields";
    assert !ownerType.isArrayTerm() : "Primitive types don't have fields";

    // The forward-declared test class is not validated
    if (ownerType.equals(TestClassForwardDeclaration.TYPE_TERM)) {
      return;
    }

    assert ownerType instanceof ClassBackedTypeTerm
        : String.format("Expected %s to be a concrete type", ownerType);
    Class ownerClass = ((ClassBackedTypeTerm) ownerType).getRawClass();
    String failMsg = "Class '%s' doesn't declare field '%s'";

    assert ownerType.toSpec().getField(fieldName) != null
        : String.format(failMsg, ownerType, fieldName);

    // A field that the spec finds but that is declared in a class other than the owner's raw class
    // fails this check.
    assert ownerType.toSpec().getField(fieldName).getDeclaringClass() == ownerClass
        : String.format(failMsg, ownerType, fieldName);
  }

  /**
   * The whole check sits in one assert, so it is skipped when assertions are disabled, including
   * the orElseThrow that raises AssertionError for a value whose type has no concrete class. Both
   * classes pass through ReflectionLookup.box before isAssignableFrom is applied.
   */
  public static void validateFieldAssignment(TypeTerm owner, String fieldName, Step value) {
    String failMsg = "Field '%s.%s' is not assignable from step %s, of type '%s'";

    assert ReflectionLookup.box(owner.toSpec().getFieldType(fieldName).getRawClass())
        .isAssignableFrom(
            ReflectionLookup.box(value.getType().asClass().orElseThrow(() -> new AssertionError("called find with non-concrete type")))
        ) : String.format(failMsg, owner, fieldName, value.describe(), value.getType());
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
  public final Step getTarget() {
    return target;
  }

  public final void setTarget(Step target) {
    this.target = target;
  }

  @Override
  public final List<Step> children() {
    // The target comes before the value, and Arrays.asList returns a fixed-size list, so callers
    // cannot add or remove children through it.
    return Arrays.asList(target, value);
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
   * The value is compared too, so writes to the same field with different values do not match.
   */
  @Override
  public final boolean equalsWith(Object o, Matcher.EqualityChecker eqLike) {
    return super.equalsWith(o, eqLike)
        && eqLike.check(target, ((FieldPut) o).target)
        && eqLike.check(value, ((FieldPut) o).value)
        && Objects.equals(owner, ((FieldPut) o).owner)
        && Objects.equals(this.fieldName, ((FieldPut) o).fieldName);
  }

  /**
   * Depth 0 leaves the target and the value out; each level down includes both hashed one level
   * shallower.
   */
  @Override
  public final int hashDepth(int l) {
    if (l == 0) return Objects.hash(super.hashDepth(l), owner, fieldName);
    return Objects.hash(
        super.hashDepth(l), target.hashDepth(l - 1), value.hashDepth(l - 1), owner, fieldName);
  }

  @Override
  protected final int compareSameKind(Step l1) {
    FieldPut that = (FieldPut) l1;
    // The owner, then the field name, decide the order; neither the target nor the value is
    // compared here.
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
        .append(fieldName)
        .append(" = ")
        .append(describeValue());
    return sb.toString();
  }
}
