/*
 * Abstract expression holding two operands, owner and value, plus a mutable name and a fixed
 * readOnly flag; its type must be void. The operands are exposed in the order owner then value,
 * and it reports itself as not writing. Comparison and hashing cover both operands and the flag
 * but not the name. formatFailure renders owner, value and name as an expected/actual/message
 * line.
 */
package com.zalviren.tir.expression;

import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;

/** Void expression over an expected and an actual operand with a message. */
public abstract class FieldAccess extends Expression implements Addressable {

  private Expression owner;
  private Expression value;

  private String name;
  private final boolean readOnly;

  protected FieldAccess(
      ExpressionKind kind,
      ResolvedType type,
      Expression owner,
      Expression value,
      String name,
      boolean readOnly) {
    super(kind, type);

    // This is checked only when assertions are enabled; otherwise a non-void type is accepted.
    assert type.isVoid();

    this.owner = owner;
    this.value = value;
    this.name = name;
    this.readOnly = readOnly;
  }

  public final Expression getOwner() {
    return owner;
  }

  public final void setOwner(Expression owner) {
    this.owner = owner;
  }

  public Expression getValue() {
    return value;
  }

  public final void setValue(Expression value) {
    this.value = value;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public final Expression[] getOperands() {
    return new Expression[] {owner, value};
  }

  @Override
  public boolean isWrite() {
    return false;
  }

  @Override
  public final boolean sameAs(Object other) {
    // A non-FieldAccess argument is never the same, so it returns false before the cast.
    if (!(other instanceof FieldAccess)) {
      return false;
    }
    final FieldAccess that = (FieldAccess) other;

    // super.sameAs also requires the exact same class and type, so two different FieldAccess
    // subclasses never match.
    return super.sameAs(other)
        && owner.sameAs(((FieldAccess) other).owner)
        && value.sameAs(((FieldAccess) other).value)
        && readOnly == that.readOnly;
  }

  @Override
  public final int contentHash() {
    return Objects.hash(
        owner.contentHash(),
        value.contentHash(),
        readOnly);
  }

  /**
   * The actual entry goes through getValue, which subclasses may override, while expected reads
   * the owner field directly; e.g. owner #1, value #2 and name "m" give "expected: #1, actual: #2,
   * message: m".
   */
  protected final String formatFailure() {
    return new StringBuilder()
        .append("expected: ")
        .append(owner.getIdentity())
        .append(", ")
        .append("actual: ")
        .append(getValue().getIdentity())
        .append(", ")
        .append("message: ")
        .append(name)
        .toString();
  }
}
