package com.zalviren.tir.expression;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.resolve.ResolvedType;

import java.util.Objects;
import java.util.stream.Stream;

/** Base type of all expressions.
 *
 * <p>Besides the regular {@link #equals(Object)} and {@link #hashCode()}
 * methods, expressions can be compared structurally with
 * {@link #sameAs(Object)} and {@link #contentHash()}. */
public abstract class Expression implements Structural {

  private ResolvedType type;
  private final ExpressionKind opcode;
  private final Identity identity;
  private boolean marked;

  /**
   * Each expression gets a fresh identity number at creation, even ones later renumbered through
   * recordOperand.
   */
  protected Expression(ExpressionKind opcode, ResolvedType type) {
    this.marked = false;
    this.type = type;
    this.opcode = opcode;
    this.identity = Identity.create();
  }

  /** Type of this expression. */
  public final ResolvedType getType() {
    return type;
  }

  /** Kind of this expression. */
  public final ExpressionKind getOpcode() {
    return opcode;
  }

  /** All operand steps of this expression. */
  public abstract Expression[] getOperands();

  /** True for an expression that has been marked. */
  public final boolean isMarked() {
    return marked;
  }

  public final void setMarked(boolean marked) {
    this.marked = marked;
  }

  /**
   * Only checks for null operands; subclasses may add their own checks.
   */
  public void validate() {
    if (Stream.of(getOperands()).anyMatch(Objects::isNull)) {
      throw new InvalidTirException(
          new StringBuilder()
          .append("Operand step must not be null in ")
          .append(getIdentity())
          .toString());
    }
  }

  /**
   * Defaults say an expression both reads and writes; subclasses narrow this.
   */
  public boolean isRead() {
    return true;
  }

  public boolean isWrite() {
    return true;
  }

  public boolean isTerminal() {
    return false;
  }

  /** Transform this expression using the given visitor. */
  public abstract <T> T accept(TirVisitor<T> visitor);

  /** Takes over the identity number of the given expression. */
  public final Expression recordOperand(Expression expr) {
    identity.assignFrom(expr.getIdentity());

    return this;
  }

  /**
   * Only the class and type are compared here; subclasses add their operands, and rely on this
   * class check before they cast.
   */
  @Override
  public boolean sameAs(Object other) {
    if (this == other) { return true; }
    if (other == null || getClass() != other.getClass()) { return false; }
    final Expression that = (Expression) other;

    return Objects.equals(this.type, that.type);
  }

  @Override
  public int contentHash() {
    return Objects.hash(type);
  }

  public Identity getIdentity() {
    return identity;
  }

  /** Identity number of an expression, printed as {@code #n}.
   *
   * <p>New identities are numbered in order of creation. */
  public static final class Identity {

    private int value;

    /**
     * A shared counter with no synchronization, so identities made on several threads at once may
     * repeat. It is never reset, so numbers keep rising for the whole run.
     */
    private static int nextValue = 0;
    private static char prefix = '#';

    public static Identity create() {
      return new Identity(nextValue++);
    }

    public static Identity of(int source) {
      return new Identity(source);
    }

    private Identity(int value) {
      this.value = value;
    }

    public final int getValue() {
      return value;
    }

    /**
     * Copies only the number; the two Identity objects stay separate, so a later assignFrom on one
     * leaves the other unchanged.
     */
    public final void assignFrom(Identity other) {
      this.value = other.value;
    }

    @Override
    public final boolean equals(Object obj) {
      if (this == obj) { return true; }
      if (Objects.isNull(obj) || getClass() != obj.getClass()) { return false; }
      final Identity identity = (Identity) obj;
      // Two identities are equal exactly when their numbers match, so equals agrees with hashCode.
      if (value == identity.value) { return true; }

      return false;
    }

    @Override
    public final int hashCode() {
      return value;
    }

    @Override
    public final String toString() {
      return new StringBuilder()
          .append(prefix)
          .append(Integer.valueOf(value).toString())
          .toString();
    }
  }
}
