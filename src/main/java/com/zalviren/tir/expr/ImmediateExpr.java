/*
 * Holds a literal value as a leaf step with no children. The constructor validates the value
 * against its type term and wraps enum constants in EnumConstant, so getValue unwraps while
 * getRawValue and equality see the wrapper. valueLiteral renders the value as Java-like source
 * text, and both toString and ordering are built on that text.
 */
package com.zalviren.tir.expr;

import com.zalviren.methodutil.ReflectionHelpers;
import com.zalviren.tir.EnumConstant;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.types.TypeUtils2;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

public class ImmediateExpr extends Step implements Cloneable {
  private final Object value;

  /**
   * Checks run in order: type kind, enum wrapping, then runtime class; any failure throws before
   * value is stored.
   */
  public ImmediateExpr(TypeTerm type, @Nullable Object value) {
    super(ExprKind.immediate, type);
    // Non-null values are only accepted for simple types and enums; null is allowed for any type
    // here.
    if (value != null && !TypeUtils2.isSimpleType(type) && !type.isClassTerm()) {
      throw new IllegalArgumentException(String.format(
          "either value (%s) is null or type (%s) should be immediate type",
          value, TypeUtils2.getPackageName(type)));
    }
    if (type.isArrayTerm() && !type.equals(TypeUtils2.voidType)) {
      Objects.requireNonNull(value, "Primitive types don't have null values");
    }
    // An enum is replaced by an EnumConstant, which also lets it skip the class check below.
    if (value instanceof Enum<?>) {
      assert type.isClassTerm() : "Enum value should have enum type";
      value = new EnumConstant((Enum<?>) value);
    }
    // The value's runtime class must be assignable to the class ReflectionHelpers.toBoxedType
    // derives from the type's spec; null and wrapped enums are not checked.
    if (value != null
          && !(value instanceof EnumConstant)
          && !ReflectionHelpers.toBoxedType(type.toSpec()).isAssignableFrom(value.getClass())) {
        throw new IllegalArgumentException(String.format(
            "Type of immediate expr (%s) should be assignable from given value (%s)",
            TypeUtils2.getPackageName(type), value));
    }
    this.value = value;
  }

  /**
   * Gets the actual value of this immediate expression.
   */
  public final Object getValue() {
    if (value instanceof EnumConstant) {
      return ((EnumConstant) value).getValue();
    } else {
      return value;
    }
  }

  /**
   * Returns the raw internal value of this Immediate expression instance.
   */
  public final Object getRawValue() {
    return value;
  }

  /**
   * Detects if the current value is null value.
   *
   * @return true if value is null, otherwise false.
   */
  public final boolean isNullValue() {
    return value == null;
  }

  @Override
  public List<Step> children() {
    return Collections.emptyList();
  }

  @Override
  public final boolean isStateful() {
    return false;
  }

  @Override
  public final boolean hasSideEffects() {
    return false;
  }

  @Override
  public final boolean isPure() {
    return false;
  }

  /**
   * Picks the literal form by type: byte 3 gives 3b, short 3s, long 3L, float 1.5f, double 1.5d;
   * char and String values are Java-escaped and quoted; a null value gives the binary type name in
   * parentheses followed by null.
   */
  public final String valueLiteral() {
    StringBuilder sb = new StringBuilder();

    if (value == null) {
      StringBuilder typeName = new StringBuilder();
      getType().toSpec().appendBinaryName(typeName);
      sb.append("(").append(typeName.toString())
          .append(")null");
    } else if (getType().equals(TypeUtils2.byteType)) {
      sb.append(value.toString()).append('b');
    } else if (getType().equals(TypeUtils2.shortType)) {
      sb.append(value.toString()).append("s");
    } else if (getType().equals(TypeUtils2.charType)) {
      sb.append('\'')
          .append(StringEscapeUtils.escapeJava(value.toString()))
          .append('\'');
    } else if (getType().equals(TypeUtils2.longType)) {
      sb.append(value.toString()).append("L");
    } else if (getType().equals(TypeUtils2.floatType)) {
      sb.append(value.toString()).append("f");
    } else if (getType().equals(TypeUtils2.doubleType)) {
      sb.append(value.toString()).append("d");
    } else if (getType().equals(TypeUtils2.stringType)) {
      sb.append('"')
          .append(StringEscapeUtils.escapeJava(value.toString()))
          .append('"');
    } else {
      sb.append(value.toString());
    }

    return sb.toString();
  }

  @Override
  protected final int compareSameKind(Step o) {
    ImmediateExpr that = (ImmediateExpr) o;
    // Orders by literal text, not numeric value, so an int 10 sorts before 9 because '1' precedes
    // '9'.
    return this.valueLiteral().compareTo(that.valueLiteral());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    sb.append(valueLiteral());
    return sb.toString();
  }

  @Override
  public final <T> T accept(TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean equalsWith(final Object that, final Matcher.EqualityChecker equalityChecker) {
    // Compares the raw stored value, so enum immediates compare their EnumConstant wrappers.
    return super.equalsWith(that, equalityChecker)
           && Objects.equals(value, ((ImmediateExpr) that).value);
  }

  @Override
  public final int hashDepth(final int depth) {
    // A leaf has no children to recurse into, so depth only reaches the base hash.
    return Objects.hash(super.hashDepth(depth), value);
  }

  public final ImmediateExpr copy() {
    // Reruns the constructor on the raw value; an EnumConstant is not an Enum, so it is neither
    // rewrapped nor class-checked, and the same value object is shared.
    return new ImmediateExpr(getType(), value);
  }

  @Override
  public Object clone() {
    return copy();
  }
}
