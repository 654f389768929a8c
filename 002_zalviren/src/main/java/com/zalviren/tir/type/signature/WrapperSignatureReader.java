package com.zalviren.tir.type.signature;

import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.resolve.bind.TypeFactory;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * Reads the single type argument of a signature for the 'Wrapper' class.
 */
public class WrapperSignatureReader extends SignatureVisitor {
  private TypeFactory factory;
  private ResolvedType result;

  public WrapperSignatureReader(TypeFactory factory) {
    super(Opcodes.ASM5);
    this.factory = factory;
  }

  public final ResolvedType getResult() {
    return result;
  }

  @Override
  public void visitClassType(String name) {
    assert name.equals("Wrapper");
  }

  @Override
  public void visitTypeArgument() {
    // Only one type argument is allowed, which matches the single-argument wrapper.
    assert result == null;
    result = factory.objectWildcard();
  }

  @Override
  public SignatureVisitor visitTypeArgument(final char variance) {
    final ResolvedType.BoundKind bk = SignatureBuilder.toVariance(variance);
    // The variance is read from the wrapped argument, for example '+' gives an upper bound.
    return new SignatureBuilder(factory, t -> result = TypeFactory.withVariance(bk, t));
  }

  @Override
  public void visitEnd() {
    assert result != null;
  }
}
