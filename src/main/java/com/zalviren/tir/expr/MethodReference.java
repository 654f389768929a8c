package com.zalviren.tir.expr;

import com.zalviren.util.MethodSignature;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ClassBackedTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Expression node for a method reference such as receiver::method; the target operand is optional
 * and mutable, the method and receiver type are fixed at construction.
 */
public class MethodReference extends Step {

  /**
   * Null when the reference is written against the class name; toString then prints the method's
   * class instead.
   */
  @Nullable private Step target;

  @Nullable
  public final Step getTarget() {
    return target;
  }

  /** The referenced method. */
  private final MethodSignature method;

  /** Receiver type of the referenced method. */
  private final ClassBackedTypeTerm callInfo;

  /**
   * Constructs a new <code>MethodReference</code> object with target {@code targetExpr} and {@code
   * method}, receiver type {@code receiverType} and identity type {@code identifierType}.
   *
   * @param targetExpr optional target expression
   * @param method the referenced method
   * @param receiverType the receiver of the method, if applicable
   * @param identifierType the reference's identity
   */
  public MethodReference(
      final @Nullable Step targetExpr,
      final MethodSignature method,
      final ClassBackedTypeTerm receiverType,
      final ClassBackedTypeTerm identifierType) {
    super(ExprKind.methodReference, identifierType);
    this.callInfo = receiverType;
    this.target = targetExpr;
    this.method = method;
  }

  /**
   * Constructs <code>MethodReference</code> object by resolved executable method {@code resolved}
   * on {@code os}.
   */
  public static MethodReference create(
      @Nullable final Step os,
      final ResolvedExecutable resolved,
      final ClassBackedTypeTerm identifierType) {
    // The resolved executable must take exactly one parameter; this is only checked when
    // assertions are enabled.
    assert resolved.getParameterTypes().length == 1
        : "Only single argument methods can be used as method reference.";
    return new MethodReference(
        os, resolved.getSignatureInfo(), resolved.getReceiverType(), identifierType);
  }

  @Override
  public List<Step> children() {
    // Operand count follows the target: one element when a target is set, none otherwise, so
    // visitors never see a null operand.
    return target != null ? Collections.singletonList(target) : Collections.emptyList();
  }

  /** Returns the referenced method. */
  public final MethodSignature getMethod() {
    return method;
  }

  @Override
  public final boolean isConstant() {
    return false;
  }

  @Override
  public final <T> T accept(final TirVisitor<T> visitor) {
    return visitor.visit(this);
  }

  /**
   * Accepts any Step, including null, which turns the reference back into a class-qualified form.
   */
  public final void setTarget(final Step target) {
    this.target = target;
  }

  @Override
  public String toString() {
    // Example: target displayed as "list" and method "size" gives "list::size"; with no target,
    // className replaces "list".
    StringBuilder result = new StringBuilder();
    appendTo(result);
    if (target != null) {
      result.append(target.describe());
    } else {
      result.append(method.className);
    }
    result.append("::");
    result.append(method.methodName);
    return result.toString();
  }

  /** Returns the receiver type of this method reference. */
  public final ClassBackedTypeTerm getCallInfo() {
    return callInfo;
  }
}
