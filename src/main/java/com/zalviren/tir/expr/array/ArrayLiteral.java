package com.zalviren.tir.expr.array;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Expression node for an array literal; its operands are exactly the element list, in order.
 */
public class ArrayLiteral extends Step {

  static {Loggers.getLogger(ArrayLiteral.class);}

  /**
   * The list passed in is stored and returned as is, so changes through getElements or children
   * alter this node.
   */
  private List<Step> elements;

  /** Constructs an array literal for a type {@code type} and values {@code values}. */
  public ArrayLiteral(final TypeTerm type, final List<Step> values) {
    super(ExprKind.arrayLiteral, type);
    assert type.isRawTerm() : "An array literal needs an array type";
    this.elements = values;
  }

  public final List<Step> getElements() {
    return elements;
  }

  @Override
  public List<Step> children() {
    return elements;
  }

  @Override
  public final boolean isLeaf() {
    return false;
  }

  @Override
  public final boolean isSimple() {
    return false;
  }

  @Override
  public final boolean isConstant() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  public String toString() {
    StringBuilder result = new StringBuilder();
    appendTo(result);
    result.append("[");
    result.append(
            elements.stream()
                    .map(
                            (element) -> {
                              // Immediate elements print their literal value; all others print
                              // their display name, e.g. "[1, x, 3]".
                              if (element.getKind().equals(ExprKind.immediate)) {
                                return ((ImmediateExpr) element).valueLiteral();
                              }
                              return element.describe().toString();
                            })
                    .collect(Collectors.joining(", ")));
    result.append("]");
    return result.toString();
  }

  @Override
  public final boolean equalsWith(final Object obj, final Matcher.EqualityChecker checker) {
    // Elements are compared pairwise through the checker, after super.equalsWith has ensured obj
    // is an ArrayLiteral.
    return super.equalsWith(obj, checker)
            && SymbolUtils.elementsEqual(this.elements, ((ArrayLiteral) obj).elements, checker);
  }

  /**
   * Computes the shapeHash code for this matcher.
   *
   * <p>Simple matchers compute an hash code based on their constant value, empty, and leaf matchers
   * delegate to simple matchers, only complex matchers compute a hash code based on the children's
   * hash codes.
   *
   * @return computed shapeHash code
   */
  @Override
  public final int hashDepth(final int index) {
    // Level 0 hashes this node only; higher levels fold in the elements hashed at index - 1.
    return index == 0
            ? super.hashDepth(index)
            : Objects.hash(super.hashDepth(index), SymbolUtils.computeHashCode(this.elements, index - 1));
  }
}
