package com.zalviren.tir.a.array;

import com.zalviren.cover.runtime.ClassRegistry;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.util.TirUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Implements array literals, e.g. {@code int[] array = {1, 2, 3};}.
 * <p>All cells of the array are determined at once. The length of the array is implied by the
 * number of contained elements.
 * </p>
 */
public class ArrayLiteral extends Expression {
  /** Cell values. */
  private List<Expression> elements;

  static {
    // Registration happens once, when the class is first loaded.
    ClassRegistry.register(ArrayLiteral.class);
  }

  /**
   * Creates a new array literal expression.
   *
   * @param type Resolved array type. Element type as well as dimensions must be clear.
   * @param elements The literal values of the array cells.
   */
  public ArrayLiteral(final ResolvedType type, final List<Expression> elements) {
    super(ExpressionKind.arrayLiteral, type);
    // Only the array type is checked here; element count and element types are not validated
    // against it.
    assert type.isArray();
    this.elements = elements;
  }

  /**
   * Get the elements of the array literal. They may have values,
   * literals or be set by identities.
   *
   * @return The list of element expressions defining the array cell values.
   */
  public final List<Expression> getElements() {
    return elements;
  }

  @Override
  public final Expression[] getOperands() {
    // The operands are the elements in order, so an empty literal has no operands.
    return elements.toArray(new Expression[elements.size()]);
  }

  @Override
  public final boolean isRead() {
    return false;
  }

  @Override
  public final boolean isWrite() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final boolean sameAs(final Object o) {
    if (!super.sameAs(o)) {
      return false;
    }
    final ArrayLiteral other = (ArrayLiteral) o;
    // Element lists are compared as a whole, so two literals match only when their elements pair
    // up.
    if (!TirUtil.equalLists(elements, other.elements)) {
      return false;
    }
    return true;
  }

  @Override
  public final int contentHash() {
    return Objects.hash(super.contentHash(), TirUtil.hashList(elements));
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getIdentity());
    builder.append(": ");
    builder.append("{");
    builder.append(
        elements.stream()
            .map(
                e ->
                    e.getOpcode().equals(ExpressionKind.immediate)
                        ? ((ConstantExpression) e).formatLiteral()
                        : e.getIdentity().toString())
            .collect(Collectors.joining(", ")));
    builder.append("}");
    return builder.toString();
  }
}
